/*
 * Implements a gateway client for a remote signing middleware. It builds SOAP envelopes as strings
 * and posts them through the UrlClient to one endpoint read from a system property, ignoring the
 * baseUrl every method receives. The working calls are temppwd, which starts a signing transaction
 * and returns its token; create_session, which wraps it; signop and signop2, which send one hash
 * to be signed; and certlistop, which fetches the user's certificate. Replies are parsed with a
 * DOM parser that rejects DOCTYPE declarations, SOAP faults are mapped to status and return codes,
 * and any other failure becomes a generic KO. The other operations return fixed values or throw
 * without contacting the service.
 */
package zalmeno.internal.asb.gw;

import zalmeno.arubacipherservice.DecryptReq;
import zalmeno.arubacipherservice.DecryptRet;
import zalmeno.internal.asb.gw.bean.InfoErrorReturn;

import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.signservice.ArssAudit;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.AutomaticSignatureControl;
import it.ralvanex.signservice.AutomaticSignatureControlReturn;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.Certificato;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.CertsListRequestAuth;
import it.ralvanex.signservice.ChangePassword;
import it.ralvanex.signservice.CloseSessionRequest;
import it.ralvanex.signservice.CreateSessionReturn;
import it.ralvanex.signservice.CredentialListQuery;
import it.ralvanex.signservice.CredentialListReturn;
import it.ralvanex.signservice.GWReturn;
import it.ralvanex.signservice.RetriveCredential;
import it.ralvanex.signservice.RetriveCredentialReturn;
import it.ralvanex.signservice.SendCredential;
import it.ralvanex.signservice.SessionSignRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.StrongCredential;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.ralvanex.signservice.TempPwdResponse;
import it.ralvanex.signservice.TempPwdResponseEx;
import it.ralvanex.signservice.TestCredential;
import it.ralvanex.signservice.UserAuthenticationInfoRequest;
import it.ralvanex.signservice.UserAuthenticationInfoResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Implementazione del Ws Client verso webservice PKBOX
 *
 */
public class GwClientInfo extends GwClientI {
    
    /**
     * Static but reassigned by every constructor, so the logger chosen by the most recently built
     * instance is the one all instances write to.
     */
    private static Logger logger = null;
    private UrlClient urlClient;
    /**
     * Read once when the class loads, so setting the property later has no effect here; every SOAP
     * call posts to this address and the baseUrl parameters are never used.
     */
    private static String infoMiddlewareUrl=System.getProperty("zalmeno.asb.infomiddleware.url");
    /**
     * Shared by all instances; each request calls newDocumentBuilder for its own parser. The
     * factory keeps its default of not being namespace-aware, which is why tag lookups below use
     * literal prefixed names such as env:Fault.
     */
    private static DocumentBuilderFactory  documentBuilderFactory = DocumentBuilderFactory.newInstance();
    static {
        // le risposte SOAP non devono contenere DTD: blocca entità esterne
        try {
            // If the parser does not recognise this feature, the empty catch below leaves the
            // factory with its default settings.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature non supportata dal parser in uso
        }
    }
    /**
     * Passed unchanged to every downloadUrl call; it is null when the single-argument constructor
     * is used.
     */
    private URLCredentials credentials;
    /**
     * Delegates with no logger, credentials or key store and trustAllRoots false, so the CAPI
     * logger is used and the client's SSL settings are left as they are.
     */
    public GwClientInfo(UrlClient urlClient0) throws CertDBException {
        this(urlClient0, null, null,null,false,true);
    }

    /** Costruttore
     * 
     * @param urlClient0 client HTTP usato per chiamare il servizio
     * @param logger0 logger; se null si usa il logger CAPI
     * @param credentials0 credenziali per autenticarsi con il servizio
     * @param keyStore0 non utilizzato
     * @param trustAllRoots se true, accetta qualunque certificato e non verifica il nome host
     * @param enforceMode non utilizzato
     */
    public GwClientInfo(UrlClient urlClient0,
            Logger logger0, URLCredentials credentials0,KeyStore keyStore0,boolean trustAllRoots,boolean enforceMode) {
    		
        // The client object is stored, not copied, so the two SSL setters also affect any other
        // code holding the same UrlClient; when trustAllRoots is false neither setter is called.
        urlClient = urlClient0;
        if(trustAllRoots) {
        	urlClient.setSSLTrustAllRoot(trustAllRoots);
        	urlClient.setSSLHallHostVerified(trustAllRoots);
        }
        if (logger0!=null) {
            logger = logger0;
        } else {
            logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

        }
        credentials = credentials0;
        if (System.getProperties().getProperty("zalmeno.asb.gw.debug") != null) {
        	System.getProperties().getProperty("zalmeno.asb.gw.debug").equals("true");
        }
    }

    @Override
    public void setEnforceMode(boolean mode)
    {
    }

    /**
     * Signs one hash with an OTP and signing PIN in a single sighHash request, returning OK, 0000
     * and the signature bytes, or KO with a code. Any status already set stays only until a later
     * branch overwrites it, so every path below sets all three fields.
     */
    @Override
    public SignResponse signop(String baseUrl,SignRequest request)
            throws IOException {
        SignResponse sr = new SignResponse();
        sr.setStatus("KO");
        sr.setDescription("Errore generico");
        sr.setReturn_code("0001");
        // Builds the remote user key from domain and user, e.g. domain "D1" and user "mrossi" give
        // "[D1]_mrossi".
        String identificativo = "["+request.getIdentity().getDomain()+"]_"+request.getIdentity().getUser();
        String numeroOtp = request.getIdentity().getOtpPwd();
        String pinFirma = request.getIdentity().getUserPWD();
        List<byte[]> hashes = new ArrayList<byte[]>();
        // A request with no data is answered with the generic KO before any network call is made.
        if (request.getDataToSign() == null) {
        	sr.setStatus("KO");
            sr.setDescription("Errore generico");
            sr.setReturn_code("0001");
            return sr;
        }
        hashes.add(request.getDataToSign());
        InputStream is = null;
        try {
        	String base64hash = "";
            // The list holds exactly one element here, so only request.getDataToSign is sent,
            // Base64-encoded into a single hashs element.
            if (hashes.size()>0) {
            	base64hash = new String(Base64.encode(hashes.get(0)));
            }
            StringBuilder soapMessage = new StringBuilder();
            soapMessage.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sig=\"http://signhash.webservice.ncfr.infocert.it/\">\n");
            soapMessage.append("<soapenv:Header/>\n");
            soapMessage.append("<soapenv:Body>\n");
            soapMessage.append("<sig:sighHash>\n");
            // User-supplied values are escaped before insertion. The Base64 hash is not, because
            // its alphabet contains no &, < or > characters.
            soapMessage.append("<identificativo>"+escapeXml(identificativo)+"</identificativo>\n");
            soapMessage.append("<numeroOtp>"+escapeXml(numeroOtp)+"</numeroOtp>\n");
            soapMessage.append("<pinFirma>"+escapeXml(pinFirma)+"</pinFirma>\n");
            soapMessage.append("<hashs>"+base64hash+"</hashs>\n");
            soapMessage.append("</sig:sighHash>\n");
            soapMessage.append("</soapenv:Body>\n");
            soapMessage.append("</soapenv:Envelope>");

            // post soap message
            String postData = soapMessage.toString();
            RequestData rd = new RequestData();
            // The service is called with an empty SOAPAction; the request type marks the body for
            // the UrlClient as SOAP.
            rd.setSoapAction("");
            rd.setType("SOAP");
            rd.setPostdata(postData.getBytes("UTF-8"));
            UrlReturn urlReturn = urlClient.downloadUrl(infoMiddlewareUrl,rd, credentials);

            // Besides a plain OK, a KO that carries an error body is also parsed, so a SOAP fault
            // returned with an HTTP error status still reaches the fault mapping instead of the
            // generic log branch.
            if (urlReturn.getStatus().equals("OK") || (urlReturn.getStatus().equals("KO") && urlReturn.getErrordata()!=null)) {
            		byte[] content;
                String resultString;
            		// The normal body is preferred; the error body is used only when no data came
            		// back.
            		if(urlReturn.getData()!=null) {
                        content = urlReturn.getData();
                        resultString = new String(content, "UTF-8");
            		} else {
                        content = urlReturn.getErrordata();
                        resultString = new String(content, "UTF-8");
            		}

            	is = new ByteArrayInputStream(resultString .getBytes(Charset.forName("UTF-8")));
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document doc = documentBuilder.parse(is);
                // Because the parser is not namespace-aware, this matches only fault elements
                // written with the exact env prefix.
                if (doc.getElementsByTagName("env:Fault").getLength()>0) {
                	InfoErrorReturn result = parseError(doc);
                	sr.setStatus(result.getStatus());
                	sr.setReturn_code(result.getReturn_code());
                	sr.setDescription(result.getDescription());
                } else {
                    if (doc.getElementsByTagName("resultSignedHash").getLength()>0) {
                    	sr.setStatus("OK");
                    	sr.setDescription("OK");
                    	sr.setReturn_code("0000");
                    	// Takes the first resultSignedHash element in the document and
                    	// Base64-decodes its text into the signature bytes.
                    	sr.setSignData(Base64.decode(doc.getElementsByTagName("resultSignedHash").item(0).getTextContent()));
                    } else {
                    	sr.setStatus("KO");
                        sr.setDescription("Generic error");
                        sr.setReturn_code("0001");
                    }
                }
            }  else {
                // Reached for any other outcome, such as a KO with no error body; only status,
                // code and message of the HTTP exchange are logged.
                logger.error("Chiamato metodo sighHash esito negativo "
                        + "status: " + urlReturn.getStatus()
                        + " status code: " + urlReturn.getStatus_code()
                        + " status message: " + urlReturn.getStatusMessage());
                sr.setStatus("KO");
                sr.setDescription("Errore generico");
                sr.setReturn_code("0001");
            }
        } catch (Exception e) {
            // Parser, Base64, encoding or transport exceptions all end here and become the generic
            // KO 0001, so callers never see them thrown.
            sr.setStatus("KO");
            sr.setDescription("Errore generico");
            sr.setReturn_code("0001");
            logger.error("Eccezione: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Closes the in-memory stream; a failure while closing is ignored because the response
            // has already been built.
            try {
                if (is !=null) {
                    is.close();
                }
            } catch (Exception e) {}
        }
        return sr;
    }
    /**
     * Reuses signop with the session token in place of the OTP, so a token obtained from
     * create_session is sent as numeroOtp. The caller's request object is modified by this call.
     */
    @Override
    public SignResponse signop2(String baseUrl,SessionSignRequest request)
            throws IOException {
        request.getRequest().getIdentity().setOtpPwd(request.getSession());
        return signop(baseUrl,request.getRequest());
    }
    /**
     * Fetches the user's certificate with getCertificate and returns it as a one-entry list.
     * Transport handling and fault mapping follow the same steps as signop.
     */
    @Override
    public CertListResponse certlistop(String baseUrl,CertsListRequest request)
            throws IOException {
        CertListResponse ret = new CertListResponse();
        ret.setStatus("KO");
        ret.setDescription("Errore generico");
        ret.setReturn_code("0001");
        String identificativo = "["+request.getIdentity().getDomain()+"]_"+request.getIdentity().getUser();
        InputStream is = null;
        try {
            StringBuilder soapMessage = new StringBuilder();
            soapMessage.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sig=\"http://signhash.webservice.ncfr.infocert.it/\">\n");
            soapMessage.append("<soapenv:Header/>\n");
            soapMessage.append("<soapenv:Body>\n");
            soapMessage.append("<sig:getCertificate>\n");
            soapMessage.append("<identificativo>"+escapeXml(identificativo)+"</identificativo>\n");
            soapMessage.append("</sig:getCertificate>\n");
            soapMessage.append("</soapenv:Body>\n");
            soapMessage.append("</soapenv:Envelope>");

            // post soap message
            String postData = soapMessage.toString();
            RequestData rd = new RequestData();
            rd.setSoapAction("");
            rd.setType("SOAP");
            rd.setPostdata(postData.getBytes("UTF-8"));
            UrlReturn urlReturn = urlClient.downloadUrl(infoMiddlewareUrl,rd, credentials);
            if (urlReturn.getStatus().equals("OK") || (urlReturn.getStatus().equals("KO") && urlReturn.getErrordata()!=null)) {
            	byte[] content;
            	String resultString;
            	if(urlReturn.getData()!=null) {
                    content = urlReturn.getData();
                    resultString = new String(content, "UTF-8");
            	} else {
                    content = urlReturn.getErrordata();
                    resultString = new String(content, "UTF-8");
            	}
            	is = new ByteArrayInputStream(resultString .getBytes(Charset.forName("UTF-8")));
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document doc = documentBuilder.parse(is);
                if (doc.getElementsByTagName("env:Fault").getLength()>0) {
                	InfoErrorReturn result = parseError(doc);
                	ret.setStatus(result.getStatus());
                	ret.setReturn_code(result.getReturn_code());
                	ret.setDescription(result.getDescription());
                } else {
                    if (doc.getElementsByTagName("resultCertificate").getLength()>0) {
                    	ret.setStatus("OK");
                    	ret.setDescription("OK");
                    	ret.setReturn_code("0000");
                        // The text of the first resultCertificate element is turned into bytes
                        // with the platform default charset and handed to Certificate. The result
                        // is then re-encoded from its internal certificate, so the list carries
                        // the encoded form rather than the raw text.
                        Certificate cert = new Certificate(doc.getElementsByTagName("resultCertificate").item(0).getTextContent().getBytes());
                    	Certificato[] lista = new Certificato[1];
                        lista[0] = new  Certificato();
                    	lista[0].setContent(cert.getInternalCert().getEncoded());
                    	// Every certificate returned by this client carries this fixed id.
                    	lista[0].setId("AS0INFO");
                    	ret.setCertlist(lista);
                    }  else {
                    	ret.setStatus("KO");
                        ret.setDescription("Generic error");
                        ret.setReturn_code("0001");
                    }
                }
            }  else {
                logger.error("Chiamato metodo getCertificate esito negativo "
                        + "status: " + urlReturn.getStatus()
                        + " status code: " + urlReturn.getStatus_code()
                        + " status message: " + urlReturn.getStatusMessage());
                ret.setStatus("KO");
                ret.setDescription("Errore generico");
                ret.setReturn_code("0001");
            }
        } catch (Exception e) {
            ret.setStatus("KO");
            ret.setDescription("Errore generico");
            ret.setReturn_code("0001");
            logger.error("Eccezione: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (is !=null) {
                    is.close();
                }
            } catch (Exception e) {}
        }
        return ret;
    }
    @Override
    public CertListResponse certlistopauth(String baseUrl,CertsListRequestAuth request)
            throws IOException {
    	CertListResponse ret = new CertListResponse();
    	ret.setStatus("KO");
    	ret.setDescription("Not implemented");
    	ret.setReturn_code("0001");
        return ret;
    }
    /**
     * Makes no remote call and reports success for any request.
     */
    @Override
    public GWReturn close_session(String baseUrl,CloseSessionRequest request)
            throws IOException{
    	GWReturn res = new GWReturn();
    	res.setReturn_code("0000");
    	res.setDescription("Success");
    	res.setStatus("OK");
        return res;
    }
    /**
     * Opens a signing session by calling temppwd with the request's value as the OTP. The
     * transaction token returned becomes the session id.
     */
    @Override
    public CreateSessionReturn create_session(String baseUrl,TempPwdRequestEx req)
            throws IOException{
    	CreateSessionReturn res = new CreateSessionReturn();
    	res.setReturn_code("0001");
    	res.setDescription("Generic Error");
    	res.setStatus("KO");
    	TempPwdRequest temppwd = new TempPwdRequest();
    	// The identity object is shared with req, so setting the OTP on it also changes the
    	// caller's identity.
    	temppwd.setIdentity(req.getIdentity());
    	temppwd.getIdentity().setOtpPwd(req.getValue());
    	TempPwdResponse tempout = this.temppwd(baseUrl, temppwd);
        if (tempout != null) {
        	// temppwd ends with only OK or KO-3. OK maps to 0000 with the token and KO-3 to 0003
        	// Invalid Otp; any other status would keep the default KO 0001.
        	if (tempout.getStatus().equals("OK")) {
            	res.setStatus("OK");
            	res.setDescription("Success");
            	res.setReturn_code("0000");
            	res.setSessionId(tempout.getTmppwd());
        	} else if (tempout.getStatus().equals("KO-3")) {
            	res.setStatus("KO");
            	res.setDescription("Invalid Otp");
            	res.setReturn_code("0003");
        	}
        }
        return res;
    }
    /**
     * Starts a signing transaction with startTransactionSign and returns its token in tmppwd.
     * Every failure, whether transport, fault, missing result or exception, is reported as status
     * KO-3 with description Invalid Otp. No return code is set on the response.
     */
    @Override
    public TempPwdResponse temppwd(String baseUrl,TempPwdRequest request)
            throws IOException {
    	TempPwdResponse ret = new TempPwdResponse();
    	ret.setStatus("KO");
    	ret.setDescription("Errore generico");
        // Same user key format as signop, e.g. "[D1]_mrossi".
        String identificativo = "["+request.getIdentity().getDomain()+"]_"+request.getIdentity().getUser();
        String numeroOtp = request.getIdentity().getOtpPwd();
        String pinFirma = request.getIdentity().getUserPWD();
        InputStream is = null;
        try {
            StringBuilder soapMessage = new StringBuilder();
            soapMessage.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sig=\"http://signhash.webservice.ncfr.infocert.it/\">\n");
            soapMessage.append("<soapenv:Header/>\n");
            soapMessage.append("<soapenv:Body>\n");
            soapMessage.append("<sig:startTransactionSign>\n");
            soapMessage.append("<identificativo>"+escapeXml(identificativo)+"</identificativo>\n");
            soapMessage.append("<numeroOtp>"+escapeXml(numeroOtp)+"</numeroOtp>\n");
            soapMessage.append("<pinFirma>"+escapeXml(pinFirma)+"</pinFirma>\n");
            soapMessage.append("</sig:startTransactionSign>\n");
            soapMessage.append("</soapenv:Body>\n");
            soapMessage.append("</soapenv:Envelope>");

            // post soap message
            String postData = soapMessage.toString();
            RequestData rd = new RequestData();
            rd.setSoapAction("");
            rd.setType("SOAP");
            rd.setPostdata(postData.getBytes("UTF-8"));
            UrlReturn urlReturn = urlClient.downloadUrl(infoMiddlewareUrl,rd, credentials);
            if (urlReturn.getStatus().equals("OK") || (urlReturn.getStatus().equals("KO") && urlReturn.getErrordata()!=null)) {
            		byte[] content;
            		String resultString;
            		if(urlReturn.getData()!=null) {
                        content = urlReturn.getData();
                        resultString = new String(content, "UTF-8");
            		} else {
                        content = urlReturn.getErrordata();
                        resultString = new String(content, "UTF-8");
            		}
            	is = new ByteArrayInputStream(resultString .getBytes(Charset.forName("UTF-8")));
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document doc = documentBuilder.parse(is);
                if (doc.getElementsByTagName("env:Fault").getLength()>0) {
                	// The mapped fault is not used here; any fault becomes KO-3 regardless of its
                	// code or message.
                	parseError(doc);
                	ret.setStatus("KO-3");
                	ret.setDescription("Invalid Otp");
                } else {
                    if (doc.getElementsByTagName("startTransactionSignResult").getLength()>0) {
                    	ret.setStatus("OK");
                    	ret.setDescription("OK");
                    	// The token is the raw text of the first startTransactionSignResult
                    	// element and is used later as the OTP in signop2.
                    	ret.setTmppwd(doc.getElementsByTagName("startTransactionSignResult").item(0).getTextContent());
                    }  else {
                    	ret.setStatus("KO-3");
                        ret.setDescription("Invalid Otp");
                    }
                }
            }  else {
                logger.error("Chiamato metodo startTransactionSign esito negativo "
                        + "status: " + urlReturn.getStatus()
                        + " status code: " + urlReturn.getStatus_code()
                        + " status message: " + urlReturn.getStatusMessage());
                // A transport failure is also reported as Invalid Otp, which is the status
                // create_session turns into return code 0003.
                ret.setStatus("KO-3");
                ret.setDescription("Invalid Otp");
            }
        } catch (Exception e) {
            ret.setStatus("KO-3");
            ret.setDescription("Invalid Otp");
            logger.error("Eccezione: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (is !=null) {
                    is.close();
                }
            } catch (Exception e) {}
        }
        return ret;
    }
    @Override
    public String arssaudit(String baseUrl,ArssAudit request)throws
          IOException {
    return "KO-NOT IMPLEMENTED";
    }
	@Override
	public TempPwdResponseEx temppwd_ext(String baseUrl, TempPwdRequestEx request)
			throws IOException {
            TempPwdResponseEx ret = new TempPwdResponseEx();
            ret.setStatus("KO");
            ret.setDescription("NOT IMPLEMENTED");
            return ret;
	}
    @Override
	public String send_credential(String baseUrl, SendCredential credential)
			throws IOException {
            return "KO-NOT IMPLEMENTED";
    }
    @Override
	public String verify_credential(String baseUrl, StrongCredential credential)
			throws IOException {
        return "KO-NOT IMPLEMENTED";
    }
    @Override
	public String verify_otp(String baseUrl, StrongCredential credential)
			throws IOException {
        return "KO-NOT IMPLEMENTED";
    }
    @Override
	public AutomaticSignatureControlReturn enable_automatic_signature(String baseUrl, AutomaticSignatureControl control)
			throws IOException {
            AutomaticSignatureControlReturn ret = new AutomaticSignatureControlReturn();
            ret.setReturn_code("0001");
            ret.setStatus("KO");
            ret.setDescription("NOT IMPLEMENTED");
            return ret;
    }
    @Override
	public RetriveCredentialReturn retrieve_credential(String baseUrl, RetriveCredential credential)
			throws IOException {
            RetriveCredentialReturn ret = new RetriveCredentialReturn();
            ret.setReturn_code("0001");
            ret.setStatus("KO");
            ret.setDescription("NOT IMPLEMENTED");
            return ret;
    }
   	/** 
   	 * usato per controllare i metodi di autenticazione supportati.
   	 * @return lista dei metodi supportati, attualmente solo "OTP"
   	 * @throws IOException
   	 */
    @Override
	public String[] auth_methods(String baseUrl, Auth auth)
			throws IOException {
		// Only OTP is offered; the arguments are not read.
		String[] ret = new String[1];
		ret[0] = "OTP";
		return ret;
	}
    /**
     * Maps the first code and message elements of a fault document to a status, return code and
     * description. It starts from KO 0001 Generic error, and a known code whose message matches
     * none of its phrases keeps those defaults.
     */
    private static InfoErrorReturn parseError(Document doc) {
    	InfoErrorReturn result = new InfoErrorReturn();
    	result.setReturn_code("0001");
        result.setStatus("KO");
        result.setDescription("Generic error");
    	// Defaults to an empty string so the equals checks below work when no code element is
    	// present.
    	String code = "";
    	NodeList nodeList = doc.getElementsByTagName("code");
    	if (nodeList.getLength()>0) {
    		code = nodeList.item(0).getTextContent();
    	}
    	String message = "";
    	nodeList = doc.getElementsByTagName("message");
    	if (nodeList.getLength()>0) {
    		// The message is upper-cased so the phrase checks ignore case, e.g. "Invalid OTP
    		// entered" becomes "INVALID OTP ENTERED" and matches the INVALID OTP branch.
    		message = nodeList.item(0).getTextContent().toUpperCase();
    	}
    	// GENE-0001 distinguishes a wrong signing PIN, mapped to 0002 KO-INVALID PASSWORD, from
    	// the second recognised message, which gets the distinct status KO-INFOSESSION with 0002
    	// KO-INVALID USER.
    	if (code.equals("GENE-0001")) {
    		if (message.contains("IL PIN DI FIRMA")) { // KO username e password
    	    	result.setReturn_code("0002");
    	        result.setStatus("KO");
    	        result.setDescription("KO-INVALID PASSWORD");
    		} else if (message.contains("PKBOX GENERIC ERROR")){ // KO username e password
    	    	result.setReturn_code("0002");
    	        result.setStatus("KO-INFOSESSION");
    	        result.setDescription("KO-INVALID USER");			
    		}
    	} else if (code.equals("GENE-0201")) {
    		if (message.contains("ACCESSDENIED") ) { // KO username e password
    	    	result.setReturn_code("0002");
    	        result.setStatus("KO");
    	        result.setDescription("KO-INVALID USER");
    		} else if (message.contains("INVALID PIN") ){ // KO username e password
    	    	result.setReturn_code("0002");
    	        result.setStatus("KO");
    	        result.setDescription("KO-INVALID PASSWORD");
    		} else if (message.contains("INVALID OTP") ){ // KO Otp errato
    	    	// Only this branch yields 0003, the code callers use for a wrong or blocked OTP.
    	    	result.setReturn_code("0003");
    	        result.setStatus("KO");
    	        result.setDescription("Otp Credential Invalido Or Blocked");
    		}
    	} else if (code.equals("GENE-0102")) {
    		if (message.contains("NESSUN CERTIFICATO TROVATO")) { // KO username e password
    	    	result.setReturn_code("0002");
    	        result.setStatus("KO");
    	        result.setDescription("KO-INVALID USER");
    		}
    	} else {
    		// Any unrecognised code, including an empty one, gets the same generic values as the
    		// defaults.
    		result.setReturn_code("0001");
    		result.setStatus("KO");
    		result.setDescription("Generic error");
    	}
    	return result;
    }
    // protegge i valori inseriti nel messaggio SOAP
    private static String escapeXml(String value) {
        // A null value comes back as null, and string concatenation then writes the text null into
        // the element.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added afterwards are not escaped again,
        // e.g. "a<b&c" becomes "a&lt;b&amp;c". Quotes are left alone since values are placed only
        // in element content, never in attributes.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    @Override
    public String getInfoMiddlewareUrl() {
        return infoMiddlewareUrl;
    }
	@Override
	public CredentialListReturn credentials_query(String baseUrl,
			CredentialListQuery query) throws IOException {
		CredentialListReturn ret = new CredentialListReturn();
		ret.setReturn_code("0001");
		ret.setStatus("KO");
		ret.setDescription("NOT IMPLEMENTED");
		return ret;
	}
	@Override
	public GWReturn test_otp(String baseUrl, TestCredential credential) throws IOException {
		GWReturn ret = new GWReturn();
		ret.setReturn_code("0001");
		ret.setStatus("KO");
		ret.setDescription("NOT IMPLEMENTED");
		return ret;
	}
    @Override
    public DecryptRet decrypt(String baseUrl, DecryptReq request) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public GWReturn changePassword(String baseUrl, ChangePassword request) throws IOException {
        return null;
    }

    @Override
    public UserAuthenticationInfoResponse userAuthenticationInfo(String baseUrl, UserAuthenticationInfoRequest request) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
