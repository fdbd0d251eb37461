/*
 * Implements a remote signing token that forwards certificate listing, authentication-method
 * lookup, session opening, credential sending and hash signing to a remote signature service. The
 * service is reached either by SOAP, with envelopes built by string concatenation, posted through
 * urlClient and read back with DOM, or by JSON REST through simplerest. The useRestService flag
 * picks the transport in the four dispatchers signop, certlistop, auth_methods and opensession.
 * The login cache holds the certificate list, the authentication methods and the selected URL, and
 * getCert, listObjects, getAuth_methods, getSelected_url and both credential senders read it, so
 * it must be filled first. Most key and storage operations are unsupported and throw CapiException
 * with code 1004.
 */
package it.sellatec.ellips.capi.rs;

import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.rest.RestException;
import zalmeno.rest.SimpleRest;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.VerifiedSignatureToken;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.provider.RemoteToken;
import it.sellatec.ellips.capi.rs.util.ArssReturn;
import it.sellatec.ellips.capi.rs.util.AuthMethodsReturn;
import it.sellatec.ellips.capi.rs.util.BodyRequestAuthMethod;
import it.sellatec.ellips.capi.rs.util.BodyRequestListCert;
import it.sellatec.ellips.capi.rs.util.BodyRequestOpenSession;
import it.sellatec.ellips.capi.rs.util.BodyRequestSendCredential;
import it.sellatec.ellips.capi.rs.util.Cert;
import it.sellatec.ellips.capi.rs.util.CredentialsType;
import it.sellatec.ellips.capi.rs.util.SignHashInnerRequest;
import it.sellatec.ellips.capi.rs.util.SignHashRequest;
import it.sellatec.ellips.capi.rs.util.SignHashReturn;
import it.sellatec.ellips.capi.rs.util.UserCertList;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.TempPwdRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Token backed by the remote service. Every network call sends cred as the HTTP credentials, and
 * signing requests carry openSession whenever a session id is held.
 */
public class ARSSToken extends RemoteToken implements VerifiedSignatureToken {

	/**
	 * One factory is shared by every SOAP response parser in the class, so its hardening settings
	 * apply to all of them. Each call still builds its own DocumentBuilder, because builders
	 * cannot be shared across threads.
	 */
	private static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

	static {
		// responses come from the network: no DOCTYPE / external entities
		try {
			// This feature name is specific to Xerces-based parsers. On a parser that rejects it,
			// the exception is swallowed and only the two settings below protect parsing.
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		documentBuilderFactory.setXIncludeAware(false);
		// These two setters are applied even when the DOCTYPE feature could not be set, and they
		// keep entity references unexpanded.
		documentBuilderFactory.setExpandEntityReferences(false);
	}

	public final static String TOKEN_RS = "ARSSAutomaticSignatureToken";
	protected String password;
	protected String cns_otp;
	/**
	 * Cleared by closeSession together with the session id and the session OTP.
	 */
	protected boolean publicSessionOpen = false;
	protected String delegatedUser;
	protected String delegatedDomain;
	protected String delegatedPassword;
	
	/**
	 * Null until assigned. getCert, listObjects, getAuth_methods, getSelected_url, openSessionRest
	 * and both credential senders dereference it without a null check.
	 */
	protected LoginCache login = null;
	/**
	 * Session id sent as session_id in both signing paths, but only while it is non-null;
	 * closeSession resets it.
	 */
	protected String openSession = null;
	/**
	 * HTTP client used only by postSoapRequest, so only the SOAP paths need it.
	 */
	protected UrlClient urlClient = null;
	protected String sessionOtp = null;
	/**
	 * Identity that both send_credential variants send; the other operations take their identity
	 * from the request objects instead.
	 */
	protected Auth identity = null;
	/**
	 * Credentials passed to urlClient and to every simplerest call.
	 */
	protected URLCredentials cred = null;
	protected String cacheKey = "";
	/**
	 * Picks REST (true) or SOAP (false) in signop, certlistop, auth_methods and opensession.
	 * send_credential and send_credentialRest are separate public methods and ignore it.
	 */
	protected boolean useRestService = false;
	/**
	 * REST client used by all the Rest variants; it must be set before any of them runs.
	 */
	protected SimpleRest simplerest = null;

	public ARSSToken() {
	}

	@Override
	public String[] getLibInfo() {
		// Fixed nine-entry descriptor; the blank strings fill positions that have no value.
		return new String[] { "ARSS Signature", "", "Ellips ARSS Signature Token", "1.0", "Example Vendor", "",
				"Example Vendor", "", "Example Vendor" };
	}

	/**
	 * The unsupported operations below all throw CapiException with code 1004, the code this class
	 * uses for functions the remote token lacks.
	 */
	public String getLabel() throws CapiException {
		throw new CapiException("ARSS Signature doesn't support retrieving key's information",
				1004);
	}

	public void changePIN(String oldPin, String newPin) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support PIN changing",
				1004);
	}

	public void changePUK(String oldPuk, String newPuk) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support PUK changing",
				1004);
	}

	public void unblockPIN(String puk, String newPin) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support unblocking",
				1004);
	}

	/**
	 * Only local state is reset; no request goes to the service. The login cache, identity and
	 * credentials are kept, so a new session can be opened without logging in again.
	 */
	public void closeSession() throws CapiException {
		logger.debug("Closing session");
		this.sessionOtp = null;
		this.openSession = null;
		this.publicSessionOpen = false;
	}

	public byte[] getData(String id) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support exporting certificates",
				1004);
	}

	public void setData(String id, byte[] data, int flags) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support storing genric data",
				1004);
	}

	public String getCert(String id) throws CapiException {
		// With no cached response the method returns null rather than throwing. Otherwise it scans
		// linearly for the first certificate whose id equals the argument and returns its content
		// as Base64 text; for example, a list holding ids A and B with id B returns B's bytes
		// encoded. An unknown id also gives null.
		if (login.getResp() != null) {
			for (Certificato certificato : login.getResp().getCertlist()) {
				if (certificato.getId().equals(id))
					return new String(Base64.encode(certificato.getContent()));
			}
		}
		return null;
	}

	public void setCert(String arg0, byte[] arg1, int arg2, boolean arg3) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support setting certificates into the token",
				1004);
	}

	public String installCertificate(Certificate c) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support setting certificates into the token",
				1004);
	}

	public void genKeyPair(String arg0, int arg1, int arg2, int arg3) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support generating key pair",
				1004);
	}

	public void genKeyPair(String arg0, KeyAlgo arg1, int arg2, int arg3, int arg4) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support generating key pair",
				1004);
	}

	public String impCred(String arg0, PrivateKey arg1, int arg2, int arg3) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support importing credentials",
				1004);
	}

	public PrivateKey expCred(String arg0) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support exporting a PrivateKey",
				1004);
	}

	public PublicKey getPublicKey(String arg0) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support retrieving public keys",
				1004);
	}

	@Override
	public PrivateKey getPrivateKey(String arg0) throws CapiException {
		// Returns null instead of throwing, unlike the other key-access methods.
		return null;
	}

	public void instCert(String arg0, Certificate arg1, boolean arg2, boolean arg3) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support installing certificates",
				1004);
	}

	public int getKeyUsage(String arg0, boolean arg1) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support retrieving key's information",
				1004);
	}

	public int getKeyLength(String arg0) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support retrieving key's information",
				1004);
	}

	public byte[] doDecrypt(byte[] arg0, String arg1, int arg2) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support the Decrypt functionality",
				1004);
	}

	public String[] listObjects(String filter, byte objType) throws CapiException {
		// No cached certificate list means no session, reported with code 10013.
		if (login.getResp() == null)
			throw new CapiException("Session not opened", 10013);
		try {
			// Buffer sized for the worst case in which every certificate matches; it is trimmed
			// below.
			String[] matchingIds = new String[login.getResp().getCertlist().length];
			// With an empty list the zero-length buffer itself is returned.
			if (login.getResp().getCertlist().length == 0)
				return matchingIds;
			int retCnt = 0;
			for (Certificato certificato : login.getResp().getCertlist()) {
				String id = certificato.getId();
				// getObjectType(id) is ANDed with the objType mask, so any shared bit selects the
				// id. For example, a type of 1 and a mask of 3 give 1 & 3 = 1, and the id is kept.
				if ((getObjectType(id) & objType) != 0) {
					// A null filter keeps every id of a matching type. Otherwise the filter is a
					// substring test, so filter 12 matches id cert123.
					if ((filter == null) || (id.indexOf(filter) >= 0)) {
						matchingIds[retCnt] = id;
						retCnt++;
					}
				}
			}
			if (retCnt == 0)
				return new String[0];
			// Trims the oversized buffer. With 3 certificates of which 2 match, matchingIds has length 3
			// and the result has length 2.
			String[] ret = new String[retCnt];
			for (int i = 0; i < retCnt; i++)
				ret[i] = matchingIds[i];

			return ret;
		} catch (Exception e) {
			this.logger.debug(e.getMessage(), e);
			throw new CapiException("Internal error", 10040);
		}
	}

	public void deleteObject(String id) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support storing objects",
				1004);
	}

	public int getObjectSize(String id) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support storing objects",
				1004);
	}

	public void renameObject(String id, String id2, int flags) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support storing objects",
				1004);
	}

	/**
	 * Joins the user and the domain, the values resolved for indexes 3 and 4, with "@".
	 */
	public String generateID(String[] params) {
		return argsResolver(params, 3) + "@" + argsResolver(params, 4);
	}

	public String[] getAuth_methods() {
		// Returns the cached array itself, not a copy.
		return login.getAuthMethods();
	}

	public byte[] verifiedSignature(byte[] data, String id) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support verifiedSignarute functionality",
				1004);
	}

	public String getSelected_url() {
		// Base URL that the REST session and credential calls append their paths to.
		return login.getSelectedUrl();
	}

	protected SignResponse signop(String url, SignRequest signRequest) throws IOException {
		// The SOAP path posts to url as given; the REST path appends the signhash path.
		if (useRestService)
			return signHashRest(url, signRequest);
		else
			return signHashSoap(url, signRequest);
	}

	/**
	 * Builds the JSON sign request with a SHA256 hash type and no certificate requested. An HTTP
	 * error is only logged, not rethrown, and a null body does the same, so in both cases the
	 * caller gets return code 0002 with no signature. certlistopRest and authMethodsRest throw
	 * IOException in that case instead.
	 */
	private SignResponse signHashRest(String url, SignRequest signRequest) throws IOException {
		
		SignResponse ret = new SignResponse();
		// Default result code that stays in place unless a response body arrives and overwrites
		// it.
		ret.setReturn_code("0002");
		SignHashRequest req = new SignHashRequest();
		SignHashInnerRequest innerreq = new SignHashInnerRequest();
		innerreq.setHashtype(Constants.SHA256);
		innerreq.setCertID(signRequest.getCertID());
		// The bytes to sign travel as Base64 text in the JSON hash field.
		innerreq.setHash(new String(Base64.encode(signRequest.getDataToSign())));
		innerreq.setRequirecert(false);
		if (openSession!=null)
			innerreq.setSession_id(openSession);
		innerreq.setIdentity(toRsAuth(signRequest.getIdentity()));
		req.setRequest(innerreq);
		
		// Appends exactly one slash: a base of svc becomes svc/signhash, and a base of svc/
		// becomes svc/signhash too.
		String surl = url;
		if (!surl.endsWith("/"))
			surl += "/signhash";
		else
			surl += "signhash";
		
		try {
			SignHashReturn returnedsign = simplerest.post(surl)
					.body(req, "application/json").auth(cred)
					.asObject(SignHashReturn.class);
			
			if ( returnedsign != null ){
				// The service's own return code, status and description are copied as they are.
				// The signature is decoded from Base64 only when present, so signData stays unset
				// otherwise.
				ret.setReturn_code(returnedsign.getReturn_code());
				ret.setStatus(returnedsign.getStatus());
				if (returnedsign.getSignature() != null)
					ret.setSignData(Base64.decode(returnedsign.getSignature()));
				ret.setCert_id(returnedsign.getCertID());
				ret.setDescription(returnedsign.getDescription());
			}
				
		} catch (RestException e) {
			// called method has returned an HTTP error
			logger.error(e.getMessage(),e);
		}
		return ret;
	}

	private SignResponse signHashSoap(String url, SignRequest signRequest) throws IOException {
		SignResponse ret = new SignResponse();
		ret.setReturn_code("0002");
		// Every caller-supplied value goes through xmlText before being spliced in, so special
		// characters in ids or passwords cannot break the envelope.
		String reqs = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <arub:signhash>\n         <SignHashRequest>\n            <certID>"
				+ xmlText(signRequest.getCertID())
				+ "</certID>\n            <hash>"
				+ new String(Base64.encode(signRequest.getDataToSign()))
				+ "</hash>\n            <hashtype>SHA256</hashtype>\n           <identity>\n";
		// otpPwd is optional and the element is left out entirely when it is null.
		if (signRequest.getIdentity().getOtpPwd()!= null)
			reqs +="             \t<otpPwd>"+xmlText(signRequest.getIdentity().getOtpPwd())+"</otpPwd>\n";
		reqs += "          \t<typeHSM>COSIGN</typeHSM>\n";
		// At most one typeOtpAuth element is written, and a domain takes precedence over the OTP
		// auth type. With domain D and type T, the element holds D; with no domain, it holds T;
		// with neither, it is omitted.
		if (signRequest.getIdentity().getTypeOtpAuth()!= null && signRequest.getIdentity().getDomain()==null)
			reqs +="          \t<typeOtpAuth>"+xmlText(signRequest.getIdentity().getTypeOtpAuth())+"</typeOtpAuth>\n";
		if ( signRequest.getIdentity().getDomain()!=null)
			reqs +="          \t<typeOtpAuth>"+xmlText(signRequest.getIdentity().getDomain())+"</typeOtpAuth>\n";
		// The user element is always written; a null user becomes the text null through xmlText.
		reqs +="          \t<user>"+xmlText(signRequest.getIdentity().getUser())+"</user>\n";
		//RELATED ONLY TO DELEGATION
		if (signRequest.getIdentity().getUserPWD()!=null)
			reqs +="          \t<userPWD>"+xmlText(signRequest.getIdentity().getUserPWD())+"</userPWD>\n";
		// Each delegation field is written only when non-null, in the fixed order
		// delegated_domain, delegated_password, delegated_user.
		if (signRequest.getIdentity().getDelegated_domain()!=null)
			reqs +="          \t<delegated_domain>"+ xmlText(signRequest.getIdentity().getDelegated_domain())+"</delegated_domain>\n";
		if (signRequest.getIdentity().getDelegated_password()!=null)
			reqs +="          \t<delegated_password>"+xmlText(signRequest.getIdentity().getDelegated_password())+"</delegated_password>\n";
		if (signRequest.getIdentity().getDelegated_user()!=null)
			reqs +="          \t<delegated_user>"+xmlText(signRequest.getIdentity().getDelegated_user())+"</delegated_user>\n";
		//END OF RELATED TO DELEGATION
		reqs+="         </identity>\n            <requirecert>false</requirecert>\n";
		if ( openSession!=null )
			reqs+="            <session_id>"+xmlText(openSession)+"</session_id>\n";
		reqs+="         </SignHashRequest>\n      </arub:signhash>\n   </soapenv:Body>\n</soapenv:Envelope>";
		// A null result means the HTTP status did not start with OK. The return code then stays
		// 0002.
		String resp = postSoapRequest(url,reqs);
		if (resp!= null){
			try {
				DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
				Document document = builder.parse(new ByteArrayInputStream(resp.getBytes()));
				// Takes the first element named return anywhere in the envelope, whatever its
				// namespace prefix.
				NodeList returnList = document.getElementsByTagName("return");
				if ( returnList.getLength() > 0){
					NodeList returnTag = document.getElementsByTagName("return");
					if ( returnTag.getLength() > 0 ){
						Element signelement = (Element) returnTag.item(0);
						// getElementsByTagName searches all descendants, so signature and ide are
						// found at any depth under return.
						NodeList sigtag = signelement.getElementsByTagName("signature");
						NodeList idtag = signelement.getElementsByTagName("ide");
						String signval = null;
						String idval = null;
						if (sigtag.getLength()>0)
							signval = sigtag.item(0).getTextContent();
						if (idtag.getLength()>0)
							idval = idtag.item(0).getTextContent();
						
						// Success is decided locally: the code is set to 0000 only when a
						// signature text exists, and no return code is read from the response.
						if ( signval != null  ){
							ret.setReturn_code("0000");
							ret.setSignData(Base64.decode(signval));
							ret.setCert_id(idval);
						}							
					}
				}
			} catch ( Exception ee ){
				// Parse failures and bad Base64 are logged and swallowed, so the caller receives
				// the 0002 result.
				logger.error(ee.getMessage(),ee);
			}
		}
		return ret;
	}
	
	private String postSoapRequest (String url, String soapdata) throws UnsupportedEncodingException {
		RequestData rd = new RequestData();
		// Sends an empty quoted SOAPAction header value and a UTF-8 encoded body.
		rd.setSoapAction("\"\"");
		rd.setPostdata(soapdata.getBytes("UTF8"));
		rd.setType("SOAP");
		UrlReturn ur = urlClient.downloadUrl(url, rd, cred);
		// Any status not starting with OK gives null, and each caller decides whether null is a
		// network error or simply an empty result.
		if (ur.getStatus().startsWith("OK"))
			return new String(ur.getData());
		return null;
	}

	/**
	 * Escapes the five XML special characters so values can be placed in element text; for
	 * example, a&b<c becomes a&amp;b&lt;c. A null value is written as the text null, because of
	 * String.valueOf.
	 */
	private static String xmlText(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	protected CertListResponse certlistop(String url, CertsListRequest certsListRequest)
			throws IOException, CapiException {
		// Both variants return a response holding at most one certificate.
		if (useRestService)
			return certlistopRest(url, certsListRequest);
		else
			return certlistopSoap(url, certsListRequest);
	}
	
	/**
	 * Keeps only the first certificate, taken from app1 when that list has a non-null first entry
	 * and from app2 otherwise. For example, an empty app1 and two certificates in app2 give the
	 * first app2 certificate. An HTTP error is rethrown as IOException.
	 */
	protected CertListResponse certlistopRest(String url, CertsListRequest certsListRequest)
			throws IOException {
		CertListResponse ret = new CertListResponse();
		ret.setReturn_code("0002");
		BodyRequestListCert body = new BodyRequestListCert();
		body.setIdentity(toRsAuth(certsListRequest.getIdentity()));
		
		String surl = url;
		if (!surl.endsWith("/"))
			surl += "/listCert";
		else
			surl += "listCert";
		
		try {
			UserCertList returnedcert = simplerest.post(surl)
					.body(body, "application/json").auth(cred)
					.asObject(UserCertList.class);
			
			if ( returnedcert != null ){
				
				byte[] certContent = null;
				String idcert = null;
				List<Cert> app1 = returnedcert.getApp1();
				List<Cert> app2 = returnedcert.getApp2();
				if (app1!=null && app1.size()>0 && app1.get(0)!= null){
					certContent = Base64.decode(app1.get(0).getValue());
					idcert = app1.get(0).getId();
				}else  if (app2!=null && app2.size()>0 && app2.get(0)!= null){
					certContent = Base64.decode(app2.get(0).getValue());
					idcert = app2.get(0).getId();
				}
				// Without content the code stays 0002 and certlist stays null.
				if (certContent!= null){
					ret.setReturn_code("0000");
					Certificato[] certlist = new Certificato[1];
					certlist[0] = new Certificato();
					certlist[0].setId(idcert);
					certlist[0].setContent(certContent);
					ret.setCertlist(certlist);
				}
			}
				
		} catch (RestException e) {
			// called method has returned an HTTP error
			logger.error(e.getMessage(),e);
			throw new IOException(e);
		}        		
		return ret;
	}

	
	/**
	 * Same app1-before-app2 choice as the REST variant. A null HTTP result throws IOException
	 * here, whereas the signing path returns a 0002 result in that case.
	 */
	protected CertListResponse certlistopSoap(String url, CertsListRequest certsListRequest)
			throws IOException, CapiException {
		CertListResponse ret = new CertListResponse();
		ret.setReturn_code("0002");
		String reqs = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <arub:listCert>\n         <Identity>\n";
		if (certsListRequest.getIdentity().getOtpPwd()!= null)
			reqs +="             \t<otpPwd>"+xmlText(certsListRequest.getIdentity().getOtpPwd())+"</otpPwd>\n";
		reqs += "          \t<typeHSM>COSIGN</typeHSM>\n";
		if (certsListRequest.getIdentity().getTypeOtpAuth()!= null && certsListRequest.getIdentity().getDomain()==null)
			reqs +="          \t<typeOtpAuth>"+xmlText(certsListRequest.getIdentity().getTypeOtpAuth())+"</typeOtpAuth>\n";
		if ( certsListRequest.getIdentity().getDomain()!=null)
			reqs +="          \t<typeOtpAuth>"+xmlText(certsListRequest.getIdentity().getDomain())+"</typeOtpAuth>\n";
			// The user element is always written, whatever the domain branch above did.
			reqs +="          \t<user>"+xmlText(certsListRequest.getIdentity().getUser())+"</user>\n";
			//RELATED ONLY TO DELEGATION
			if (certsListRequest.getIdentity().getUserPWD()!=null)
				reqs +="          \t<userPWD>"+xmlText(certsListRequest.getIdentity().getUserPWD())+"</userPWD>\n";
			if (certsListRequest.getIdentity().getDelegated_domain()!=null)
				reqs +="          \t<delegated_domain>"+ xmlText(certsListRequest.getIdentity().getDelegated_domain())+"</delegated_domain>\n";
			if (certsListRequest.getIdentity().getDelegated_password()!=null)
				reqs +="          \t<delegated_password>"+xmlText(certsListRequest.getIdentity().getDelegated_password())+"</delegated_password>\n";
			if (certsListRequest.getIdentity().getDelegated_user()!=null)
				reqs +="          \t<delegated_user>"+xmlText(certsListRequest.getIdentity().getDelegated_user())+"</delegated_user>\n";
			//END OF RELATED TO DELEGATION
			reqs +="         </Identity>\n      </arub:listCert>\n   </soapenv:Body>\n</soapenv:Envelope>";
			
			String resp = postSoapRequest(url,reqs);
			if (resp!= null){
				try {
					DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
					Document document = builder.parse(new ByteArrayInputStream(resp.getBytes()));
					NodeList returnList = document.getElementsByTagName("return");
					if ( returnList.getLength() > 0){
						NodeList returnTag = document.getElementsByTagName("return");
						if ( returnTag.getLength() > 0 ){
							Element certelement = (Element) returnTag.item(0);
							NodeList app1list = certelement.getElementsByTagName("app1");
							String certval = null;
							String idcert = null;
							if (app1list.getLength()>0){
								// Assumes each app element has value and id children. If either is
								// missing, the resulting NullPointerException is caught by the
								// generic handler below, and the result stays 0002 with no
								// certificates.
								certval = ((Element)app1list.item(0)).getElementsByTagName("value").item(0).getTextContent();
								idcert = ((Element)app1list.item(0)).getElementsByTagName("id").item(0).getTextContent();						
							}else{
								NodeList app2list = certelement.getElementsByTagName("app2");
								if (app2list.getLength()>0){
									certval = ((Element)app2list.item(0)).getElementsByTagName("value").item(0).getTextContent();
									idcert = ((Element)app2list.item(0)).getElementsByTagName("id").item(0).getTextContent();	
								}
							}
							if ( certval != null  ){
								ret.setReturn_code("0000");
								Certificato[] certlist = new Certificato[1];
								certlist[0] = new Certificato();
								certlist[0].setId(idcert);
								certlist[0].setContent(Base64.decode(certval));
								ret.setCertlist(certlist);
							}							
						}
					}
				} catch ( Exception ee ){
					logger.error(ee.getMessage(),ee);
				}
			}else
				throw new IOException("Network Error");
			return ret;
	}
	
	
	/**
	 * type must exactly match a CredentialsType constant name, or valueOf throws
	 * IllegalArgumentException before any request is sent. The identity field and the login cache
	 * must already be set.
	 */
	public void send_credentialRest(String type)
			throws IOException {
		BodyRequestSendCredential bodyReq = new BodyRequestSendCredential(); 
		bodyReq.setIdentity(toRsAuth(identity));
		bodyReq.setType(CredentialsType.valueOf(type));
		
		String canonicalurl = null;
		
		// Unlike the other REST calls, the target is always the cached selected URL, not a
		// parameter.
		String url = login.getSelectedUrl();
		if (url.endsWith("/"))
			canonicalurl = url + "sendCredential";
		else
			canonicalurl = url + "/sendCredential";
		
		
		try {
			ArssReturn ar = simplerest.post(canonicalurl)
					.body(bodyReq, "application/json").auth(cred)
					.asObject(ArssReturn.class);
			
			// A null body, a missing return code or any other than "0000" counts as failure.
			if ( ar == null || ar.getReturn_code() == null || !ar.getReturn_code().equals("0000") )
				throw new IOException("Internal Error");
				
		} catch (RestException e) {
			// called method has returned an HTTP error
			logger.error(e.getMessage(),e);
			throw new IOException(e);
		}
	}
	
	public void send_credential(String type) throws IOException, CapiException {
		// SOAP counterpart of send_credentialRest, sending the identity field and the raw type
		// text to the cached selected URL.
		String reqs = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <arub:sendCredential>\n         <Identity>              \n";
		if (identity.getOtpPwd()!= null)
			reqs +="             \t<otpPwd>"+xmlText(identity.getOtpPwd())+"</otpPwd>\n";
		reqs += "          \t<typeHSM>COSIGN</typeHSM>\n";
		if (identity.getTypeOtpAuth()!= null && identity.getDomain()==null)
			reqs +="          \t<typeOtpAuth>"+xmlText(identity.getTypeOtpAuth())+"</typeOtpAuth>\n";
		if ( identity.getDomain()!=null)
			reqs +="          \t<typeOtpAuth>"+xmlText(identity.getDomain())+"</typeOtpAuth>\n";
			reqs +="          \t<user>"+xmlText(identity.getUser())+"</user>\n";
			//RELATED ONLY TO DELEGATION
			if (identity.getUserPWD()!=null)
				reqs +="          \t<userPWD>"+xmlText(identity.getUserPWD())+"</userPWD>\n";
			if (identity.getDelegated_domain()!=null)
				reqs +="          \t<delegated_domain>"+ xmlText(identity.getDelegated_domain())+"</delegated_domain>\n";
			if (identity.getDelegated_password()!=null)
				reqs +="          \t<delegated_password>"+xmlText(identity.getDelegated_password())+"</delegated_password>\n";
			if (identity.getDelegated_user()!=null)
				reqs +="          \t<delegated_user>"+xmlText(identity.getDelegated_user())+"</delegated_user>\n";
			//END OF RELATED TO DELEGATION
			reqs +="         </Identity>\n         <type>"+xmlText(type)+"</type>\n      </arub:sendCredential>\n   </soapenv:Body>\n</soapenv:Envelope>";
			String resp = postSoapRequest(login.getSelectedUrl(), reqs);
			if (resp!= null){
				try {
					DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
					Document document = builder.parse(new ByteArrayInputStream(resp.getBytes()));
					// Only the first return_code is checked. A response without one counts as
					// success, and so does a response that fails to parse, because the generic
					// catch below only logs.
					NodeList returnList = document.getElementsByTagName("return_code");
					if ( returnList.getLength() > 0){
						String ret = returnList.item(0).getTextContent();
						if (!ret.equals("0000"))
							throw new CapiException("Internal Error",1003);
					}
				} catch ( CapiException ee ){
					throw ee;
				} catch ( Exception ee ){
					logger.error(ee.getMessage(),ee);
				}
			}else
				throw new CapiException("Network Error", 1003);
	}

	protected String[] auth_methods(String url, Auth auth) throws IOException {
		if(useRestService)
			return authMethodsRest(url, auth);
		else
			return authMethodsSoap(url, auth);
	}
		
	/**
	 * Throws IOException on an HTTP error, a null body or any return code other than 0000. Null
	 * entries in the method list are dropped, so the array holds only real method names.
	 */
	private String[] authMethodsRest(String url, Auth auth) throws IOException {
		List<String> methods = new ArrayList<String>();
		
		BodyRequestAuthMethod bodyGetauthmethod = new BodyRequestAuthMethod();
		bodyGetauthmethod.setIdentity(toRsAuth(auth));
		
		String surl = url;
		if (!surl.endsWith("/"))
			surl += "/authMethods";
		else
			surl += "authMethods";
		
		try {
			AuthMethodsReturn methodresponse = simplerest.post(surl)
					.body(bodyGetauthmethod, "application/json").auth(cred)
					.asObject(AuthMethodsReturn.class);
			
			if ( methodresponse == null || methodresponse.getReturn_code()==null || !methodresponse.getReturn_code().equals("0000") )
				throw new IOException("Internal Error");
			else{
				if (methodresponse.getMethods()!= null){				
					for (String m : methodresponse.getMethods()){
						if (m!=null)
							methods.add(m);
					}
				}
			}
		} catch (RestException e) {
			// called method has returned an HTTP error
			logger.error(e.getMessage(),e);
			throw new IOException(e);
		}
		return methods.toArray(new String[methods.size()]);
	}
	
	
	
	private String[] authMethodsSoap(String url, Auth auth) throws IOException {
		List<String> methods = new ArrayList<String>();
		String reqs = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <arub:auth_methods>\n             <identity>\n";
		if (auth.getOtpPwd()!= null)
			reqs +="             \t<otpPwd>"+xmlText(auth.getOtpPwd())+"</otpPwd>\n";
		reqs += "          \t<typeHSM>COSIGN</typeHSM>\n";
		if (auth.getTypeOtpAuth()!= null && auth.getDomain()==null)
			reqs +="          \t<typeOtpAuth>"+xmlText(auth.getTypeOtpAuth())+"</typeOtpAuth>\n";
		if ( auth.getDomain()!=null)
			reqs +="          \t<typeOtpAuth>"+xmlText(auth.getDomain())+"</typeOtpAuth>\n";
		reqs +="          \t<user>"+xmlText(auth.getUser())+"</user>\n";
		//RELATED ONLY TO DELEGATION
		if (auth.getUserPWD()!=null)
			reqs +="          \t<userPWD>"+xmlText(auth.getUserPWD())+"</userPWD>\n";
		if (auth.getDelegated_domain()!=null)
			reqs +="          \t<delegated_domain>"+ xmlText(auth.getDelegated_domain())+"</delegated_domain>\n";
		if (auth.getDelegated_password()!=null)
			reqs +="          \t<delegated_password>"+xmlText(auth.getDelegated_password())+"</delegated_password>\n";
		if (auth.getDelegated_user()!=null)
			reqs +="          \t<delegated_user>"+xmlText(auth.getDelegated_user())+"</delegated_user>\n";
		//END OF RELATED TO DELEGATION
		reqs +="         </identity>\n    </arub:auth_methods>\n   </soapenv:Body>\n</soapenv:Envelope>";
		String resp = postSoapRequest(url,reqs);
		if (resp!= null){
			try {
				DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
				Document document = builder.parse(new ByteArrayInputStream(resp.getBytes()));
				NodeList returnList = document.getElementsByTagName("return_code");
				// Methods are read only when a return_code element exists, and they come from
				// every methods element in the whole response. On a null HTTP result or a parse
				// error the result is an empty array; a return code other than "0000" throws.
				if ( returnList.getLength() > 0){
					String ret = returnList.item(0).getTextContent();
					if (!ret.equals("0000"))
						throw new CapiException("Internal Error",1003);
					NodeList methodList = document.getElementsByTagName("methods");
					for ( int i = 0; i<methodList.getLength();i++){
						methods.add(methodList.item(i).getTextContent());
					}
				}
			} catch ( CapiException ee ){
				// The method declares only IOException, so the checked CapiException is wrapped,
				// keeping the message and the cause.
				throw new IOException(ee.getMessage(), ee);
			} catch ( Exception ee ){
				logger.error(ee.getMessage(),ee);
			}
		}
		return methods.toArray(new String[methods.size()]);
	}
	
	protected String opensession(String url, TempPwdRequest temppwdreq) throws IOException {
		// The REST variant ignores url and posts to the cached selected URL instead, so login must
		// be set on that path.
		if (useRestService)
			return openSessionRest(temppwdreq);
		else
			return openSessionSoap(url, temppwdreq);
	}
	
	
	private String openSessionRest(TempPwdRequest temppwdreq) throws IOException {
		BodyRequestOpenSession openSessionRequest = new BodyRequestOpenSession();
		openSessionRequest.setIdentity(toRsAuth(temppwdreq.getIdentity()));
		
		String surl = login.getSelectedUrl();
		if (!surl.endsWith("/"))
			surl += "/opensession";
		else
			surl += "opensession";
		
		try {
			// The whole response body is deserialized as a String and returned as the session id,
			// with no return-code check.
			return simplerest.post(surl)
					.body(openSessionRequest, "application/json").auth(cred)
					.asObject(String.class);
			
		} catch (RestException e) {
			// called method has returned an HTTP error
			logger.error(e.getMessage(),e);
			throw new IOException(e);
		}
	}	

	/**
	 * Returns the text of the first return element as the session id. A non-OK status, a missing
	 * element or a parse failure all give null rather than an exception.
	 */
	private String openSessionSoap(String url, TempPwdRequest temppwdreq) throws IOException {
		String reqs = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <arub:opensession>\n         <Identity>\n";
		if (temppwdreq.getIdentity().getOtpPwd()!= null)
			reqs +="             \t<otpPwd>"+xmlText(temppwdreq.getIdentity().getOtpPwd())+"</otpPwd>\n";
		reqs += "          \t<typeHSM>COSIGN</typeHSM>\n";
		if (temppwdreq.getIdentity().getTypeOtpAuth()!= null && temppwdreq.getIdentity().getDomain()==null)
			reqs +="          \t<typeOtpAuth>"+xmlText(temppwdreq.getIdentity().getTypeOtpAuth())+"</typeOtpAuth>\n";
		if ( temppwdreq.getIdentity().getDomain()!=null)
			reqs +="          \t<typeOtpAuth>"+xmlText(temppwdreq.getIdentity().getDomain())+"</typeOtpAuth>\n";
			reqs +="          \t<user>"+xmlText(temppwdreq.getIdentity().getUser())+"</user>\n";
			//RELATED ONLY TO DELEGATION
			if (temppwdreq.getIdentity().getUserPWD()!=null)
				reqs +="          \t<userPWD>"+xmlText(temppwdreq.getIdentity().getUserPWD())+"</userPWD>\n";
			if (temppwdreq.getIdentity().getDelegated_domain()!=null)
				reqs +="          \t<delegated_domain>"+ xmlText(temppwdreq.getIdentity().getDelegated_domain())+"</delegated_domain>\n";
			if (temppwdreq.getIdentity().getDelegated_password()!=null)
				reqs +="          \t<delegated_password>"+xmlText(temppwdreq.getIdentity().getDelegated_password())+"</delegated_password>\n";
			if (temppwdreq.getIdentity().getDelegated_user()!=null)
				reqs +="          \t<delegated_user>"+xmlText(temppwdreq.getIdentity().getDelegated_user())+"</delegated_user>\n";
			//END OF RELATED TO DELEGATION
			reqs +="         </Identity>\n      </arub:opensession>\n   </soapenv:Body>\n</soapenv:Envelope>";
			String resp = postSoapRequest(url,reqs);
			if (resp!= null){
				try {
					DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
					Document document = builder.parse(new ByteArrayInputStream(resp.getBytes()));
					NodeList returnList = document.getElementsByTagName("return");
					if ( returnList.getLength() > 0){
						return returnList.item(0).getTextContent();
					}
				} catch ( Exception ee ){
					logger.error(ee.getMessage(),ee);
				}
			}
			return null;
	}
	

	@Override
	public byte[] xmlVerifiedSignature(byte[] data, String id) throws CapiException {
		throw new CapiException("ARSS Signature doesn't support verifiedSignarute functionality",
				1004);
	}

	/**
	 * Holds one certificate id and its raw bytes. setContent keeps the given array reference
	 * without copying it.
	 */
	protected class Certificato{
		private String id;
		private byte[] content;
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public byte[] getContent() {
			return content;
		}
		public void setContent(byte[] content) {
			this.content = content;
		}
	}
	
	/**
	 * The builders above set return_code to 0000 only together with a one-entry certlist;
	 * otherwise it is 0002 and certlist is null.
	 */
	protected class CertListResponse{
		private Certificato[] certlist;
		private String return_code;
		public Certificato[] getCertlist() {
			return certlist;
		}
		public void setCertlist(Certificato[] certlist) {
			this.certlist = certlist;
		}
		public String getReturn_code() {
			return return_code;
		}
		public void setReturn_code(String return_code) {
			this.return_code = return_code;
		}
	}
	
	/**
	 * The REST identity carries the same fixed typeHSM value, and the same typeOtpAuth (the domain
	 * when there is one), that the SOAP builders write. A null Auth gives a null identity.
	 */
	private static it.sellatec.ellips.capi.rs.util.Auth toRsAuth(Auth auth) {		
		if (auth == null)
			return null;
		it.sellatec.ellips.capi.rs.util.Auth out = new it.sellatec.ellips.capi.rs.util.Auth();
		out.setDelegated_domain(auth.getDelegated_domain());
		out.setDelegated_password(auth.getDelegated_password());
		out.setDelegated_user(auth.getDelegated_user());
		out.setOtpPwd(auth.getOtpPwd());
		out.setTypeHSM("COSIGN");
		// Same precedence as the SOAP builders: with domain D and type T, typeOtpAuth is D.
		out.setTypeOtpAuth(auth.getDomain() != null ? auth.getDomain() : auth.getTypeOtpAuth());
		out.setUser(auth.getUser());
		out.setUserPWD(auth.getUserPWD());
		return out;
	}

	@Override
	public RecoverySessionCredential openSessionWithExtendedAuth(boolean isSignature, String keyid, ExtendedCredentials srsc) throws CapiException {
		// Unlike the other unsupported operations, this one throws an unchecked
		// UnsupportedOperationException instead of CapiException 1004.
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	/**
	 * Snapshot of a login, set only through the constructor. It has no setters, so refreshing it
	 * means building a new instance.
	 */
	protected class LoginCache{
		private CertListResponse resp;
		private String[] authMethods;
		private String selectedUrl;
		
		public LoginCache(CertListResponse resp, String[] authMethods,
				String selectedUrl) {
			super();
			this.resp = resp;
			this.authMethods = authMethods;
			this.selectedUrl = selectedUrl;
		}
		public CertListResponse getResp() {
			return resp;
		}
		public String[] getAuthMethods() {
			return authMethods;
		}
		public String getSelectedUrl() {
			return selectedUrl;
		}
		
	}
	
	/**
	 * Returns the lowercase-or-uppercase form produced by Util.dumpHex of the digest of a fixed
	 * salt followed by otpPwd.
	 */
	protected String digestWithSalt(String otpPwd) throws CapiException {
		String salt = "dkajfw39o2jn1ndwndvcp";
		// The salt goes first; a null otpPwd is appended as the text null by string concatenation.
		String toDigest = salt+otpPwd;
		// Hashes with the algorithm named by Constants.SHA256, reading the string's bytes in the
		// platform default charset, then renders the digest as text with Util.dumpHex.
		return Util.dumpHex(Util.digestStreams(Constants.SHA256, new InputStream[] { new ByteArrayInputStream(toDigest.getBytes())} ));
		
	}
}
