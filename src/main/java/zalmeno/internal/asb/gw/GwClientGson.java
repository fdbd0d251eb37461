/*
 * Implements GwClientI by sending each gateway operation's request bean as JSON to the base URL
 * plus an operation path, all through the generic makeCall, which maps the reply into the expected
 * type. init stores the logger, credentials and enforce mode and builds the RestClient used for
 * every call. makeCall accepts only HTTPS URLs, or loopback HTTP when enforce mode is off. It
 * omits null request fields and logs requests only after maskSecrets and maskField have hidden the
 * listed password fields. Every failure inside a call reaches the caller as an IOException, and a
 * successful call never returns null. setEnforceMode changes the URL rule for later calls.
 */
package zalmeno.internal.asb.gw;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmeno.arubacipherservice.DecryptReq;
import zalmeno.arubacipherservice.DecryptRet;

import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.rest.RestClient;
import it.sellatec.ellips.capi.http.arubautils.rest.RestResponse;
import it.ralvanex.signservice.ArssAudit;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.AutomaticSignatureControl;
import it.ralvanex.signservice.AutomaticSignatureControlReturn;
import it.ralvanex.signservice.CertListResponse;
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
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Un client per utilizzare il servizio GW ASB Servers
 */

public class GwClientGson extends GwClientI{

	private static final Logger defaultLogger = LoggerFactory.getLogger(GwClientDefault.class.getName());
	/**
	 * Static, so each init call replaces the logger for every instance of this class, not only the
	 * new one.
	 */
	private static Logger logger = null;
	private RestClient restClient = null;
	private boolean debug = false;
	/**
	 * Passed unchanged to every RestClient call; it is null when the single-argument constructor
	 * is used.
	 */
	private URLCredentials credentials;
	private boolean enforceMode;

	
	
	/**
	 * Uses the default logger, no credentials or key store, allCerts false and enforce mode on, so
	 * only HTTPS endpoints work.
	 */
	public GwClientGson( UrlClient urlClient ) throws CertDBException {
		super();
		this.init(urlClient, defaultLogger, null, null, false, true);
	}
	
	/**
	 * Genera un client per un GW generico, quindi con standard di verifica remota
	 * @param urlClient
	 * @param log
	 * @param urlCred
	 * @param ks
	 * @param allCerts
	 * @param enforceRemoteMode
	 */
	public GwClientGson(final UrlClient urlClient, final Logger log, final URLCredentials urlCred, 
			final KeyStore ks, final boolean allCerts, final boolean enforceRemoteMode) {
		super();
		this.init(urlClient, log, urlCred, ks, allCerts, enforceRemoteMode);
	}

	/**
	 * Must run before any call, since makeCall depends on the RestClient it builds from the key
	 * store and allCerts flag. The debug flag is read once here from zalmeno.asb.gw.debug and is
	 * true only for the exact text true. Changing the property later does not affect existing
	 * instances.
	 */
	private void init( UrlClient urlClient, Logger log,
			URLCredentials urlCred, KeyStore ks, boolean allCerts, boolean enforceMode ) {
		if ( log != null ) {
			logger = log;
		} else {
			logger = defaultLogger;
		}
		this.credentials = urlCred;
		this.enforceMode = enforceMode;
		this.restClient = new RestClient( urlClient, ks, allCerts, logger );
		String flag = System.getProperties().getProperty( "zalmeno.asb.gw.debug" );
		if ( flag != null ) {
			this.debug = flag.equals( "true" );
		}
	}
	
	/**
	 * Takes effect on the next makeCall, so one instance can switch between the HTTPS-only rule
	 * and the loopback exception.
	 */
	@Override
	public void setEnforceMode(boolean enforceMode){
		this.enforceMode=enforceMode;
	}



	@Override
	public SignResponse signop(final String urlStr, final SignRequest request) throws IOException {
		return this.makeCall(urlStr + "/signop", request, SignResponse.class );
	}


	@Override
	public SignResponse signop2(final String urlStr, final SessionSignRequest request) throws IOException {
		return this.makeCall(urlStr + "/signop2", request, SignResponse.class );
	}

	@Override
	public CertListResponse certlistop(final String urlStr, final CertsListRequest request) throws IOException {
		return this.makeCall(urlStr + "/certlistop", request, CertListResponse.class );
	}


	@Override
	public CertListResponse certlistopauth(final String urlStr, final CertsListRequestAuth request) throws IOException {
		return this.makeCall(urlStr + "/certlistopauth", request, CertListResponse.class );
	}

	@Override
	public GWReturn close_session(final String urlStr, final CloseSessionRequest request) throws IOException {
		return this.makeCall(urlStr + "/close_session", request, GWReturn.class );
	}
	@Override
	public CreateSessionReturn create_session(final String urlStr, final TempPwdRequestEx request)
			throws IOException {
		return this.makeCall(urlStr + "/create_session", request, CreateSessionReturn.class );
	}


	@Override
	public TempPwdResponse temppwd(final String urlStr,	final TempPwdRequest request) throws IOException {
		return this.makeCall(urlStr + "/temppwd", request, TempPwdResponse.class );
	}


	/**
	 * With String as the result type, makeCall skips JSON mapping and returns the raw reply body
	 * as text.
	 */
	@Override
	public String arssaudit(final String urlStr, final ArssAudit request) throws IOException {
		return this.makeCall(urlStr + "/arssaudit", request, String.class );
	}


	@Override
	public TempPwdResponseEx temppwd_ext(final String urlStr,	final TempPwdRequestEx request) throws IOException {
		return this.makeCall( urlStr + "/temppwd_ext", request, TempPwdResponseEx.class );
	}


	@Override
	public String send_credential(final String urlStr, final SendCredential req) throws IOException {
		return this.makeCall( urlStr + "/send_credential", req, String.class );
	}


	@Override
	public String verify_credential(final String urlStr, final StrongCredential req) throws IOException {
		return this.makeCall( urlStr + "/verify_credential", req, String.class );
	}


	@Override
	public String verify_otp(final String urlStr, final StrongCredential req) throws IOException {
		return this.makeCall( urlStr + "/verify_otp", req, String.class );
	}


	@Override
	public AutomaticSignatureControlReturn enable_automatic_signature(final String urlStr, final AutomaticSignatureControl req) throws IOException {
		return this.makeCall( urlStr + "/temppwd_ext", req, AutomaticSignatureControlReturn.class );
	}


	@Override
	public RetriveCredentialReturn retrieve_credential(final String urlStr,	final RetriveCredential request) throws IOException {
		return this.makeCall( urlStr + "/retrive_credential", request, RetriveCredentialReturn.class );
	}


	@Override
	public String[] auth_methods(final String urlStr, final Auth request)
			throws IOException {
		return this.makeCall( urlStr + "/auth_methods", request, String[].class );
	}


	@Override
	public String getInfoMiddlewareUrl() {
		return "";
	}

	@Override
	public CredentialListReturn credentials_query(final String urlStr, final CredentialListQuery query) throws IOException {
		return this.makeCall( urlStr + "/credentials_query", query, CredentialListReturn.class );
	}

	@Override
	public GWReturn test_otp(final String urlStr, final TestCredential query) throws IOException {
		return this.makeCall( urlStr + "/test_otp", query, GWReturn.class );
	}

	@Override
	public DecryptRet decrypt(final String urlStr, final DecryptReq query) throws IOException {
		return this.makeCall( urlStr + "/decrypt", query, DecryptRet.class );
	}


	/**
	 * Effettua la chiamata REST
	 * @param urlStr l'endpoint da chiamare
	 * @param request l'oggetto da inviare come JSON
	 * @param clazz la classe in cui deve essere mappata la risposta
	 * @return la risposta mappata nella classe richiesta
	 * @throws IOException
	 */

	public <T> T makeCall(final String urlStr, final Object request, final Class<T> clazz ) throws IOException {
		if ( !urlStr.toUpperCase().startsWith("HTTPS") ) {
			if(enforceMode){
				logger.error("Tentativo di connessione a un GW non sicuro");
				throw new IOException("Remote signature Must Be Secure...");
			}else{
				// in chiaro sono ammessi solo indirizzi locali
				String host = new URL(urlStr).getHost();
				if(!host.equals("localhost") && !host.equals("127.0.0.1")){
					logger.error("Tentativo di connessione a un GW non sicuro");
					throw new IOException("Remote signature Must Be Secure...");
				}
			}
		}
		try {
			logger.debug("endpoint richiesta "+ urlStr);
			// A new mapper is made per call, set to drop null fields so unset request properties
			// are not sent.
			ObjectMapper mapper = new ObjectMapper();
			mapper.setSerializationInclusion( JsonInclude.Include.NON_NULL );
			String requestData = mapper.writeValueAsString(request);
			if ( debug ) {
				logger.debug("richiesta : {}", maskSecrets(requestData));
			}
			
			// The body is encoded as UTF-8 and sent with the credentials stored by init.
			RestResponse response = restClient.sendRawJson( urlStr, requestData.getBytes(StandardCharsets.UTF_8),  credentials );
			
			if ( debug ) {
				logger.info( "{}", maskSecrets(requestData) );
				logger.info( "{}", response.getResponseData( ) );
			}
			
			// A missing body becomes an IOException carrying the transport's message. Like every
			// exception in this block, it is then caught below, logged and wrapped again.
			if (response.getResponseData() == null) {
				logger.error("Nessun risposta dal server: " + response.getMessage());
				throw new IOException(response.getMessage());
			}
			

			
			// Reply bodies are decoded with the platform default charset, both here and in the
			// InputStreamReader below, while the request is encoded as UTF-8.
			if (String.class.equals(clazz)){
				return (T) new String (response.getResponseData());
			}else{
				T jresp = mapper.readValue(new InputStreamReader(new ByteArrayInputStream(response.getResponseData())), clazz);
				// Jackson returns null when the body is the JSON literal null, and that is turned
				// into an error here.
				if ( jresp == null ) {
					throw new IOException( "Null Response from Server" );
				} else {
					return jresp;
				}
			}
			
		} catch (Throwable e) {
			// Catching Throwable turns every failure, errors included, into an IOException with
			// the same message and the original as its cause.
			logger.error(e.getMessage(), e);
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Masks the value of the first occurrence of each listed key in compact JSON. Each offset is
	 * the key length plus three for the quote, colon and quote before the value; userPWD has 7
	 * characters, so its value starts 10 past pos. Any exception makes it return an empty string,
	 * so the log then shows nothing instead of the unmasked request.
	 */
	private String maskSecrets(String s){
		String result = s;
		try {
			int pos=result.indexOf("userPWD");
			if (pos!=-1)
				result=maskField(pos,10,result);			

			pos=result.indexOf("delegated_password");
			if (pos!=-1)
				result=maskField(pos,21,result);			

			pos=result.indexOf("otpPwd");
			if (pos!=-1)
				result=maskField(pos,9,result);			

			pos=result.indexOf("newpassword");
			if (pos!=-1)
				result=maskField(pos,14,result);	
			
			pos=result.indexOf("applicationpassword");
			if (pos!=-1)
				result=maskField(pos,22,result);
			
			pos=result.indexOf("value");
			if (pos!=-1)
				result=maskField(pos,8,result);			
			return result;
		} catch (Exception e) {
			return "";
		}

	}
	
	/**
	 * Takes the text from pos plus offset up to the next quote-comma, or up to quote-brace when no
	 * quote-comma remains, and replaces every quoted copy of that text in the whole string. For
	 * {"userPWD":"abc","n":1}, pos is 2 and the value starts at 12, so abc becomes *****. If
	 * neither terminator follows, substring gets an end before its start and throws; maskSecrets
	 * catches that.
	 */
	private static String maskField(int pos, int offset, String source) {
		String terminale = "\",";
		if ((source.substring(pos + offset).indexOf("\",")) == -1) {
			terminale = "\"}";
		}
		String targetString = source.substring(pos + offset, (pos + offset) + source.substring(pos + offset).indexOf(terminale));
		return source.replace("\"" + targetString + "\"", "\"*****\"");
	}

	@Override
	public GWReturn changePassword(String baseUrl, ChangePassword req) throws IOException {
		return this.makeCall( baseUrl + "/change_password", req, GWReturn.class );
	}

	/**
	 * Like every operation here, it either returns a mapped reply or throws IOException from
	 * makeCall, never null.
	 */
	@Override
	public UserAuthenticationInfoResponse userAuthenticationInfo(String baseUrl,
			UserAuthenticationInfoRequest req) throws IOException {
		return this.makeCall( baseUrl + "/user_authentication_info", req, UserAuthenticationInfoResponse.class );
	}
}
