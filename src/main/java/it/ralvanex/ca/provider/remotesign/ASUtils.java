/*
 * Wraps each operation of a remote signing gateway in one static method. Each method builds a
 * GwClientI from network settings, optional HTTP basic credentials, a trust store picked by domain
 * and an enforce-mode flag. It then fills an Auth identity with a user and a password or OTP, plus
 * an optional delegated user and an optional application identity, and sends one request. Most
 * methods choose a primary and a secondary endpoint from the parity of the current millisecond and
 * try the other endpoint after a failed first call, unless a fixed URL is given. Results come back
 * as status strings, response objects, null or an ACPException carrying a four-character code, and
 * the deprecated ConfigParameter overloads convert through toUserData and delegate to the UserData
 * forms.
 */
package it.ralvanex.ca.provider.remotesign;

import zalmeno.internal.asb.gw.GwClient;
import zalmeno.internal.asb.gw.GwClientI;

import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.UserData;
import it.ralvanex.signservice.ApplicationAuth;
import it.ralvanex.signservice.Auth;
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
import it.ralvanex.signservice.StrongCredential;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.ralvanex.signservice.TempPwdResponse;
import it.ralvanex.signservice.TempPwdResponseEx;
import it.ralvanex.signservice.TestCredential;
import it.ralvanex.signservice.UserAuthenticationInfoRequest;
import it.ralvanex.signservice.UserAuthenticationInfoResponse;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;

public class ASUtils {
	/**
	 * Single static logger used by every method, both for its own messages and as the logger
	 * handed to each UrlClient and GwClient it builds.
	 */
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Checks a password for the configured AS user by asking for that user's certificate list and
	 * reading the reply status. Returns 0 as soon as one server replies "OK", -1 if a reply came
	 * back but was not OK, and -4 if the inputs were missing or neither server returned a reply.
	 * Example: the first server throws and the second replies "OK", so the result is 0.
	 */
	public static int checkPassword(ConfigParameter param, String password) {
		// -4 stays the result for rejected input and for the case where every call threw or
		// returned null.
		int ret = -4;
		// A missing or empty AS user name, or an empty password, returns -4 before any network
		// call is made.
		if (param==null || param.getUserNameAS()==null || param.getUserNameAS().equals("") || password.equals(""))
			return ret;

		// primary and secondary servers are swapped at random to spread the load
		String url;
		String secondarySoap;
		if (System.currentTimeMillis()%2==0) {
			url = param.getServerAS();
			secondarySoap = param.getServerAS2();
		} else {
			url = param.getServerAS2();
			secondarySoap = param.getServerAS();
		}

		UrlClient urlClient = new UrlClient(param.getNetConf(), logger);
		// Enforce mode is on when the setting is unset or exactly "S". Any other value, such as
		// "N" or "s", turns it off.
		boolean enforceMode = param.getEnforceMode() == null || param.getEnforceMode().equals("S");
		URLCredentials credentials = null;
		// Basic authentication is sent only when both the user and the password are non-empty;
		// otherwise getInstance receives null credentials.
		if (param.getRemoteSignatureBasicAuthUser() != null && !param.getRemoteSignatureBasicAuthUser().isEmpty() && param.getRemoteSignatureBasicAuthPassword() != null && !param.getRemoteSignatureBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(param.getRemoteSignatureBasicAuthUser(), param.getRemoteSignatureBasicAuthPassword(), null, null);
		}
		// The trust store is selected by the AS user domain, and the AS user name is passed as the
		// last argument to getInstance.
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(param.getUserDomainAS()), false, enforceMode, param.getUserNameAS());
		// A certificate-list request serves as the password check: the reply status alone decides
		// the result, and the certificate data is not read.
		CertsListRequest cred = new CertsListRequest();
		Auth auth = new Auth();
		auth.setDomain(param.getUserDomainAS());
		auth.setUser(param.getUserNameAS());
		auth.setUserPWD(password);

		CertListResponse res = null;
		ApplicationAuth appIdentity = null;
		// The application identity is attached only when both the application user and password
		// are non-empty; otherwise the Auth carries none.
		if (param.getApplicationUsername() != null && !"".equals(param.getApplicationUsername()) && param.getApplicationPassword() != null && !"".equals(param.getApplicationPassword())) {
			appIdentity = new ApplicationAuth();
			appIdentity.setApplicationuser(param.getApplicationUsername());
			appIdentity.setApplicationpassword(param.getApplicationPassword());
			auth.setAppidentity(appIdentity);
		}
		cred.setIdentity(auth);

		// Exactly two attempts: the first goes to url, the second to secondarySoap. A break on an
		// "OK" reply skips the second attempt.
		for (int i=0; i < 2; i++) {
			String serverUrl = url;
			if (i == 1)
				serverUrl = secondarySoap;

			try {
				res = gw.certlistop(serverUrl, cred);
			} catch (Exception e) {
				logger.error(serverUrl + ": " + e.getMessage());
			}

			// res is not reset between attempts, so a reply from the first attempt is still
			// examined if the second attempt throws. A non-OK reply sets -1 and lets the loop try
			// the other server.
			if (res != null) {
				ret = -1;

				if (res.getStatus().equals("OK")) {
					ret = 0;
					break;
				}
			}

			// Logged after every attempt that did not end in "OK", whether it threw, returned null
			// or returned another status.
			logger.warn(serverUrl + ": fail!");
		}

		return ret;
	}

	/**
	 * Validates the user's credentials by requesting the certificate list and turning the reply's
	 * return code into either a normal return or an ACPException. "0000" returns quietly, known
	 * codes raise their own message and code, any other code raises UNKNOW ERROR, and no reply
	 * raises Connection Error, both with "FFFF".
	 */
	public static void userStatus(UserData user, NetworkConfig conf) throws ACPException {
		String returnCode = null;
		// && binds tighter than ||, so input is rejected when the user or user name is missing, or
		// when both the password and the delegated password are empty. Example: an empty password
		// with delegated password "x" passes the check.
		if (user==null || user.getUsername()==null || user.getUsername().isEmpty() || (user.getPassword()==null || user.getPassword().equals(""))&&(user.getDelegatedPassword()==null || user.getDelegatedPassword().isEmpty()))
			throw new ACPException("Connection Error", "FFFF");
		String url;
		String secondarySoap;
		if (System.currentTimeMillis()%2==0) {
			url = user.getServerUrl1();
			secondarySoap = user.getServerUrl2();
		} else {
			url = user.getServerUrl2();
			secondarySoap = user.getServerUrl1();
		}

		UrlClient urlClient = new UrlClient(conf, logger);
		// Enforce mode here comes from the NetworkConfig, not from the user data, with the same
		// unset-or-"S" rule.
		boolean enforceMode = conf.getEnforceMode() == null || conf.getEnforceMode().equals("S");
		URLCredentials credentials = null;
		if (user.getBasicAuthUsername() != null && !user.getBasicAuthUsername().isEmpty() && user.getBasicAuthPassword() != null && !user.getBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(user.getBasicAuthUsername(), user.getBasicAuthPassword(), null, null);
		}
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(user.getDomain()), false, enforceMode, user.getUsername());
		CertsListRequest cred = new CertsListRequest();
		Auth auth = new Auth();
		auth.setDomain(user.getDomain());
		auth.setUser(user.getUsername());
		auth.setUserPWD(user.getPassword());

		// Delegated fields are added only when a delegated user name is present. The delegated
		// password and domain are then copied as they are, even if null.
		if (user.getDelegatedUsername()!=null && !user.getDelegatedUsername().isEmpty()){
			auth.setDelegated_user(user.getDelegatedUsername());
			auth.setDelegated_password(user.getDelegatedPassword());
			auth.setDelegated_domain(user.getDelegatedDomain());
		}

		CertListResponse reply = null;
		ApplicationAuth appIdentity = null;
		if (user.getApplicationUsername() != null && !"".equals(user.getApplicationUsername()) && user.getApplicationPassword() != null && !"".equals(user.getApplicationPassword())) {
			appIdentity = new ApplicationAuth();
			appIdentity.setApplicationuser(user.getApplicationUsername());
			appIdentity.setApplicationpassword(user.getApplicationPassword());
			auth.setAppidentity(appIdentity);
		}
		cred.setIdentity(auth);
		// The URL object is built only so its host can be logged. A malformed url raises
		// MalformedURLException, a subclass of IOException, so it also leads to the secondary
		// call.
		try {
			URL aURL = new URL(url);
			logger.info("URL {}", aURL.getHost());
			logger.info("Enforce Mode {}", enforceMode);
			logger.info("Enforce Mode value {}", conf.getEnforceMode());
			reply = gw.certlistop(url, cred);
		}
		catch (IOException e) {
			logger.error("Errore Primario");
			logger.error(e.getMessage(), e);
			try {
				reply = gw.certlistop(secondarySoap, cred);
			}
			catch (IOException eSec) {
				logger.error("Errore Secondario");
				logger.error(eSec.getMessage(), eSec);
			}
		}

		// A null reply and a reply without a return code both leave returnCode null.
		if (reply != null) {
			returnCode = reply.getReturn_code();
		}
		// Without a return code the caller gets Connection Error "FFFF", the same exception as for
		// rejected input.
		if (returnCode!= null) {
			// Each recognised code is rethrown with the same code and its own message. Example: a
			// reply with "0021" raises "Password Expired" with code "0021", and "0099" raises
			// "UNKNOW ERROR" with "FFFF".
			if (!returnCode.equals("0000")) {
				if (returnCode.equals("0002")) {
					throw new ACPException("Invalid Credentials", "0002");
				}
				if (returnCode.equals("0025")) {
					throw new ACPException("User Temporary Suspended", "0025");
				}
				if (returnCode.equals("0003")) {
					throw new ACPException("Invalid OTP", "0003");
				}
				if (returnCode.equals("0005")) {
					throw new ACPException("Invalid Delegating Credentials", "0005");
				}
				if (returnCode.equals("0006")) {
					throw new ACPException("User Cert Change", "0006");
				}
				if (returnCode.equals("0007")) {
					throw new ACPException("User Lock", "0007");
				}
				if (returnCode.equals("0008")) {
					throw new ACPException("Delegating User Lock", "0008");
				}
				if (returnCode.equals("0009")) {
					throw new ACPException("Invalid User Status", "0009");
				}
				if (returnCode.equals("0011")) {
					throw new ACPException("User Cert Not Valid", "0011");
				}
				if (returnCode.equals("0021")) {
					throw new ACPException("Password Expired", "0021");
				}
				throw new ACPException("UNKNOW ERROR", "FFFF");
			}
		} else {
			throw new ACPException("Connection Error", "FFFF");
		}
	}
	/**
	 * Deprecated overload that ignores its arguments, makes no network call and always returns
	 * null.
	 */
	@Deprecated
	public static String createSession(String userName, ConfigParameter param, String pin) {
		return null;
	}
	/**
	 * Opens a gateway session with the pin as user password and pwd as an OTP value, calling only
	 * ServerUrl1. Returns the session id on "0000", "KO-" plus the code on any other code, "KO" on
	 * rejected input, and null when there is no usable reply or the call throws.
	 */
	public static String createSession(String userName, UserData user, String pin, String pwd, NetworkConfig conf) {

		// Either the pin or the delegated password must be non-empty. Example: pin null with
		// delegated password "x" proceeds, and then the Auth carries a null user password.
		if (user == null || user.getUsername() == null || user.getUsername().isEmpty() || ((pin == null || pin.isEmpty()) && (user.getDelegatedPassword() == null || user.getDelegatedPassword().isEmpty())))
			return "KO";
		
		// null, not "KO", is what the caller sees when the gateway gives no reply, returns no code
		// or throws.
		String ret = null;
		
		UrlClient urlClient = new UrlClient(conf, logger);
		boolean enforceMode = conf.getEnforceMode() == null || conf.getEnforceMode().equals("S");
		URLCredentials credentials = null;
		if (user.getBasicAuthUsername() != null && !user.getBasicAuthUsername().isEmpty() && user.getBasicAuthPassword() != null && !user.getBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(user.getBasicAuthUsername(), user.getBasicAuthPassword(), null, null);
		}
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(user.getDomain()), false, enforceMode, user.getUsername());
		Auth auth = new Auth();
		auth.setDomain(user.getDomain());
		auth.setUser(user.getUsername());
		auth.setUserPWD(pin);
		
		if (user.getDelegatedUsername()!=null && !user.getDelegatedUsername().isEmpty()){
			auth.setDelegated_user(user.getDelegatedUsername());
			auth.setDelegated_password(user.getDelegatedPassword());
			auth.setDelegated_domain(user.getDelegatedDomain());
		}
		
		if (user.getApplicationUsername() != null && !user.getApplicationUsername().isEmpty() && user.getApplicationPassword() != null && !user.getApplicationPassword().isEmpty()) {
			ApplicationAuth appIdentity = new ApplicationAuth();
			appIdentity.setApplicationuser(user.getApplicationUsername());
			appIdentity.setApplicationpassword(user.getApplicationPassword());
			auth.setAppidentity(appIdentity);
		}
		
		// The session request uses the extended temporary-password request type, with typeAuth
		// "OTP" and pwd as its value.
		TempPwdRequestEx cred = new TempPwdRequestEx();
		cred.setIdentity(auth);
		cred.setTypeAuth("OTP");
		cred.setValue(pwd);
		try {
			// A single call to ServerUrl1, with no fallback server.
			CreateSessionReturn res = gw.create_session(user.getServerUrl1(), cred);
			// A reply whose return code is null leaves ret null, the same result as no reply.
			if (res!=null && res.getReturn_code()!=null ) {
				if (res.getReturn_code().equals("0000"))
					ret = res.getSessionId();
				else
					ret = "KO-" + res.getReturn_code();
			}
		}
		catch (Throwable e) {
			// Catching Throwable means errors of any kind are logged and turn into a null result
			// instead of propagating.
			logger.error(e.getMessage(), e);
		}
		
		return ret;
	}
	/**
	 * Deprecated overload that ignores its arguments, makes no network call and always returns
	 * null.
	 */
	@Deprecated
	public static String closeSession(String userName, ConfigParameter param, String pin, String session_id) {
		return null;
	}
	/**
	 * Closes a gateway session by id, calling only ServerUrl1. Returns the reply's status on
	 * "0000", "KO-" plus the code on any other code, "KO-INVALIDPARAMETERS" on rejected input, and
	 * null on no reply, a missing code or any Throwable.
	 */
	public static String closeSession(String userName, UserData user, String pin, String session_id, NetworkConfig conf) {
		String ret = null;
		// Same input rule as createSession: a user name plus either a non-empty pin or a non-empty
		// delegated password.
		if (user==null || user.getUsername()==null || user.getUsername().isEmpty() || ((pin==null || pin.isEmpty()) && (user.getDelegatedPassword()==null || user.getDelegatedPassword().isEmpty())))
			return "KO-INVALIDPARAMETERS";
		UrlClient urlClient = new UrlClient(conf, logger);
		boolean enforceMode = conf.getEnforceMode() == null || conf.getEnforceMode().equals("S");
		URLCredentials credentials = null;
		if (user.getBasicAuthUsername() != null && !user.getBasicAuthUsername().isEmpty() && user.getBasicAuthPassword() != null && !user.getBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(user.getBasicAuthUsername(), user.getBasicAuthPassword(), null, null);
		}
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(user.getDomain()), false, enforceMode, user.getUsername());
		CloseSessionRequest cred = new CloseSessionRequest();
		Auth auth = new Auth();
		auth.setDomain(user.getDomain());
		auth.setUser(user.getUsername());
		auth.setUserPWD(pin);
		
		if (user.getDelegatedUsername()!=null && !user.getDelegatedUsername().isEmpty()){
			auth.setDelegated_user(user.getDelegatedUsername());
			auth.setDelegated_password(user.getDelegatedPassword());
			auth.setDelegated_domain(user.getDelegatedDomain());
		}
		
		if (user.getApplicationUsername() != null && !user.getApplicationUsername().isEmpty() && user.getApplicationPassword() != null && !user.getApplicationPassword().isEmpty()) {
			ApplicationAuth appIdentity = new ApplicationAuth();
			appIdentity.setApplicationuser(user.getApplicationUsername());
			appIdentity.setApplicationpassword(user.getApplicationPassword());
			auth.setAppidentity(appIdentity);
		}
		
		cred.setIdentity(auth);
		// The session id is sent as given, with no check for null or empty.
		cred.setSession_id(session_id);
		try {
			// Like createSession, only ServerUrl1 is contacted and there is no second attempt.
			GWReturn res = gw.close_session(user.getServerUrl1(), cred);
			if (res!=null && res.getReturn_code()!=null ) {
				if (res.getReturn_code().equals("0000"))
					ret = res.getStatus();
				else
					ret = "KO-" + res.getReturn_code();
			}
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}

		return ret;
	}
	/**
	 * Converts the configuration with toUserData and delegates, taking the NetworkConfig from the
	 * same ConfigParameter.
	 */
	@Deprecated
	public static String retrievePin(String userName, ConfigParameter param, String pin) {
		return retrievePin(userName, toUserData(param), param.getNetConf(), pin);
	}
	/**
	 * Fetches the key from a certificate-list reply, using the pin as user password and calling
	 * ServerUrl1 only. Returns that key when the status is "OK", and null in every other case,
	 * including rejected input.
	 */
	public static String retrievePin(String userName, UserData user, NetworkConfig conf, String pin) {
		String ret = null;

		// Either the pin or the delegated password must be non-empty for the call to be made;
		// otherwise null is returned.
		if (user==null || user.getUsername()==null || user.getUsername().isEmpty() || ((pin==null || pin.isEmpty()) && (user.getDelegatedPassword()==null || user.getDelegatedPassword().isEmpty())))
			return ret;

		UrlClient urlClient = new UrlClient(conf, logger);
		boolean enforceMode = conf.getEnforceMode() == null || conf.getEnforceMode().equals("S");
		URLCredentials credentials = null;
		if (user.getBasicAuthUsername() != null && !user.getBasicAuthUsername().isEmpty() && user.getBasicAuthPassword() != null && !user.getBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(user.getBasicAuthUsername(), user.getBasicAuthPassword(), null, null);
		}
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(user.getDomain()), false, enforceMode, user.getUsername());
		CertsListRequest cred = new CertsListRequest();
		Auth auth = new Auth();
		auth.setDomain(user.getDomain());
		auth.setUser(user.getUsername());
		auth.setUserPWD(pin);
		
		if (user.getDelegatedUsername()!=null && !user.getDelegatedUsername().isEmpty()){
			auth.setDelegated_user(user.getDelegatedUsername());
			auth.setDelegated_password(user.getDelegatedPassword());
			auth.setDelegated_domain(user.getDelegatedDomain());
		}

		CertListResponse res = null;
		ApplicationAuth appIdentity = null;
		if (user.getApplicationUsername() != null && !user.getApplicationUsername().isEmpty() && user.getApplicationPassword() != null && !user.getApplicationPassword().isEmpty()) {
			appIdentity = new ApplicationAuth();
			appIdentity.setApplicationuser(user.getApplicationUsername());
			appIdentity.setApplicationpassword(user.getApplicationPassword());
			auth.setAppidentity(appIdentity);
		}

		cred.setIdentity(auth);
		try {
			res = gw.certlistop(user.getServerUrl1(), cred);
		} catch (Exception e) {
			logger.error("Errore Primario");
		}

		// A reply with any status other than "OK" yields null, the same as no reply.
		if (res != null) {
			if (res.getStatus().equals("OK"))
				ret = res.getKey();
		}

		return ret;
	}
	/**
	 * Converts the configuration with toUserData and delegates, taking the NetworkConfig from the
	 * same ConfigParameter.
	 */
	@Deprecated
	public static String retrieveTempPin(ConfigParameter param, String pwd) {
		return retrieveTempPin(toUserData(param), param.getNetConf(), pwd);
	}
	/**
	 * Requests a temporary password with the user password and pwd as OTP. Returns the temporary
	 * password on "OK" and the reply's status string otherwise. Returns "KO" for rejected input or
	 * when neither endpoint replied. Unlike most other UserData methods, no delegated user is set.
	 */
	public static String retrieveTempPin(UserData user, NetworkConfig conf, String pwd) {
		String ret = "KO";
		// pwd is required here, but the user password is not checked and may be sent as null.
		if (user==null || user.getUsername()==null || user.getUsername().isEmpty() || pwd == null || pwd.isEmpty())
			return ret;
		String url;
		String secondarySoap;
		if (System.currentTimeMillis()%2==0) {
			url = user.getServerUrl1();
			secondarySoap = user.getServerUrl2();
		} else {
			url = user.getServerUrl2();
			secondarySoap = user.getServerUrl1();
		}

		UrlClient urlClient = new UrlClient(conf, logger);
		boolean enforceMode = conf.getEnforceMode() == null || conf.getEnforceMode().equals("S");
		URLCredentials credentials = null;
		if (user.getBasicAuthUsername() != null && !user.getBasicAuthUsername().isEmpty() && user.getBasicAuthPassword() != null && !user.getBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(user.getBasicAuthUsername(), user.getBasicAuthPassword(), null, null);
		}
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(user.getDomain()), false, enforceMode, user.getUsername());
		TempPwdRequest cred = new TempPwdRequest();
		Auth auth = new Auth();
		auth.setDomain(user.getDomain());
		auth.setUser(user.getUsername());
		auth.setUserPWD(user.getPassword());
		auth.setOtpPwd(pwd);

		TempPwdResponse res = null;
		ApplicationAuth appIdentity = null;
		if (user.getApplicationUsername() != null && !"".equals(user.getApplicationUsername()) && user.getApplicationPassword() != null && !"".equals(user.getApplicationPassword())) {
			appIdentity = new ApplicationAuth();
			appIdentity.setApplicationuser(user.getApplicationUsername());
			appIdentity.setApplicationpassword(user.getApplicationPassword());
			auth.setAppidentity(appIdentity);
		}

		cred.setIdentity(auth);

		// The secondary endpoint is tried when the primary returns null or throws any Exception.
		// Example: the primary returns null, so only the secondary reply counts.
		boolean callSecondarySoap = false;
		try {
			res = gw.temppwd(url, cred);
			if (res == null)
				callSecondarySoap = true;
		}
		catch (Exception e) {
			logger.error("Errore Primario");
			logger.error(e.getMessage(), e);
			callSecondarySoap = true;
		}

		if (callSecondarySoap) {
			try {
				res = gw.temppwd(secondarySoap, cred);
			}
			catch (Exception e) {
				logger.error("Errore Secondario");
				logger.error(e.getMessage(), e);
			}
		}

		// A non-OK reply returns its status text, so callers must tell a temporary password from a
		// status string themselves.
		if (res!=null) {
			if (res.getStatus().equals("OK"))
				ret = res.getTmppwd();
			else
				ret = res.getStatus();
		}

		return ret;
	}
	/**
	 * Converts the configuration with toUserData and delegates, taking the NetworkConfig from the
	 * same ConfigParameter.
	 */
	@Deprecated
	public static String sendCred(ConfigParameter param, String type) {
		return sendCred(toUserData(param), param.getNetConf(), type);
	}
	/**
	 * Asks the gateway to send a credential of the given type, with the user password and optional
	 * delegated and application identities. Returns the gateway's string reply from whichever
	 * endpoint answered, or "KO" on rejected input or when neither endpoint replied.
	 */
	public static String sendCred(UserData user, NetworkConfig conf, String type) {
		String ret = "KO";
		if (user==null || user.getUsername()==null || user.getUsername().isEmpty() || type == null || type.isEmpty())
			return ret;
		String url;
		String secondarySoap;
		if (System.currentTimeMillis()%2==0) {
			url = user.getServerUrl1();
			secondarySoap = user.getServerUrl2();
		} else {
			url = user.getServerUrl2();
			secondarySoap = user.getServerUrl1();
		}

		UrlClient urlClient = new UrlClient(conf, logger);
		boolean enforceMode = conf.getEnforceMode() == null || conf.getEnforceMode().equals("S");
		URLCredentials credentials = null;
		if (user.getBasicAuthUsername() != null && !user.getBasicAuthUsername().isEmpty() && user.getBasicAuthPassword() != null && !user.getBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(user.getBasicAuthUsername(), user.getBasicAuthPassword(), null, null);
		}
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(user.getDomain()), false, enforceMode, user.getUsername());
		SendCredential cred = new SendCredential();
		Auth auth = new Auth();
		auth.setDomain(user.getDomain());
		auth.setUser(user.getUsername());
		auth.setUserPWD(user.getPassword());
		
		if (user.getDelegatedUsername()!=null && !user.getDelegatedUsername().isEmpty()){
			auth.setDelegated_user(user.getDelegatedUsername());
			auth.setDelegated_password(user.getDelegatedPassword());
			auth.setDelegated_domain(user.getDelegatedDomain());
		}

		String res = null;
		ApplicationAuth appIdentity = null;
		if (user.getApplicationUsername() != null && !user.getApplicationUsername().isEmpty() && user.getApplicationPassword() != null && !user.getApplicationPassword().isEmpty()) {
			appIdentity = new ApplicationAuth();
			appIdentity.setApplicationuser(user.getApplicationUsername());
			appIdentity.setApplicationpassword(user.getApplicationPassword());
			auth.setAppidentity(appIdentity);
		}

		cred.setIdentity(auth);
		// type is passed through unchanged as typeAuth; the only check made on it is that it is
		// non-empty.
		cred.setTypeAuth(type);

		// The fallback rule matches retrieveTempPin: a null reply or an exception from the primary
		// triggers a single secondary call.
		boolean callSecondarySoap = false;
		try {
			res = gw.send_credential(url, cred);
			if (res == null)
				callSecondarySoap = true;
		}
		catch (Exception e) {
			logger.error("Errore Primario");
			logger.error(e.getMessage(), e);
			callSecondarySoap = true;
		}

		if (callSecondarySoap) {
			try {
				res = gw.send_credential(secondarySoap, cred);
			}
			catch (Exception e) {
				logger.error("Errore Secondario");
				logger.error(e.getMessage(), e);
			}
		}
		if (res!=null)
			ret = res;

		return ret;
	}
	/**
	 * Converts the configuration with toUserData and delegates, taking the NetworkConfig from the
	 * same ConfigParameter.
	 */
	@Deprecated
	public static String verifyPin(ConfigParameter param, String pwd) {
		
		return verifyPin(toUserData(param), param.getNetConf(), pwd);
	}
	/**
	 * Verifies an OTP with the user password, pwd as OTP and typeAuth "OTP". Returns the gateway's
	 * string from whichever endpoint answered, or "KO" on rejected input or when neither endpoint
	 * replied.
	 */
	public static String verifyPin(UserData user, NetworkConfig conf, String pwd) {
		String ret = "KO";
		if (user==null || user.getUsername()==null|| user.getUsername().isEmpty() || pwd == null || pwd.equals(""))
			return ret;
		String url;
		String secondarySoap;
		if (System.currentTimeMillis()%2==0) {
			url = user.getServerUrl1();
			secondarySoap = user.getServerUrl2();
		} else {
			url = user.getServerUrl2();
			secondarySoap = user.getServerUrl1();
		}

		UrlClient urlClient = new UrlClient(conf, logger);
		boolean enforceMode = conf.getEnforceMode() == null || conf.getEnforceMode().equals("S");
		URLCredentials credentials=null;
		if (user.getBasicAuthUsername() != null && !user.getBasicAuthUsername().isEmpty() && user.getBasicAuthPassword() != null && !user.getBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(user.getBasicAuthUsername(), user.getBasicAuthPassword(), null, null);
		}
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(user.getDomain()), false, enforceMode, user.getUsername());

		StrongCredential cred = new StrongCredential();
		Auth auth = new Auth();
		auth.setDomain(user.getDomain());
		auth.setUser(user.getUsername());
		auth.setUserPWD(user.getPassword());
		auth.setOtpPwd(pwd);
		
		if (user.getDelegatedUsername()!=null && !user.getDelegatedUsername().isEmpty()){
			auth.setDelegated_user(user.getDelegatedUsername());
			auth.setDelegated_password(user.getDelegatedPassword());
			auth.setDelegated_domain(user.getDelegatedDomain());
		}
		
		String res = null;
		ApplicationAuth appIdentity = null;
		if (user.getApplicationUsername() != null && !"".equals(user.getApplicationUsername()) && user.getApplicationPassword() != null && !"".equals(user.getApplicationPassword())) {
			appIdentity = new ApplicationAuth();
			appIdentity.setApplicationuser(user.getApplicationUsername());
			appIdentity.setApplicationpassword(user.getApplicationPassword());
			auth.setAppidentity(appIdentity);
		}

		cred.setIdentity(auth);
		cred.setTypeAuth("OTP");

		// The secondary is called once if the primary returned null or threw; its own failure only
		// logs, leaving "KO".
		boolean callSecondarySoap = false;
		try {
			res = gw.verify_otp(url, cred);
			if (res == null)
				callSecondarySoap = true;
		}
		catch (Exception e) {
			logger.error("Errore Primario");
			logger.error(e.getMessage(), e);
			callSecondarySoap = true;
		}

		if (callSecondarySoap) {
			try {
				res = gw.verify_otp(secondarySoap, cred);
			}
			catch (Exception e) {
				logger.error("Errore Secondario");
				logger.error(e.getMessage(), e);
			}
		}
		if (res!=null)
			ret = res;

		return ret;
	}
	/**
	 * Opens a CNS session by sending blob with typeAuth "CNS2" under the configured AS account,
	 * whose password is not set on the Auth. userName and domain are not sent: they are only
	 * copied into a successful result. The error code is 0 on "OK", 1 to 4 for the four recognised
	 * KO statuses, and -4 otherwise.
	 */
	public static CNSSession openCNSSession(ConfigParameter param, String userName, String domain, byte[] blob) {
		// A fresh result starts at -4. It is returned as is for a null or empty blob, when no
		// reply arrives, or when the status is not recognised.
		CNSSession ret = new CNSSession();
		ret.setError_code(-4);
		if (blob==null || blob.length<=0)
			return ret;
		String url;
		String secondarySoap;
		if (System.currentTimeMillis()%2==0) {
			url = param.getServerAS();
			secondarySoap = param.getServerAS2();
		} else {
			url = param.getServerAS2();
			secondarySoap = param.getServerAS();
		}

		UrlClient urlClient = new UrlClient(param.getNetConf(), logger);
		boolean enforceMode = param.getEnforceMode() == null || param.getEnforceMode().equals("S");
		URLCredentials credentials = null;
		if (param.getRemoteSignatureBasicAuthUser() != null && !param.getRemoteSignatureBasicAuthUser().isEmpty() && param.getRemoteSignatureBasicAuthPassword() != null && !param.getRemoteSignatureBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(param.getRemoteSignatureBasicAuthUser(), param.getRemoteSignatureBasicAuthPassword(), null, null);
		}
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(param.getUserDomainAS()), false, enforceMode, param.getUserNameAS());
		TempPwdRequestEx cred = new TempPwdRequestEx();
		Auth auth = new Auth();
		auth.setDomain(param.getUserDomainAS());
		// Only user and domain are set on the Auth, plus the optional application identity: the
		// blob carries the credential.
		auth.setUser(param.getUserNameAS());

		TempPwdResponseEx res = null;
		ApplicationAuth appIdentity = null;
		if (param.getApplicationUsername() != null && !"".equals(param.getApplicationUsername()) && param.getApplicationPassword() != null && !"".equals(param.getApplicationPassword())) {
			appIdentity = new ApplicationAuth();
			appIdentity.setApplicationuser(param.getApplicationUsername());
			appIdentity.setApplicationpassword(param.getApplicationPassword());
			auth.setAppidentity(appIdentity);
		}

		cred.setIdentity(auth);
		cred.setTypeAuth("CNS2");
		cred.setBlobvalue(blob);
		boolean callSecondarySoap = false;
		try {
			res = gw.temppwd_ext(url, cred);
			if (res == null)
				callSecondarySoap = true;
		}
		catch (Exception e) {
			logger.error("Errore Primario");
			logger.error(e.getMessage(), e);
			callSecondarySoap = true;
		}

		if (callSecondarySoap) {
			try {
				res = gw.temppwd_ext(secondarySoap, cred);
			}
			catch (Exception e) {
				logger.error("Errore Secondario");
				logger.error(e.getMessage(), e);
			}
		}

		// Success replaces the result with a new object. tmp_password takes the reply's
		// cns_session and tmp_otp takes its tmppwd.
		if (res!=null && res.getStatus().equals("OK")) {
			ret = new CNSSession();
			ret.setTmp_password(res.getCns_session());
			ret.setTmp_otp(res.getTmppwd());
			ret.setUser_name(userName);
			ret.setDomain(domain);
			ret.setError_code(0);
		}
		else if (res!=null) {
			// "KO-000n" maps to error code n for n from 1 to 4. Example: "KO-0003" gives 3, while
			// "KO-0010" leaves -4.
			if (res.getStatus().equals("KO-0001"))
				ret.setError_code(1);
			else if (res.getStatus().equals("KO-0002"))
				ret.setError_code(2);
			else if (res.getStatus().equals("KO-0003"))
				ret.setError_code(3);
			else if (res.getStatus().equals("KO-0004"))
				ret.setError_code(4);
		}

		return ret;
	}

	/**
	 * Same flow as the blob overload, but sends certB64 with typeAuth "CNS". On success the result
	 * takes the user name and domain from the configured AS account.
	 */
	public static CNSSession openCNSSession(ConfigParameter param, String certB64) {
		CNSSession ret = new CNSSession();
		// certB64 is not checked before use, so only failed or unrecognised replies return this -4
		// result.
		ret.setError_code(-4);
		String url;
		String secondarySoap;
		if (System.currentTimeMillis()%2==0) {
			url = param.getServerAS();
			secondarySoap = param.getServerAS2();
		} else {
			url = param.getServerAS2();
			secondarySoap = param.getServerAS();
		}

		UrlClient urlClient = new UrlClient(param.getNetConf(), logger);
		boolean enforceMode = param.getEnforceMode() == null || param.getEnforceMode().equals("S");
		URLCredentials credentials = null;
		if (param.getRemoteSignatureBasicAuthUser() != null && !param.getRemoteSignatureBasicAuthUser().isEmpty() && param.getRemoteSignatureBasicAuthPassword() != null && !param.getRemoteSignatureBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(param.getRemoteSignatureBasicAuthUser(), param.getRemoteSignatureBasicAuthPassword(), null, null);
		}
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(param.getUserDomainAS()), false, enforceMode, param.getUserNameAS());
		TempPwdRequestEx cred = new TempPwdRequestEx();
		Auth auth = new Auth();
		auth.setDomain(param.getUserDomainAS());
		auth.setUser(param.getUserNameAS());

		TempPwdResponseEx res = null;
		ApplicationAuth appIdentity = null;
		if (param.getApplicationUsername() != null && !"".equals(param.getApplicationUsername()) && param.getApplicationPassword() != null && !"".equals(param.getApplicationPassword())) {
			appIdentity = new ApplicationAuth();
			appIdentity.setApplicationuser(param.getApplicationUsername());
			appIdentity.setApplicationpassword(param.getApplicationPassword());
			auth.setAppidentity(appIdentity);
		}

		cred.setIdentity(auth);
		cred.setTypeAuth("CNS");
		// String.getBytes() without a charset uses the platform default charset to encode certB64.
		cred.setBlobvalue(certB64.getBytes());
		boolean callSecondarySoap = false;
		try {
			res = gw.temppwd_ext(url, cred);
			if (res == null)
				callSecondarySoap = true;
		}
		catch (Exception e) {
			logger.error("Errore Primario");
			logger.error(e.getMessage(), e);
			callSecondarySoap = true;
		}

		if (callSecondarySoap) {
			try {
				res = gw.temppwd_ext(secondarySoap, cred);
			}
			catch (Exception e) {
				logger.error("Errore Secondario");
				logger.error(e.getMessage(), e);
			}
		}

		if (res!=null && res.getStatus().equals("OK")) {
			ret = new CNSSession();
			ret.setTmp_password(res.getCns_session());
			ret.setTmp_otp(res.getTmppwd());
			ret.setUser_name(param.getUserNameAS());
			ret.setDomain(param.getUserDomainAS());
			ret.setError_code(0);
		}
		else if (res!=null) {
			if (res.getStatus().equals("KO-0001"))
				ret.setError_code(1);
			else if (res.getStatus().equals("KO-0002"))
				ret.setError_code(2);
			else if (res.getStatus().equals("KO-0003"))
				ret.setError_code(3);
			else if (res.getStatus().equals("KO-0004"))
				ret.setError_code(4);
		}

		return ret;
	}

	/**
	 * Lists certificates for a request built by the caller. A fixed URL from getAsMustUrl disables
	 * the random choice and the fallback. On an "OK" status it returns a CertListResponseInfo
	 * copied from the reply, plus the URL that answered; otherwise it returns null.
	 */
	public static CertListResponseInfo certList(ConfigParameter param, CertsListRequest auth) {
		CertListResponseInfo ret = null;
		String goodServiceUrl = null;
		if (param==null || param.getUserNameAS()==null || param.getUserNameAS().equals(""))
			return ret;

		String url = "";
		String secondarySoap = "";
		
		// dbleCall is true only when the random choice was made. With a fixed URL, secondarySoap
		// stays "" and is never called.
		boolean dbleCall = false;
		
		if (param.getAsMustUrl()!=null){
			url = param.getAsMustUrl();
		}
		else if (System.currentTimeMillis()%2==0) {
			url = param.getServerAS();
			secondarySoap = param.getServerAS2();
			dbleCall = true;
		} else {
			url = param.getServerAS2();
			secondarySoap = param.getServerAS();
			dbleCall = true;
		}

		UrlClient urlClient = new UrlClient(param.getNetConf(), logger);
		boolean enforceMode = param.getEnforceMode() == null || param.getEnforceMode().equals("S");
		URLCredentials credentials = null;
		if (param.getRemoteSignatureBasicAuthUser() != null && !param.getRemoteSignatureBasicAuthUser().isEmpty() && param.getRemoteSignatureBasicAuthPassword() != null && !param.getRemoteSignatureBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(param.getRemoteSignatureBasicAuthUser(), param.getRemoteSignatureBasicAuthPassword(), null, null);
		}
		// The client is keyed on the request's identity user, so auth.getIdentity() must be
		// non-null here.
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(param.getUserDomainAS()), false, enforceMode, auth.getIdentity().getUser());

		CertListResponse res = null;
		ApplicationAuth appIdentity = null;
		if (param.getApplicationUsername() != null && !"".equals(param.getApplicationUsername()) && param.getApplicationPassword() != null && !"".equals(param.getApplicationPassword())) {
			appIdentity = new ApplicationAuth();
			// The application identity is written into the caller's own request object, which
			// keeps it after this method returns.
			Auth identity = auth.getIdentity();
			appIdentity.setApplicationuser(param.getApplicationUsername());
			appIdentity.setApplicationpassword(param.getApplicationPassword());
			identity.setAppidentity(appIdentity);
			auth.setIdentity(identity);
		}
		boolean callSecondarySoap = false;
		try {
			res = gw.certlistop(url, auth);
			// goodServiceUrl is set as soon as the call returns, even with a null reply, and is
			// overwritten if the secondary is then called.
			goodServiceUrl = url;
			if (res == null && dbleCall)
				callSecondarySoap = true;
		}
		catch (Exception e) {
			logger.error("Errore Primario");
			logger.error(e.getMessage(), e);
			if (dbleCall){
				callSecondarySoap = true;
			}
		}

		if (callSecondarySoap) {
			try {
				res = gw.certlistop(secondarySoap, auth);
				goodServiceUrl = secondarySoap;
			}
			catch (Exception e) {
				logger.error("Errore Secondario");
				logger.error(e.getMessage(), e);
			}
		}

		// A reply whose status is not "OK" gives null, the same result as no reply at all.
		if (res!=null) {
			if (res.getStatus().equals("OK")){
				ret = new CertListResponseInfo();
				ret.setCertlist(res.getCertlist());
				ret.setDescription(res.getDescription());
				ret.setKey(res.getKey());
				ret.setReturn_code(res.getReturn_code());
				ret.setStatus(res.getStatus());
				ret.setServiceurl(goodServiceUrl);
			}
		}

		return ret;
	}
	
	/**
	 * Converts the configuration with toUserData and delegates, passing getAsMustUrl as the fixed
	 * URL.
	 */
	@Deprecated
	public static CertListResponseInfo certListAuth(ConfigParameter param, CertsListRequestAuth auth) {
		return certListAuth(toUserData(param), param.getNetConf(), param.getAsMustUrl(), auth);
	}
	/**
	 * Same flow as certList but through certlistopauth, with endpoints from the user data and a
	 * fixed authUrl that disables the fallback. The client is keyed on auth.getUsername().
	 */
	public static CertListResponseInfo certListAuth(UserData user, NetworkConfig conf, String authUrl, CertsListRequestAuth auth) {
		CertListResponseInfo ret = null;
		String goodServiceUrl = null;
		if (user==null || user.getUsername()==null || user.getUsername().equals(""))
			return ret;

		String url = "";
		String secondarySoap = "";
		
		boolean dbleCall = false;
		
		if (authUrl!=null){
			url = authUrl;
		}
		else if (System.currentTimeMillis()%2==0) {
			url = user.getServerUrl1();
			secondarySoap = user.getServerUrl2();
			dbleCall = true;
		} else {
			url = user.getServerUrl2();
			secondarySoap = user.getServerUrl1();
			dbleCall = true;
		}

		UrlClient urlClient = new UrlClient(conf, logger);
		boolean enforceMode = conf.getEnforceMode() == null || conf.getEnforceMode().equals("S");
		URLCredentials credentials = null;
		if (user.getBasicAuthUsername() != null && !user.getBasicAuthUsername().isEmpty() && user.getBasicAuthPassword() != null && !user.getBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(user.getBasicAuthUsername(), user.getBasicAuthPassword(), null, null);
		}
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(user.getDomain()), false, enforceMode, auth.getUsername());

		CertListResponse res = null;
		ApplicationAuth appIdentity = null;
		if (user.getApplicationUsername() != null && !user.getApplicationUsername().isEmpty() && user.getApplicationPassword() != null && !user.getApplicationPassword().isEmpty()) {
			appIdentity = new ApplicationAuth();
			appIdentity.setApplicationuser(user.getApplicationUsername());
			appIdentity.setApplicationpassword(user.getApplicationPassword());
			// The ApplicationAuth itself is set as the request's identity, replacing whatever
			// identity the caller put there.
			auth.setIdentity(appIdentity);
		}
		boolean callSecondarySoap = false;
		try {
			res = gw.certlistopauth(url, auth);
			goodServiceUrl = url;
			if (res == null && dbleCall)
				callSecondarySoap = true;
		}
		catch (Exception e) {
			logger.error("Errore Primario");
			logger.error(e.getMessage(), e);
			if (dbleCall){
				callSecondarySoap = true;
			}
		}

		if (callSecondarySoap) {
			try {
				res = gw.certlistopauth(secondarySoap, auth);
				goodServiceUrl = secondarySoap;
			}
			catch (Exception e) {
				logger.error("Errore Secondario");
				logger.error(e.getMessage(), e);
			}
		}

		// Only an "OK" status yields a result; serviceurl records which endpoint produced it.
		if (res!=null) {
			if (res.getStatus().equals("OK")){
				ret = new CertListResponseInfo();
				ret.setCertlist(res.getCertlist());
				ret.setDescription(res.getDescription());
				ret.setKey(res.getKey());
				ret.setReturn_code(res.getReturn_code());
				ret.setStatus(res.getStatus());
				ret.setServiceurl(goodServiceUrl);
			}
		}

		return ret;
	}
	
	/**
	 * Converts the configuration with toUserData and delegates, passing getAsMustUrl as the fixed
	 * URL.
	 */
	@Deprecated
	public static String[] auth_methods(ConfigParameter param) {
		return auth_methods(toUserData(param), param.getNetConf(), param.getAsMustUrl());
	}
	/**
	 * Asks the gateway which authentication methods apply to the user, sending an Auth built from
	 * the user data. Returns the array from whichever endpoint answered, or null on rejected input
	 * or when neither replied.
	 */
	public static String[] auth_methods(UserData user, NetworkConfig conf, String authUrl) {
		String[] ret = null;
		if (user==null || user.getUsername()==null || user.getUsername().isEmpty())
			return ret;
		Auth auth = new Auth();
		auth.setDomain(user.getDomain());
		auth.setUser(user.getUsername());
		auth.setUserPWD(user.getPassword());
		
		if (user.getDelegatedUsername()!=null && !user.getDelegatedUsername().isEmpty()){
			auth.setDelegated_user(user.getDelegatedUsername());
			auth.setDelegated_password(user.getDelegatedPassword());
			auth.setDelegated_domain(user.getDelegatedDomain());
		}
		
		String url = "";
		String secondarySoap = "";
		boolean dbleCall = false;
		
		// A non-null authUrl is the only endpoint tried; otherwise the two user URLs are ordered
		// by millisecond parity and the second serves as fallback.
		if (authUrl!=null){
			url = authUrl;
		}
		else if (System.currentTimeMillis()%2==0) {
			url = user.getServerUrl1();
			secondarySoap = user.getServerUrl2();
			dbleCall = true;			
		} else {
			url = user.getServerUrl2();
			secondarySoap = user.getServerUrl1();
			dbleCall = true;
		}

		UrlClient urlClient = new UrlClient(conf, logger);
		// A null conf counts as enforce mode on in this expression.
		boolean enforceMode = conf == null || conf.getEnforceMode() == null || conf.getEnforceMode().equals("S");
		URLCredentials credentials = null;
		if (user.getBasicAuthUsername() != null && !user.getBasicAuthUsername().isEmpty() && user.getBasicAuthPassword() != null && !user.getBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(user.getBasicAuthUsername(), user.getBasicAuthPassword(), null, null);
		}
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(user.getDomain()), false, enforceMode, user.getUsername());

		String[] res = null;
		ApplicationAuth appIdentity = null;
		if (user.getApplicationUsername() != null && !"".equals(user.getApplicationUsername()) && user.getApplicationPassword() != null && !"".equals(user.getApplicationPassword())) {
			appIdentity = new ApplicationAuth();
			appIdentity.setApplicationuser(user.getApplicationUsername());
			appIdentity.setApplicationpassword(user.getApplicationPassword());
			auth.setAppidentity(appIdentity);
		}
		boolean callSecondarySoap = false;
		try {
			res = gw.auth_methods(url, auth);
			// A null array from the primary triggers the fallback only when dbleCall is set.
			if (res == null && dbleCall)
				callSecondarySoap = true;
		}
		catch (Exception e) {
			logger.error("Errore Primario");
			logger.error(e.getMessage(), e);
			if (dbleCall){
				callSecondarySoap = true;
			}
		}

		if (callSecondarySoap) {
			try {
				res = gw.auth_methods(secondarySoap, auth);
			}
			catch (Exception e) {
				logger.error("Errore Secondario");
				logger.error(e.getMessage(), e);
			}
		}
		if (res!=null)
			ret = res;

		return ret;

	}
	/**
	 * Converts the configuration with toUserData and delegates, passing getAsMustUrl as the fixed
	 * URL.
	 */
	@Deprecated
	public static RetriveCredentialReturn retrieve_credential(ConfigParameter param, RetriveCredential auth) {
		return retrieve_credential(toUserData(param), param.getNetConf(), param.getAsMustUrl(), auth);
	}
	/**
	 * Retrieves a credential with a request built by the caller. A fixed authUrl disables the
	 * fallback. Returns the gateway's reply object, or null on rejected input or when no reply
	 * arrived.
	 */
	public static RetriveCredentialReturn retrieve_credential(UserData user, NetworkConfig conf, String authUrl, RetriveCredential auth) {
		RetriveCredentialReturn ret = null;		
		if (user==null || user.getUsername()==null || user.getUsername().isEmpty())
			return ret;
		String url = "";
		String secondarySoap = "";
		
		boolean dbleCall = false;
		if (authUrl!=null){
			url = authUrl;
		}
		else if (System.currentTimeMillis()%2==0) {
			url = user.getServerUrl1();
			secondarySoap = user.getServerUrl2();
			dbleCall = true;
		} else {
			url = user.getServerUrl2();
			secondarySoap = user.getServerUrl1();
			dbleCall = true;
		}

		UrlClient urlClient = new UrlClient(conf, logger);
		boolean enforceMode = conf.getEnforceMode() == null || conf.getEnforceMode().equals("S");
		URLCredentials credentials = null;
		if (user.getBasicAuthUsername() != null && !user.getBasicAuthUsername().isEmpty() && user.getBasicAuthPassword() != null && !user.getBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(user.getBasicAuthUsername(), user.getBasicAuthPassword(), null, null);
		}
		// The client is keyed on the request's identity user, so auth.getIdentity() must be
		// non-null.
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(user.getDomain()), false, enforceMode, auth.getIdentity().getUser());

		RetriveCredentialReturn res = null;
		ApplicationAuth appIdentity = null;
		if (user.getApplicationUsername() != null && !user.getApplicationUsername().isEmpty() && user.getApplicationPassword() != null && !user.getApplicationPassword().isEmpty()) {
			// The application identity is stored in the caller's request identity and remains
			// there after the call.
			Auth identity = auth.getIdentity();
			appIdentity = new ApplicationAuth();
			appIdentity.setApplicationuser(user.getApplicationUsername());
			appIdentity.setApplicationpassword(user.getApplicationPassword());
			identity.setAppidentity(appIdentity);
			auth.setIdentity(identity);
		}

		boolean callSecondarySoap = false;
		try {
			res = gw.retrieve_credential(url, auth);
			if (res == null && dbleCall)
				callSecondarySoap = true;
		}
		catch (Exception e) {
			logger.error("Errore Primario");
			logger.error(e.getMessage(), e);
			if (dbleCall){
				callSecondarySoap = true;
			}
		}

		if (callSecondarySoap) {
			try {
				res = gw.retrieve_credential(secondarySoap, auth);
			}
			catch (Exception e) {
				logger.error("Errore Secondario");
				logger.error(e.getMessage(), e);
			}
		}
		if (res!=null)
			ret = res;

		return ret;
	}
	
	/**
	 * Converts the configuration with toUserData and delegates, passing getAsMustUrl as the fixed
	 * URL.
	 */
	public static GWReturn test_otp(ConfigParameter param, TestCredential auth) {
		return test_otp(toUserData(param), param.getNetConf(), param.getAsMustUrl(), auth);
	}
	/**
	 * Tests an OTP with a request built by the caller and always returns a non-null GWReturn. An
	 * empty one comes back on rejected input, one with status "KO" and "Errore server" when a call
	 * threw and no reply followed, and the reply itself otherwise. Example: the primary throws and
	 * the secondary replies, so the reply is returned and the KO marker is dropped.
	 */
	public static GWReturn test_otp(UserData user, NetworkConfig conf, String authUrl, TestCredential auth) {
		GWReturn ret = new GWReturn();
		if (user==null || user.getUsername()==null || user.getUsername().isEmpty())
			return ret;
		String url = "";
		String secondarySoap = "";
		boolean dbleCall = false;
		if (authUrl!=null){
			url = authUrl;
		}
		else if (System.currentTimeMillis()%2==0) {
			url = user.getServerUrl1();
			secondarySoap = user.getServerUrl2();
			dbleCall = true;
		} else {
			url = user.getServerUrl2();
			secondarySoap = user.getServerUrl1();
			dbleCall = true;
		}

		UrlClient urlClient = new UrlClient(conf, logger);
		boolean enforceMode = conf.getEnforceMode() == null || conf.getEnforceMode().equals("S");
		URLCredentials credentials = null;
		if (user.getBasicAuthUsername() != null && !user.getBasicAuthUsername().isEmpty() && user.getBasicAuthPassword() != null && !user.getBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(user.getBasicAuthUsername(), user.getBasicAuthPassword(), null, null);
		}
		// No user name is passed to getInstance for this request.
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(user.getDomain()), false, enforceMode, null);

		GWReturn res = null;
		ApplicationAuth appIdentity = null;
		if (user.getApplicationUsername() != null && !user.getApplicationUsername().isEmpty() && user.getApplicationPassword() != null && !user.getApplicationPassword().isEmpty()) {
			// A new application identity replaces the caller's one.
			appIdentity = new ApplicationAuth();
			appIdentity.setApplicationuser(user.getApplicationUsername());
			appIdentity.setApplicationpassword(user.getApplicationPassword());
			auth.setAppidentity(appIdentity);
		}
		boolean callSecondarySoap = false;
		try {
			res = gw.test_otp(url, auth);
			if (res == null && dbleCall)
				callSecondarySoap = true;
		}
		catch (Exception e) {
			// These markers on ret survive only if res ends null; any later reply replaces ret
			// entirely.
			ret.setStatus("KO");
			ret.setDescription("Errore server");
			logger.error("Errore Primario");
			logger.error(e.getMessage(), e);
			if (dbleCall){
				callSecondarySoap = true;
			}
		}

		if (callSecondarySoap) {
			try {
				res = gw.test_otp(secondarySoap, auth);
			}
			catch (Exception e) {
				ret.setStatus("KO");
				ret.setDescription("Errore server");
				logger.error("Errore Secondario");
				logger.error(e.getMessage(), e);
			}
		}
		// A null reply with no exception, such as a fixed URL that returned null, leaves the empty
		// GWReturn from the start.
		if (res!=null)
			ret = res;

		return ret;
	}
	
	/**
	 * Converts the configuration with toUserData and delegates, passing getAsMustUrl as the fixed
	 * URL.
	 */
	@Deprecated
	public static CredentialListReturn credentials_query(ConfigParameter param, CredentialListQuery auth) {
		return credentials_query(toUserData(param), param.getNetConf(), param.getAsMustUrl(), auth);
	}
	/**
	 * Queries the user's credential list with a request built by the caller, following the same
	 * pattern as test_otp. The result is never null: an empty object, a "KO" marker object, or the
	 * gateway reply.
	 */
	public static CredentialListReturn credentials_query(UserData user, NetworkConfig conf, String authUrl, CredentialListQuery auth) {
		CredentialListReturn ret = new CredentialListReturn();
		// Only a null user is rejected; an empty user name still goes to the gateway.
		if (user==null )
			return ret;
		String url = "";
		String secondarySoap = "";
		
		boolean dbleCall = false;
		if (authUrl!=null){
			url = authUrl;			
		}
		else if (System.currentTimeMillis()%2==0) {
			url = user.getServerUrl1();
			secondarySoap = user.getServerUrl2();
			dbleCall = true;
		} else {
			url = user.getServerUrl2();
			secondarySoap = user.getServerUrl1();
			dbleCall = true;
		}

		UrlClient urlClient = new UrlClient(conf, logger);
		boolean enforceMode = conf.getEnforceMode() == null || conf.getEnforceMode().equals("S");
		URLCredentials credentials = null;
		if (user.getBasicAuthUsername() != null && !user.getBasicAuthUsername().isEmpty() && user.getBasicAuthPassword() != null && !user.getBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(user.getBasicAuthUsername(), user.getBasicAuthPassword(), null, null);
		}
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(user.getDomain()), false, enforceMode, null);

		CredentialListReturn res = null;
		ApplicationAuth appIdentity = null;
		if (user.getApplicationUsername() != null && !user.getApplicationUsername().isEmpty() && user.getApplicationPassword() != null && !user.getApplicationPassword().isEmpty()) {
			// A new application identity replaces the caller's one.
			appIdentity = new ApplicationAuth();
			appIdentity.setApplicationuser(user.getApplicationUsername());
			appIdentity.setApplicationpassword(user.getApplicationPassword());
			auth.setAppidentity(appIdentity);
		}
		boolean callSecondarySoap = false;
		try {
			res = gw.credentials_query(url, auth);
			if (res == null && dbleCall)
				callSecondarySoap = true;
		}
		catch (Exception e) {
			// Set before the fallback, and discarded if the secondary then replies.
			ret.setStatus("KO");
			ret.setDescription("Errore server");
			logger.error("Errore Primario");
			logger.error(e.getMessage(), e);
			if (dbleCall){
				callSecondarySoap = true;
			}
		}

		if (callSecondarySoap) {
			try {
				res = gw.credentials_query(secondarySoap, auth);
			}
			catch (Exception e) {
				ret.setStatus("KO");
				ret.setDescription("Errore server");
				logger.error("Errore Secondario");
				logger.error(e.getMessage(), e);
			}
		}
		if (res!=null)
			ret = res;

		return ret;
	}

	/**
	 * Converts the configuration with toUserData and delegates, taking the NetworkConfig from the
	 * same ConfigParameter.
	 */
	public static void changePassword(ConfigParameter param, String newPin, String secretOtp) throws ACPException {
		changePassword(toUserData(param), param.getNetConf(), newPin, secretOtp);
	}
	/**
	 * Changes the user's password to newPin, proven by an OTP: the user password and secretOtp go
	 * inside a StrongCredential wrapped in a ChangePassword request. Return codes are mapped like
	 * userStatus, plus "0023" and "0024". A normal return means "0000".
	 */
	public static void changePassword(UserData user, NetworkConfig conf, String newPin, String secretOtp) throws ACPException {
		String returnCode = null;
		// Rejected input throws the same Connection Error "FFFF" as a network failure, so callers
		// cannot tell the two apart by the exception.
		if (user==null || user.getUsername()==null || user.getUsername().equals("") || newPin == null || "".equals(newPin) || secretOtp == null || "".equals(secretOtp))
			throw new ACPException("Connection Error", "FFFF");
		String url;
		String secondarySoap;
		if (System.currentTimeMillis()%2==0) {
			url = user.getServerUrl1();
			secondarySoap = user.getServerUrl2();
		} else {
			url = user.getServerUrl2();
			secondarySoap = user.getServerUrl1();
		}

		UrlClient urlClient = new UrlClient(conf, logger);
		boolean enforceMode = conf.getEnforceMode() == null || conf.getEnforceMode().equals("S");
		URLCredentials credentials = null;
		if (user.getBasicAuthUsername() != null && !user.getBasicAuthUsername().isEmpty() && user.getBasicAuthPassword() != null && !user.getBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(user.getBasicAuthUsername(), user.getBasicAuthPassword(), null, null);
		}
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(user.getDomain()), false, enforceMode, user.getUsername());
		ChangePassword cred = new ChangePassword();
		StrongCredential strongCred = new StrongCredential();
		Auth auth = new Auth();
		auth.setDomain(user.getDomain());
		auth.setUser(user.getUsername());
		auth.setUserPWD(user.getPassword());
		if (user.getDelegatedUsername()!=null && !user.getDelegatedUsername().isEmpty()){
			auth.setDelegated_user(user.getDelegatedUsername());
			auth.setDelegated_password(user.getDelegatedPassword());
			auth.setDelegated_domain(user.getDelegatedDomain());
		}

		GWReturn reply = null;
		ApplicationAuth appIdentity = null;
		if (user.getApplicationUsername() != null && !user.getApplicationUsername().isEmpty() && user.getApplicationPassword() != null && !user.getApplicationPassword().isEmpty()) {
			appIdentity = new ApplicationAuth();
			appIdentity.setApplicationuser(user.getApplicationUsername());
			appIdentity.setApplicationpassword(user.getApplicationPassword());
			auth.setAppidentity(appIdentity);
		}
		// The identity and the OTP travel inside the strong credential, and the new password sits
		// beside it on the outer request.
		strongCred.setIdentity(auth);
		strongCred.setTypeAuth("OTP");
		strongCred.setValue(secretOtp);
		cred.setCredential(strongCred);
		cred.setNewpassword(newPin);
		// Only IOException, including a malformed url, leads to the secondary call; other
		// exceptions propagate.
		try {
			URL aURL = new URL(url);
			logger.info("URL {}", aURL.getHost());
			logger.info("Enforce Mode {}", enforceMode);
			logger.info("Enforce Mode value {}", conf.getEnforceMode());
			reply = gw.changePassword(url, cred);
		}
		catch (IOException e) {
			logger.error("Errore Primario");
			logger.error(e.getMessage(), e);
			try {
				reply = gw.changePassword(secondarySoap, cred);
			}
			catch (IOException eSec) {
				logger.error("Errore Secondario");
				logger.error(eSec.getMessage(), eSec);
			}
		}

		if (reply != null) {
			returnCode = reply.getReturn_code();
		}

		// Same mapping scheme as userStatus: each known code is rethrown with its own message, any
		// other non-"0000" code becomes "FFFF", and a missing code becomes Connection Error.
		if (returnCode != null) {
			if (!returnCode.equals("0000")) {
				if (returnCode.equals("0002")) {
					throw new ACPException("Invalid Credentials", "0002");
				}
				if (returnCode.equals("0025")) {
					throw new ACPException("User Temporary Suspended", "0025");
				}
				if (returnCode.equals("0003")) {
					throw new ACPException("Invalid OTP", "0003");
				}
				if (returnCode.equals("0005")) {
					throw new ACPException("Invalid Delegating Credentials", "0005");
				}
				if (returnCode.equals("0006")) {
					throw new ACPException("User Cert Change", "0006");
				}
				if (returnCode.equals("0007")) {
					throw new ACPException("User Lock", "0007");
				}
				if (returnCode.equals("0008")) {
					throw new ACPException("Delegating User Lock", "0008");
				}
				if (returnCode.equals("0009")) {
					throw new ACPException("Invalid User Status", "0009");
				}
				if (returnCode.equals("0011")) {
					throw new ACPException("User Cert Not Valid", "0011");
				}
				if (returnCode.equals("0021")) {
					throw new ACPException("Password Expired", "0021");
				}
				if (returnCode.equals("0023")) {
					throw new ACPException("Password Mismatch", "0023");
				}
				if (returnCode.equals("0024")) {
					throw new ACPException("Invalid Password Length", "0024");
				}
				throw new ACPException("UNKNOW ERROR", "FFFF");
			}
		} else {
			throw new ACPException("Connection Error", "FFFF");
		}
	}

	/**
	 * Asks the gateway for the user's credential key. Returns it on "0000", throws ACPException
	 * with the matching code for known failures, UNKNOW ERROR "FFFF" for others, and Connection
	 * Error "FFFF" when no coded reply arrives. There is no input check, so user and conf must be
	 * non-null.
	 */
	public static String userAuthenticationInfo(UserData user, NetworkConfig conf, String authUrl) throws ACPException {
		UrlClient urlClient = new UrlClient(conf, logger);

		URLCredentials credentials = null;
		if (user.getBasicAuthUsername() != null && !user.getBasicAuthUsername().isEmpty() && user.getBasicAuthPassword() != null && !user.getBasicAuthPassword().isEmpty()) {
			credentials = new URLCredentials(user.getBasicAuthUsername(), user.getBasicAuthPassword(), null, null);
		}

		boolean enforceMode = conf.getEnforceMode() == null || conf.getEnforceMode().equals("S");
		GwClientI gw = GwClient.getInstance(urlClient, logger, credentials, ArubaTrustStore.getTSRS(user.getDomain()), false, enforceMode, user.getUsername());
		UserAuthenticationInfoRequest request = new UserAuthenticationInfoRequest();
		request.setUsername(user.getUsername());
		request.setDomain(user.getDomain());

		// The application identity is always attached here, even when its user or password is null
		// or empty, unlike the other methods, which require both.
		ApplicationAuth appIdentity = new ApplicationAuth();
		appIdentity.setApplicationuser(user.getApplicationUsername());
		appIdentity.setApplicationpassword(user.getApplicationPassword());
		request.setAppidentity(appIdentity);

		String url = "";
		String secondarySoap = "";
		// With a non-null authUrl, secondarySoap stays "", and that empty string is what the
		// fallback call receives after an IOException.
		if (authUrl!=null)
			url = authUrl;
		else if (System.currentTimeMillis()%2==0) {
			url = user.getServerUrl1();
			secondarySoap = user.getServerUrl2();
		} else {
			url = user.getServerUrl2();
			secondarySoap = user.getServerUrl1();
		}

		UserAuthenticationInfoResponse res = null;
		try {
			URL aURL = new URL(url);
			logger.info("URL {}", aURL.getHost());
			res = gw.userAuthenticationInfo(url, request);
		}
		catch (IOException e) {
			logger.error("Errore Primario");
			logger.error(e.getMessage(), e);
			try {
				res = gw.userAuthenticationInfo(secondarySoap, request);
			}
			catch (IOException eSec) {
				logger.error("Errore Secondario");
				logger.error(eSec.getMessage(), eSec);
			}
		}

		// The credential key is returned as is on "0000". Any other code ends in an exception, so
		// the method never returns null with a code present.
		if (res != null && res.getReturn_code() != null) {
			if (res.getReturn_code().equals("0000"))
				return res.getCredentialKey();

			if (res.getReturn_code().equals("0015"))
				throw new ACPException("Invalid App Credentials", "0015");

			if (res.getReturn_code().equals("0002"))
				throw new ACPException("Invalid Credentials", "0002");

			if (res.getReturn_code().equals("0009"))
				throw new ACPException("Invalid User Status", "0009");

			if (res.getReturn_code().equals("0007"))
				throw new ACPException("User Locked", "0007");

			if (res.getReturn_code().equals("0026"))
				throw new ACPException("Credential proxy not configured", "0026");

			if (res.getReturn_code().equals("0027"))
				throw new ACPException("Credential proxy not enabled", "0027");

			throw new ACPException("UNKNOW ERROR", "FFFF");
		}

		// Reached when there was no reply or the reply had no return code.
		throw new ACPException("Connection Error", "FFFF");
	}
	/**
	 * Copies the AS fields of a ConfigParameter into a UserData for the deprecated overloads.
	 * ServerAS becomes ServerUrl1 and ServerAS2 becomes ServerUrl2, and the basic-auth,
	 * application and delegated fields map one to one. A null param gives null.
	 */
	private static UserData toUserData(ConfigParameter param) {
		if (param == null)
			return null;

		UserData ret = new UserData();
		ret.setUsername(param.getUserNameAS());
		ret.setPassword(param.getPasswordAS());
		ret.setDomain(param.getUserDomainAS());
		ret.setServerUrl1(param.getServerAS());
		ret.setServerUrl2(param.getServerAS2());
		ret.setBasicAuthUsername(param.getRemoteSignatureBasicAuthUser());
		ret.setBasicAuthPassword(param.getRemoteSignatureBasicAuthPassword());
		ret.setApplicationUsername(param.getApplicationUsername());
		ret.setApplicationPassword(param.getApplicationPassword());
		ret.setDelegatedUsername(param.getAsDelegatedUser());
		ret.setDelegatedPassword(param.getAsDelegatedPassword());
		ret.setDelegatedDomain(param.getAsDelegatedDomain());

		return ret;
	}
}
