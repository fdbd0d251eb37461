/*
 * Implements a signing and decryption token whose keys live behind a remote signing gateway,
 * reached over HTTP through GwClientI. initializeLib checks the identity, picks one of up to two
 * URLs and fetches the user's certificate list. It stores that list with the auth methods and an
 * optionally decrypted key in a static LRU cache that every instance shares. openSession or
 * openSessionWithExtendedAuth must then succeed before doSign, doDecrypt and the
 * verified-signature methods, which take the url, key and certificates from that cache entry. A
 * URL that fails to answer gets a five-minute retry mark in a second shared map, so later lookups
 * try the other URL first; listCerts runs the lookup statically against both URLs.
 */
package it.sellatec.ellips.capi.rs;

import zalmeno.arubacipherservice.DecryptReq;
import zalmeno.arubacipherservice.DecryptRet;
import zalmeno.internal.asb.gw.GwClient;
import zalmeno.internal.asb.gw.GwClientI;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.SessionCredentials;
import it.sellatec.ellips.capi.core.StaticSessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.VerifiedSignatureToken;
import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.provider.RemoteToken;
import it.sellatec.ellips.capi.util.map.LRUMap;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.signservice.ApplicationAuth;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.Certificato;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.CloseSessionRequest;
import it.ralvanex.signservice.CreateSessionReturn;
import it.ralvanex.signservice.SessionSignRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.ralvanex.signservice.TempPwdResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.encoders.Base64;

/**
 * Per-instance state (user, domain, delegation, password, sessionId, the chosen CachedEntry and
 * its cacheKey) is filled by initializeLib and the session methods. The two static maps are shared
 * across every instance in the JVM.
 */
public class RemoteSignatureTokenV2 extends RemoteToken implements VerifiedSignatureToken {

    /**
     * Shared by all instances and keyed by cacheKey(user, domain, url, auth), so two tokens for
     * the same user, URL and password reuse one certificate-list response instead of calling the
     * gateway again; at most 50 entries are kept.
     */
    private static final LRUMap<String, CachedEntry> cache = new LRUMap<String, CachedEntry>(50);
    /**
     * URLs that recently failed to answer, each with an expiry five minutes after marking; while a
     * mark is live the URL is demoted behind the other one.
     */
    private static final LRUMap<String, RetryMark> retryMarks = new LRUMap<String, RetryMark>(50);
    private String delegatedUser;
    private String delegatedDomain;
    private String applicationUser;
    private String applicationPassword;
    /**
     * Set only through setStaticCredential; buildAuth attaches it to requests only while sessionId
     * is null.
     */
    private String otpPwd = null;
    /**
     * Server session id from openSessionWithExtendedAuth; when set, signing without a cached key
     * goes through signop2 with this id.
     */
    private String sessionId = null;
    /**
     * Non-empty password marks the session as open for isSessionOpen; closeSession clears it.
     */
    private String password = null;
    private UrlClient urlClient = null;
    private GwClientI gwClient = null;
    private ApplicationAuth applicationAuth = null;
    /**
     * Entry taken from or put into the shared cache by initializeLib; every later operation reads
     * url, key, usage and certificates from it, and a null value means initializeLib has not
     * completed.
     */
    private CachedEntry cached = null;
    /**
     * Key under which cached was stored; evictCached removes exactly this key, and it is switched
     * when initialization falls back to the second URL.
     */
    private String cacheKey = null;
    /**
     * Memo of key handles built by getPrivateKey, so repeated lookups of an alias return the same
     * object.
     */
    private HashMap<String, PrivateKey> privateKeys = new HashMap<String, PrivateKey>();

    public RemoteSignatureTokenV2() {
        super();
    }

    /**
     * Constructs a object an initializes Aruba RemoteSignatureToken backend.
     *
     * @param props RemoteHsmInitializeParameters.
     * @throws CapiException
     */
    public RemoteSignatureTokenV2(
	RemoteHsmInitializeParameters props) throws CapiException {
	super();
	// Initialization runs in the constructor, so a bad identity or unreachable gateway makes
	// construction itself throw CapiException.
	initializeLib(props);
    }

    @Override
    public void initializeLib(String[] strings) throws CapiException {
	// Only the TokenParameters form is supported; both string-array forms fail with code 1004.
	throw new CapiException("This token doesn't support this initialization mode", 1004);
    }

    @Override
    public void initializeLib(String[] strings, boolean bln) throws CapiException {
	throw new CapiException("This token doesn't support this initialization mode", 1004);
    }

    /**
     * Initialize Aruba RemoteSignatureToken backend.
     *
     * @param params a <code>RemoteHsmInitializeParameters</code>
     * @throws CapiException
     */
    @Override
    public void initializeLib(final TokenParameters params) throws CapiException {
	CertListResponse result = null;
	String[] methods = null;
	String otherUrl = null;
	String decryptedKey = null;
	// Any other parameter type ends in UnsupportedOperationException at the bottom of this method
	// instead of a CapiException.
	if (params instanceof RemoteHsmInitializeParameters) {
	    initProviders(this);
	    RemoteHsmInitializeParameters props = (RemoteHsmInitializeParameters) params;
	    if (props == null) {
		throw new CapiException("Wrong args", 1001);
	    }
	    if (props.getIdentity() == null) {
		throw new CapiException("Wrong args", 1001);
	    }
	    if (props.getIdentity().getUserid() == null) {
		throw new CapiException("Wrong args usr", 1001);
	    }
	    // A null user password is accepted only when a delegating identity with its own password
	    // is present, since that password is then used for auth.
	    if (props.getIdentity().getPassword() == null) {
		if (props.getIdentity().getDelegatedBy() == null) {
		    throw new CapiException("Wrong args psw", 1001);
		}
		if (props.getIdentity().getDelegatedBy().getPassword() == null) {
		    throw new CapiException("Wrong args delegated psw", 1001);
		}
	    }
	    if (props.getUrl1() == null) {
		throw new CapiException("Wrong args", 1001);
	    }
	    String usr = props.getIdentity().getUserid();
	    // The userid must have the form user@domain with both parts non-empty; "a@b" splits into
	    // user "a" and domain "b", while "@b" or "a@" give split 0 or the last index and are
	    // rejected.
	    int split = usr.lastIndexOf("@");
	    if (split <= 0 || split == usr.length() - 1) {
		throw new CapiException("Invalid user domain, @ expected", 2012);
	    }
	    domain = usr.substring(split + 1);
	    String url;
	    user = usr.substring(0, split);
    	    // With two URLs the preferred one depends on the domain's hash parity: hash 4 gives 0
    	    // and picks url1, while an odd hash gives 1 or, when negative, -1, and either picks
    	    // url2.
    	    if (props.getUrl2() != null)
    	    	// Scelta pseudo-casuale in base al hashcode del dominio
    	    	if (domain.hashCode() % 2 == 0) {
		    url = props.getUrl1();
		    otherUrl = props.getUrl2();
    	    	}
    	    	else {
		    url = props.getUrl2();
		    otherUrl = props.getUrl1();    		
    	    	}
	    else
	        url = props.getUrl1();
            RetryMark retryMark;
	    // When the preferred URL still has an unexpired retry mark and an alternative exists, the
	    // two are swapped so the recently failed URL is tried last.
	    if (otherUrl != null && ((retryMark = retryMarks.get(url)) != null) && retryMark.getExpiry().after(new Date())) {
		String tmpUrl = url;
		url = otherUrl;
		otherUrl = tmpUrl;
	    }
	    if (props.getApplicationUser() != null) {
		applicationUser = props.getApplicationUser();
	    }
	    if (props.getApplicationPassword() != null) {
		applicationPassword = props.getApplicationPassword();
	    }
	    Auth auth;
	    // Under delegation the delegating identity's password authenticates, and its user and
	    // domain go into the delegated fields of every Auth built later.
	    if (props.getIdentity().getDelegatedBy() != null) {
		usr = props.getIdentity().getDelegatedBy().getUserid();
		int delegatedSplit = usr.lastIndexOf("@");
		if (delegatedSplit == -1) {
		    throw new CapiException("Invalid delegated user domain, @ expected", 2012);
		}
		delegatedDomain = usr.substring(delegatedSplit + 1);
		delegatedUser = usr.substring(0, delegatedSplit);
		// buildAuth reads delegatedUser, so the delegated fields must be set before this call for
		// the password to land in the delegated slot.
		auth = buildAuth(props.getIdentity().getDelegatedBy().getPassword());
	    } else {
		auth = buildAuth(props.getIdentity().getPassword());
	    }
	    // Basic HTTP credentials are passed only when both user and password are non-empty;
	    // otherwise the gateway client gets null.
	    urlClient = new UrlClient(props.getNetworkConfig(), logger);
	    URLCredentials urlCredentials = null;
	    if (!Util.isNullOrEmpty(props.getBasicAuthUser()) && !Util.isNullOrEmpty(props.getBasicAuthPwd())) {
		urlCredentials = new URLCredentials(props.getBasicAuthUser(), props.getBasicAuthPwd(), null, null);
	    }
	    gwClient = GwClient.getInstance(urlClient, logger, urlCredentials, ArubaTrustStore.getTSRS(domain), false, props.isEnforceMode(), user);
	    // The key ends with a hash of the password, so a cached entry is found only for the same
	    // user, domain, URL, delegation and password.
	    cacheKey = cacheKey(user, domain, url, auth);
	    cached = cache.get(cacheKey);
	    // Fast path without the lock: a hit returns at once, after trying to fill in a missing
	    // decrypted key from the store and republishing the entry.
	    if (cached != null) {
		if (cached.getResponse() == null || cached.key == null) {
		    String key = decryptPassword(cached.response.getKey(), props.getStore(), props.getStorePassword());
		    cached = new CachedEntry(cached.response, cached.methods, cached.url, key, cached.usage);
		    synchronized (cache) {
			cache.put(cacheKey, cached);
		    }
		}
		return;
	    }
	    // Second lookup under the lock, so two threads missing together do not both query the
	    // gateway; the first to enter stores the entry and the second takes it here.
	    synchronized (cache) {
		cached = cache.get(cacheKey);
		if (cached != null) {
		    if (cached.getResponse() != null && cached.key == null) {
			String otp = decryptPassword(cached.getResponse().getKey(), props.getStore(), props.getStorePassword());
			cached = new CachedEntry(cached.response, cached.methods, cached.url, otp, cached.usage);
			cache.put(cacheKey, cached);
		    }
		    return;
		}
		CertsListRequest request = new CertsListRequest();
		request.setIdentity(auth);
		result = null;
		try {
		    // An IOException is logged and leaves result null, which triggers the fallback to the
		    // other URL below.
		    result = gwClient.certlistop(url, request);
		} catch (IOException ex) {
		    logger.warn("Impossibile contattare l'url " + url, ex);
		}
		// Fallback: the cache key is rebuilt for the other URL, the failed URL gets a retry mark
		// unless it already has one, and the other URL becomes the chosen one.
		if (result == null && otherUrl != null) {
		    cacheKey = cacheKey(user, domain, otherUrl, auth);
      		    if (retryMarks.get(url) == null)
			retryMarks.put(url, new RetryMark(url));
		    url = otherUrl;
		    try {
			result = gwClient.certlistop(url, request);
		    } catch (IOException ex) {
			logger.warn("Impossibile contattare l'url " + url, ex);
		    }
		}
		// Both URLs failed, or there was only one, so initialization aborts with the network error
		// code and nothing is cached.
		if (result == null) {
		    throw new CapiException("Network Error", -2147483136);
		}
   		// The URL that answered loses any retry mark, so it is preferred again on the next
   		// selection.
   		retryMarks.remove(url);
		if (result.getReturn_code() == null) {
		    throw new CapiException("Unknown error: " + result.getDescription(), 2012);
		}
		// Every non-"0000" code aborts initialization; the switch maps gateway codes to
		// CapiException codes, and anything unlisted falls to "Unknown error".
		if (result.getReturn_code() != null && !result.getReturn_code().equals("0000")) {
		    String msg;
		    switch (result.getReturn_code()) {
		    case "0002":
			msg = "Invalid user credential: " + user;
			throw new CapiException(msg, 2012);
		    case "0025":
			msg = "User Temporary Suspended";
			throw new CapiException(msg, 2030);
		    case "0005":
			msg = "Invalid delegated credentials: " + delegatedUser;
			throw new CapiException(msg, 2016);
		    case "0007":
			msg = "User is blocked";
			throw new CapiException(msg, 2022);
		    case "0008":
			msg = "Delegated user is blocked";
			throw new CapiException(msg, 2022);
		    case "0009":
			msg = "User is suspended or revoked: " + user;
			throw new CapiException(msg, 2023);
		    case "0010":
			msg = "Delegated user is suspended or revoked: " + delegatedUser;
			throw new CapiException(msg, 2023);
		    case "0011":
			msg = "Expired certificate";
			throw new CapiException(msg, 2024);
		    case "0012":
			msg = "HSM not available";
			throw new CapiException(msg, -2147483136);
		    case "0015":
			msg = "Invalid applicative credentials";
			throw new CapiException(msg, 2025);
		    case "0018":
			msg = "Operational status blocked";
			throw new CapiException(msg, 2019);
		    case "0021":
			msg = "Password Expired";
			// The instance keeps an entry without methods or key for an expired password, but it
			// is not put in the shared cache before the exception.
			cached = new CachedEntry(result, null, url, null, result.getUsage());
			throw new CapiException(msg, 2017);
		    case "FFFF":
		    default:
			msg = "Unknown error";
			throw new CapiException(msg, -2147483136);
		    }
		}
		// Authentication methods are fetched only when usage is not "cipher"; a network failure is
		// only logged and leaves methods null, which getAuthMethods then returns.
		if (Util.isNullOrEmpty(result.getUsage()) || !result.getUsage().equalsIgnoreCase("cipher"))
		    try {
			logger.debug("Selezionato URL :" + url);
			if ((methods = gwClient.auth_methods(url, auth)) != null) {
			    for (String met : methods)
				logger.debug("Method enable :" + met);
			}
		    } catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
		    }
		// Ulteriore richiesta della lista certificati se e' disponibile un secondo URL non marcato
		int responseCount = 1;
		CertListResponse secondTry = null;
		if (otherUrl != null && !otherUrl.equals(url) && !retryMarks.containsKey(otherUrl)) {
		    try {
			secondTry = gwClient.certlistop(otherUrl, request);
			if (secondTry != null)
			    responseCount++;
		    } catch (IOException ex) {
			logger.warn("Impossibile contattare l'url " + otherUrl, ex);
		    }
		}
		CertListResponse[] results = new CertListResponse[responseCount];
		results[0] = result;
		if (secondTry != null)
		    results[1] = secondTry;
		// The returned key is decrypted with the caller's key store; without a store, or on any
		// decryption failure, decryptedKey stays null and sessions then need extended auth.
		if (result.getKey() != null) {
		    decryptedKey = decryptPassword(result.getKey(), props.getStore(), props.getStorePassword());
		}
		cached = new CachedEntry(result, methods, url, decryptedKey, result.getUsage());
		cache.put(cacheKey, cached);
	    }
	} else {
	    throw new UnsupportedOperationException("Not supported yet.");
	}
    }

    @Override
    public void openSession(boolean bln, String password) throws CapiException {
	// Opening is a no-op when isSessionOpen already holds. Otherwise the password is checked
	// against the hash ending the cache key, so it must equal the password given to initializeLib.
	if (!isSessionOpen()) {
	    // For non-cipher usage a plain session is possible only with a decrypted key; without one
	    // the caller must use openSessionWithExtendedAuth.
	    if (Util.isNullOrEmpty(cached.getUsage()) || !cached.getUsage().equalsIgnoreCase("cipher")) {
		if (cached.getKey() != null) {
		    if (!cacheKey.endsWith(hashPassword(password))) {
			throw new CapiException("Invalid password/OTP for cached object", 2014);
		    }
		    this.password = password;
		} else {
		    String msg = "Required Extended Auth user specific Method";
		    throw new CapiException(msg, -2147483136);
		}
	    } else {
		// For cipher usage the password alone suffices unless the response demands extended auth.
		if (cached.getUsage().equalsIgnoreCase("cipher")
			&& cached.getResponse().isRequireExtendedAuth()) {
		    String msg = "Required Extende Auth user specific Method";
		    throw new CapiException(msg, -2147483136);
		}
		if (!cacheKey.endsWith(hashPassword(password))) {
		    throw new CapiException("Invalid password/OTP for cached object", 2014);
		}
		this.password = password;
	    }
	}
    }

    @Override
    public void closeSession() throws CapiException {
	// A server session is closed remotely only when one exists and no info-middleware URL is
	// configured; a network failure is just logged and local state is cleared regardless.
	if (sessionId != null)
	    if (gwClient.getInfoMiddlewareUrl() == null || "".equals(gwClient.getInfoMiddlewareUrl())) {
		CloseSessionRequest closereq = new CloseSessionRequest();
		closereq.setIdentity(buildAuth(password));
		closereq.setSession_id(sessionId);
		try {
		    gwClient.close_session(cached.getUrl(), closereq);
		} catch (IOException e) {
		    logger.error("Errore nella chiusura della sessione.");
		}
	    }
	logger.debug("Closing session");
	sessionId = null;
	otpPwd = null;
	password = null;
	publicSessionOpen = false;
    }

    /**
     * True once initializeLib has set cached and either a password was accepted or the inherited
     * publicSessionOpen flag is set.
     */
    public boolean isSessionOpen() throws CapiException {

	if (cached != null && !Util.isNullOrEmpty(password) ||
		cached != null && publicSessionOpen) {
	    return true;
	} else {
	    return false;
	}
    }

    @Override
    public String getCert(String alias) throws CapiException {
	// Returns the Base64 text of the certificate whose id equals alias, or null when there is no
	// response or no match.
	if (cached != null && cached.getResponse() != null) {
	    Certificato[] certs = cached.getResponse().getCertlist();
	    for (Certificato cert : certs) {
		if (cert.getId().equals(alias)) {
		    return new String(Base64.encode(cert.getContent()));
		}
	    }
	}
	return null;
    }

    @Override
    public void setCert(String string, byte[] bytes, int i, boolean bln) throws CapiException {
	// Certificates come from the gateway's list, so writing them into the token is refused with
	// code 1004.
	throw new CapiException("ARSS Signature doesn't support setting certificates into the token", 1004);
    }

@Override
public String installCertificate(Certificate cert) throws CapiException {
    // Same refusal as setCert, with code 1004.
    throw new CapiException("ARSS Signature doesn't support setting certificates into the token",
	    1004);

}

    @Override
    public PrivateKey getPrivateKey(String alias) throws CapiException {
	// Builds a key handle for the alias from the cached certificate, carrying its RSA public key
	// and this token as crypto device; a certificate with a non-RSA key would fail the cast with
	// ClassCastException.
	if (cached != null && cached.getResponse() != null) {
	    // A handle already built for this alias is returned as is.
	    if(this.privateKeys.get(alias)!=null){
		return this.privateKeys.get(alias);
	    }
	    Certificato[] certs = cached.getResponse().getCertlist();
	    for (Certificato cert : certs) {
		if (cert.getId().equals(alias)) {
		    Sellatec_PrivateKey pkey = new Sellatec_PrivateKey(alias);
		    Certificate mycert = new Certificate(Base64.decode(getCert(alias)));
		    pkey.setPublicInfo((RSAPublicKey) mycert.getInternalCert().getPublicKey());
		    pkey.setCryptoDev(this);
		    this.privateKeys.put(alias, pkey);
		    return pkey;
		}
	    }
	}
	// Null when initialization did not complete or no certificate has this id.
	return null;
    }

    @Override
    public byte[] doSign(byte[] signMe, String alias, int mode) throws CapiException {
	// Requires openSession or openSessionWithExtendedAuth first, otherwise code 10013.
	if (!isSessionOpen()) {
	    throw new CapiException("Session not opened",10013);
	}
	
	try {
	    logger.debug("mode:" + mode);
	    logger.debug("DigestInfo:" + new String(Base64.encode(signMe)));
	    logger.debug("alias:" + alias);
	    
	    // signMe must be a DER DigestInfo. Only the inner digest bytes are sent, and alias
	    // carries the certificate id.
	    DigestInfo digest = new DigestInfo(ASN1Sequence.getInstance(signMe));
	    logger.debug("digest:" + new String((Base64.encode(digest.getDigest()))));
	 
	    SignRequest signRequest = new SignRequest();
	    Auth identity = buildAuth(password);
	    signRequest.setIdentity(identity);
	    signRequest.setCertID(alias);
	    signRequest.setDataToSign(	digest.getDigest());
	    SignResponse signResponse;
 
	    // With a decrypted key the request is self-contained and carries it as the OTP; without
	    // one the request is wrapped with the session id from openSessionWithExtendedAuth.
	    if (cached.getKey() != null) {
		identity.setOtpPwd(cached.getKey());
		signResponse = gwClient.signop(cached.getUrl(), signRequest);
		logger.debug("return_code" + signResponse.getReturn_code());
	    } else {
		SessionSignRequest req = new SessionSignRequest();
		req.setRequest(signRequest);
		req.setSession(sessionId);
		signResponse = gwClient.signop2(cached.getUrl(), req);
	    }
	    // inserito if perl'utilizzo dell'info
	    if (gwClient.getInfoMiddlewareUrl() != null && !"".equals(gwClient.getInfoMiddlewareUrl())) {
		switch (signResponse.getReturn_code()) {
		case "0000":	    
		    return signResponse.getSignData();
		case "0003":
		    throw new CapiException("Invalid OTP", 2014);
		case "0002":
		    // Invalid user credentials evict the shared cache entry, so the next initializeLib for
		    // this key queries the gateway again.
		    evictCached();
		    String msg = "Invalid User";
		    throw new CapiError(msg, 2012);
		case "0017":
		    throw new CapiException("Invalid session", 2018);
		case "0025":
		    throw new CapiException("User Temporary Suspended", 2030);
		default:
		    throw new CapiException("Unknown error", -2147483136);
		}
	    } else {
		String msg;
		// Codes that mean the user, credentials, certificate or HSM changed evict the cache entry;
		// request-level errors such as invalid type, query, session, timeout or rate limit leave
		// it cached.
		switch (signResponse.getReturn_code()) {
		case "0000":
		    return signResponse.getSignData();
		case "0003":
		    throw new CapiException("Invalid OTP", 2014);
		case "0002":
		    evictCached();
		    msg = "Invalid Credentials: " + user;
		    throw new CapiException(msg, 2012);
		case "0005":
		    evictCached();
		    msg = "Invalid delegated credentials";
		    throw new CapiException(msg, 2016);
		case "0006":
		    evictCached();
		    msg = "Certificate is changed";
		    throw new CapiException(msg, 2026);
		case "0007":
		    evictCached();
		    msg = "User is blocked";
		    throw new CapiException(msg, 2022);
		case "0008":
		    evictCached();
		    msg = "Delegated user is blocked";
		    throw new CapiException(msg, 2022);
		case "0009":
		    evictCached();
		    msg = "User is suspended or revoked: " + user;
		    throw new CapiException(msg, 2023);
		case "0010":
		    evictCached();
		    msg = "Delegated user is suspended or revoked: " + delegatedUser;
		    throw new CapiException(msg, 2023);
		case "0011":
		    evictCached();
		    msg = "Expired certificate";
		    throw new CapiException(msg, 2024);
		case "0012":
		    evictCached();
		    msg = "HSM not available";
		    throw new CapiException(msg, -2147483136);
		case "0013":
		    msg = "Invalid signature type";
		    throw new CapiException(msg, 3003);
		case "0014":
		    msg = "Invalid verified signature type";
		    throw new CapiException(msg, 3003);
		case "0015":
		    msg = "Invalid applicative credentials";
		    throw new CapiException(msg, 2025);
		    
		case "0016":
		    msg = "Invalid query";
		    throw new CapiException(msg, 3003);
		case "0017":
		    msg = "Invalid session";
		    throw new CapiException(msg, 2018);
		case "0018":

		    msg = "Operational status blocked";

		    throw new CapiException(msg, 2019);
		case "0019":

		    msg = "Signature timeout";

		    throw new CapiException(msg, 2020);
		case "0020":

		    msg = "Too many signature requests";

		    throw new CapiException(msg, 2021);
		case "0021":

		    msg = "Password Expired";
		    evictCached();
		    throw new CapiException(msg, 2017);
		case "0025":

		    msg = "User Temporary Suspended";
		    evictCached();
		    throw new CapiException(msg, 2030);
		case "FFFF":
		default:
		    msg = "Unknown error";
		    throw new CapiException(msg, -2147483136);
		} 
	    }
	} catch (CapiException capiex) {
	    throw capiex;
	} catch (Throwable ex) {
	    evictCached();
	     logger.error(ex.getMessage(),ex);
	    if (ex instanceof IOException) {
		throw new CapiException("Network Error", -2147483136);
	    }
	    throw new CapiException("Internal error", 10040);
	}
    }

    @Override
    public byte[] doDecrypt(byte[] inputData, String alias, int i) throws CapiException {
	if (!isSessionOpen()) {
	    throw new CapiException("Session not opened", 10013);
	}
	Auth identity = buildAuth(password);
	DecryptReq decryptReq = new DecryptReq();
	decryptReq.setIdentity(identity);
	decryptReq.setEncryptedValue(inputData);
	decryptReq.setKeyId(alias);
	DecryptRet decrypted;
	try {
	    // The session id is sent only when one exists; otherwise the Auth from buildAuth alone
	    // identifies the caller.
	    if (sessionId != null) {
		decryptReq.setSessionId(sessionId);
	    }
	    decrypted = gwClient.decrypt(cached.getUrl(), decryptReq);
	} catch (IOException ex) {
	    throw new CapiException("Network Error", -2147483136);
	}
	// A missing response, a code other than "0000" or an empty result all become code 1003; the
	// decrypted value arrives as Base64 text and is decoded before returning.
	if (decrypted == null || decrypted.getReturn_code() == null || !decrypted.getReturn_code().equals("0000") || Util.isNullOrEmpty(decrypted.getDecryptedValue())) {
	    throw new CapiException("Cannot decrypt", 1003);
	}
	return it.sellatec.ellips.capi.http.bc.Base64.decode(decrypted.getDecryptedValue());
    }

    @Override
    public String[] listObjects(String filter, byte objectType) throws CapiException {
	// An entry without a certificate response, such as after an expired password, counts as no
	// session.
	if (cached != null && cached.getResponse() == null) {
	    throw new CapiException("Session not opened", 10013);
	}
	try {
	    List<String> objects = new ArrayList<String>();
	    if (cached.getResponse() == null) {
		return objects.toArray(new String[0]);
	    }
	    Certificato[] certificati = cached.getResponse().getCertlist();
	    for (Certificato certificato : certificati) {
		String id = certificato.getId();
		// objectType is a bit mask tested against each id's type. The filter argument filters by
		// substring when it is non-null, and duplicate ids are kept once.
		if ((getObjectType(id) & objectType) != 0 && (filter == null || id.indexOf(filter) >= 0) && !objects.contains(id)) {
		    objects.add(id);
		}
	    }
	    return objects.toArray(new String[0]);
	} catch (Exception ex) {
	    logger.debug(ex.getMessage(), ex);
	    throw new CapiException("Internal error", 10040);
	}
    }

    /**
     * May return null when the gateway gave no methods or was never asked, as for cipher usage.
     */
    @Override
    public String[] getAuthMethods() {
	if (cached != null) {
	    return cached.getMethods();
	} else {
	    return new String[0];
	}
    }

    @Override
    public byte[] verifiedSignature(byte[] signerinfo, String alias) throws CapiException {
	if (!isSessionOpen()) {
	    throw new CapiException("Session not opened", 10013);
	}
	try {
	    SignRequest signRequest = new SignRequest();
	    Auth identity = buildAuth(password);
	    signRequest.setIdentity(identity);
	    signRequest.setCertID(alias);
	    signRequest.setDataToSign(signerinfo);
	    signRequest.setSignMech("P7M_SINFO");
	    SignResponse signResponse;
	    if (cached.getKey() != null) {
		identity.setOtpPwd(cached.getKey());
		if (logger.isDebugEnabled()) {
		    logger.debug("signerinfo:" + new String(Base64.encode(signerinfo)));
		}
		signResponse = gwClient.signop(cached.getUrl(), signRequest);
		logger.debug("return_code" + signResponse.getReturn_code());
		// Only "0000" returns data and "0003" raises an OTP error; every other return code gives
		// null rather than an exception.
		if (signResponse.getReturn_code().equals("0000")) {
		    return signResponse.getSignData();
		} else if (signResponse.getReturn_code().equals("0003")) {
		    String msg = "Invalid OTP";
		    throw new CapiError(msg, 2014);
		} else {
		    return null;
		}
	    } else {
		SessionSignRequest req = new SessionSignRequest();
		req.setRequest(signRequest);
		req.setSession(sessionId);
		signResponse = gwClient.signop2(cached.getUrl(), req);
		logger.debug("return_code" + signResponse.getReturn_code());
		if (signResponse.getReturn_code().equals("0000")) {
		    return signResponse.getSignData();
		} else if (signResponse.getReturn_code().equals("0003")) {
		    String msg = "Invalid OTP";
		    throw new CapiError(msg, 2014);
		} else {
		    return null;
		}

	    }
	} catch (IOException ex) {
	    logger.error(ex.getMessage(), ex);
	    throw new CapiException("Network Error", -2147483136);
	}
    }

    @Override
    public byte[] xmlVerifiedSignature(byte[] xmlSinfo, String alias) throws CapiException {
	if (!isSessionOpen()) {
	    throw new CapiException("Session not opened", 10013);
	}
	try {
	    SignRequest signRequest = new SignRequest();
	    Auth identity = buildAuth(password);
	    signRequest.setIdentity(identity);
	    signRequest.setCertID(alias);
	    signRequest.setDataToSign(xmlSinfo);
	    signRequest.setSignMech("XML_SINFO");
	    SignResponse signResponse;
	    if (cached.getKey() != null) {
		identity.setOtpPwd(cached.getKey());
		if (logger.isDebugEnabled()) {
		    logger.debug("xml_sinfo:" + new String(Base64.encode(xmlSinfo)));
		}
		signResponse = gwClient.signop(cached.getUrl(), signRequest);
		logger.debug("return_code" + signResponse.getReturn_code());
		if (signResponse.getReturn_code().equals("0000")) {
		    return signResponse.getSignData();
		} else if (signResponse.getReturn_code().equals("0003")) {
		    String msg = "Invalid OTP";
		    throw new CapiError(msg, 2014);
		} else {
		    return null;
		}
	    } else {
		SessionSignRequest req = new SessionSignRequest();
		req.setRequest(signRequest);
		req.setSession(sessionId);
		signResponse = gwClient.signop2(cached.getUrl(), req);
		logger.debug("return_code" + signResponse.getReturn_code());
		if (signResponse.getReturn_code().equals("0000")) {
		    return signResponse.getSignData();
		} else if (signResponse.getReturn_code().equals("0003")) {
		    String msg = "Invalid OTP";
		    throw new CapiError(msg, 2014);
		} else {
		    return null;
		}

	    }
	} catch (IOException ex) {
	    logger.error(ex.getMessage(), ex);
	    throw new CapiException("Network Error", -2147483136);
	}
    }

    /**
     * Method which builds the auth element according the current data
     *
     * @param password <code>String</code> login password
     * @return <code>Auth</code> return auth object.
     */
    private Auth buildAuth(String password) {
	// The application identity is attached only when both application user and password are
	// non-empty, and the applicationAuth field is replaced on each call.
	Auth ret = new Auth();
	if (applicationUser != null && !"".equals(applicationUser) && applicationPassword != null && !"".equals(applicationPassword)) {
	    applicationAuth = new ApplicationAuth();
	    applicationAuth.setApplicationuser(applicationUser);
	    applicationAuth.setApplicationpassword(applicationPassword);
	    ret.setAppidentity(applicationAuth);
	}
	ret.setUser(user);
	ret.setDomain(domain);
	ret.setTypeHSM("COSIGN");
	// Without delegation the password is the user's own, and the stored OTP goes along only while
	// no session id exists, for the static-credential flow.
	if (delegatedUser == null) {
	    ret.setUserPWD(password);
	    if (otpPwd == null || sessionId != null) {
		// Ok
	    } else {
		ret.setOtpPwd(otpPwd);
	    }
	} else {
	    // Under delegation the password belongs to the delegating identity, and no OTP is
	    // attached.
	    ret.setDelegated_domain(delegatedDomain);
	    ret.setDelegated_user(delegatedUser);
	    ret.setDelegated_password(password);
	}
	return ret;
    }

	@Override
	public boolean requiredExtendedAuth() {
		// True when no decrypted key is cached and either usage is not "cipher" or the response
		// requires extended auth; with cipher usage and no such requirement the plain password is
		// enough.
		if (cached != null
				&& cached.getKey() == null
				&& (Util.isNullOrEmpty(cached.getUsage()) || !cached.getUsage()
						.equalsIgnoreCase("cipher") || cached.getResponse()
						.isRequireExtendedAuth()))
			return true;
		else
			return false;
	}

    // User OTP/Password from session and keep a copy
    protected void setStaticCredential(String pwd, String otp)
	    throws CapiException {
	// With sessionId still null, buildAuth will attach this OTP to every later request, standing
	// in for a server session.
	this.otpPwd = otp;
	this.password = pwd;
    }

    @Override
    public SessionCredentials openSessionWithExtendedAuth(boolean bln,
	    String password, ExtendedCredentials credentials) throws CapiException {
	// Only for entries without a decrypted key; when a session is already open the current session
	// id is returned unchanged.
	if (!isSessionOpen()) {
	    if (cached.getKey() != null)
		throw new CapiException("Extende Auth not Required",
			-2147483136);
	    // Without an info-middleware URL, a recovery credential reuses its session id, a static
	    // one stores the OTP locally, and an OTP credential opens a new server session.
	    if (gwClient.getInfoMiddlewareUrl() == null
		    || "".equals(gwClient.getInfoMiddlewareUrl()))
		try {
		    if (credentials instanceof RecoverySessionCredential) {
			this.sessionId = ((RecoverySessionCredential) credentials)
				.getSessionid();
		    } else if (credentials instanceof StaticSessionCredential) {
			setStaticCredential(password,
				((StaticSessionCredential) credentials).getSessionOtp());
			// Returns before this.password is set below; setStaticCredential has already stored
			// the password.
			return (StaticSessionCredential) credentials;
		    } else if (!(credentials instanceof OtpCredentials)) {
			throw new CapiException(
				"openSessionWithExtendedAuth is supported only with Otp or Session",
				1004);
		    } else {
			TempPwdRequestEx req = new TempPwdRequestEx();
			Auth identity = buildAuth(password);
			req.setTypeAuth("OTP");
			req.setValue(((OtpCredentials) credentials).getOtp());
			req.setIdentity(identity);
			CreateSessionReturn sessionreturn = gwClient
				.create_session(cached.getUrl(), req);
			if (sessionreturn == null) {
			    evictCached();
			    throw new CapiException("Network Error",
				    -2147483136);
			}
			// Codes are tested in order: "0002" and "0025" evict the cache entry, "0003" keeps it,
			// "0022" falls back to a static OTP credential, and only "0000" yields a session id.
			if (sessionreturn.getReturn_code().equals("0002")) {
			    evictCached();
			    throw new CapiException("Invalid Password",
				    2012);
			}
			if (sessionreturn.getReturn_code().equals("0025")) {
			    evictCached();
			    throw new CapiException("Invalid Password",
				    2030);
			}			
			if (sessionreturn.getReturn_code().equals("0003"))
			    throw new CapiException("Invalid Otp",
				    2014);
			if (sessionreturn.getReturn_code().equals("0022")) {
			    setStaticCredential(password,
				    ((OtpCredentials) credentials).getOtp());
			    return new StaticSessionCredential(
				    ((OtpCredentials) credentials).getOtp());
			}
			if (sessionreturn.getReturn_code().equals("0000"))
			    this.sessionId = sessionreturn.getSessionId();
			else
			    throw new CapiException("Errore interno :"
				    + sessionreturn.getReturn_code(),
				    1003);
		    }
		} catch (IOException ex) {

		    evictCached();
		    throw new CapiException("Network Error",
			    -2147483136);
		}
	    else
		try {
		    // With an info-middleware URL, an OTP credential is exchanged for a temporary password
		    // that is then stored as the session id.
		    if (credentials instanceof RecoverySessionCredential) {
			this.sessionId = ((RecoverySessionCredential) credentials)
				.getSessionid();
		    } else if (!(credentials instanceof OtpCredentials)) {
			throw new CapiException(
				"openSessionWithExtendedAuth for InfoMiddleware is supported only with Otp",
				1004);
		    } else {
			TempPwdRequest tmppwdrequest = new TempPwdRequest();
			Auth identity = buildAuth(password);
			identity.setOtpPwd(((OtpCredentials) credentials).getOtp());
			tmppwdrequest.setIdentity(identity);
			TempPwdResponse tmppwd = gwClient.temppwd(
				cached.getUrl(), tmppwdrequest);
			if (tmppwd == null) {
			    String msg = "Network Error";
			    throw new CapiException(msg,
				    -2147483136);
			}
			// The specific prefixes are tested before the generic "KO", since "KO-2..." would also
			// match it; for example "KO-3" gives "Invalid Otp" 2014 and "KO-9" gives 1003 with the
			// status in the message.
			if (tmppwd.getStatus().startsWith("KO-2")) {
			    throw new CapiException("Invalid Password",
				    2012);
			}
			if (tmppwd.getStatus().startsWith("KO-3"))
			    throw new CapiException("Invalid Otp",
				    2014);
			if (tmppwd.getStatus().startsWith("KO-1"))
			    throw new CapiException("Invalid User",
				    2012);
			if (tmppwd.getStatus().startsWith("KO"))
			    throw new CapiException("Errore interno :"
				    + tmppwd.getStatus(),
				    1003);

			this.sessionId = tmppwd.getTmppwd();
		    }
		} catch (IOException ex) {
		    throw new CapiException("Network Error",
			    -2147483136);
		}
	    // The accepted password is stored for recovery and OTP paths, which makes isSessionOpen
	    // true.
	    this.password = password;
	}
	return new RecoverySessionCredential(sessionId);
    }

    private static String decryptPassword(String encrypted, KeyStore store,
	    String passwd) throws CapiException {
	// Without a key store no key can be recovered, and initialization caches a null key.
	if (store == null) {
	    return null;
	}
	try {
	    Enumeration<String> aliases = store.aliases();
	    while (aliases.hasMoreElements()) {
		String alias = aliases.nextElement();
		// Only the first private-key entry found is used, opened with the store password and used
		// for RSA PKCS#1 v1.5 decryption of the Base64 input.
		if (store.isKeyEntry(alias)) {
		    Key key = store.getKey(alias, passwd.toCharArray());
		    byte[] encryptedBytes = Base64.decode(encrypted);
		    Cipher rsaCipher = Cipher
			    .getInstance("RSA/ECB/PKCS1Padding");
		    rsaCipher.init(Cipher.DECRYPT_MODE, key);
		    byte[] password = rsaCipher.doFinal(encryptedBytes);
		    // The decrypted bytes are read with the platform default charset.
		    return new String(password);
		}
	    }
	} catch (Exception ex) {
	    logger.error(ex.getMessage(), ex);
	}
	return null;
    }

    @Override
    public String certReq(X500Name subject, PublicKey publicKey,
	    PrivateKey privateKey, Provider contentSignerProvider)
	    throws CapiException {
	throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void resetToken(String puk) throws CapiException {
	throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Immutable snapshot of one gateway answer: certificate response, auth methods, the URL that
     * answered, the decrypted key or null, and the usage string. An update means replacing the
     * entry in the cache.
     */
    private static final class CachedEntry {

	private final CertListResponse response;
	private final String[] methods;
	private final String url;
	private final String key;
	private final String usage;

	public CachedEntry(CertListResponse response, String[] methods, String url, String key, String usage) {
	    this.response = response;
	    this.methods = methods;
	    this.url = url;
	    this.key = key;
	    this.usage = usage;
	}

	public final CertListResponse getResponse() {
	    return response;
	}

	public final String[] getMethods() {
	    return methods;
	}

	public final String getUrl() {
	    return url;
	}

	public final String getKey() {
	    return key;
	}

	public final String getUsage() {
	    return usage;
	}

    }
 // Salt per l'hash delle password
	private static final String SALT = "SALT_PLACEHOLDER";
    /**
     * Salted SHA-256 of the password as hex; cacheKey puts it at the end of every key, which lets
     * openSession check a password with endsWith without keeping it.
     */
    private static String hashPassword(String password) throws CapiException {
	password = SALT + password;
	// getBytes uses the platform default charset, so the same password can hash differently under
	// other default encodings.
	InputStream is = new ByteArrayInputStream(password.getBytes());
	return Util.dumpHex(Util.digestStreams(Constants.SHA256, new InputStream[]{is}));
    }

    /**
     * Removes only the shared entry; this instance keeps its cached field, while the next
     * initializeLib with the same key calls the gateway again.
     */
    private void evictCached() {
	cache.remove(cacheKey);
    }

    /**
     * Queries the preferred URL and then the second one. It returns up to two responses and caches
     * each under its own URL key, with no decrypted key. When no URL answers, it throws.
     */
    public static List<CertListResponse> listCerts(RemoteHsmInitializeParameters props) throws CapiException {
	List<CertListResponse> ret = new ArrayList<CertListResponse>();
	{
	    CertListResponse result = null;
	    String secondUrl = null;
	    String[] methods = null;
	    String key = null;
	    String res;
	    String applicationUser = null;
	    String applicationPassword = null;
	    if (props == null) 
		throw new CapiException("Wrong args", 1001);
	    if (props.getIdentity() == null) 
		throw new CapiException("Wrong args", 1001);
	    if (props.getIdentity().getUserid() == null) 
		throw new CapiException("Wrong args usr", 1001);
	    
	    if(props.getIdentity().getPassword() == null){
		if(props.getIdentity().getDelegatedBy() == null){
		    throw new CapiException("Wrong args psw", 1001);
		}
		if(props.getIdentity().getDelegatedBy().getPassword() == null){
		    throw new CapiException("Wrong args delegated psw", 1001);
		}
	    }
	    if (props.getUrl1() == null) {
		throw new CapiException("Wrong args", 1001);
	    }
	    String usr = props.getIdentity().getUserid();
	    int split = usr.lastIndexOf("@");
	    if (split <= 0 || split == usr.length() - 1) {
		throw new CapiException("Invalid user domain, @ expected", 2012);
	    }
	    String domain = usr.substring(split + 1);
	    String firstUrl;
	    String user = usr.substring(0, split);
	    // Same hash-parity choice as initializeLib, but a retry mark is checked only when a second
	    // URL exists.
	    if (props.getUrl2() != null) {
		// scelta dell'likely url in base al hasjcode della stringa
		if (domain.hashCode() % 2 == 0) {
		    firstUrl = props.getUrl1();
		    secondUrl = props.getUrl2();
		} else {
		    secondUrl = props.getUrl1();
		    firstUrl = props.getUrl2();
		}
		RetryMark retryMark = retryMarks.get(firstUrl);
		if (retryMark != null && retryMark.getExpiry().after(new Date())) {
		    res = firstUrl;
		    firstUrl = secondUrl;
		    secondUrl = res;
		}
	    } else {
		firstUrl = props.getUrl1();
	    }
	    if (props.getApplicationUser() != null) {
		applicationUser = props.getApplicationUser();
	    }
	    if (props.getApplicationPassword() != null) {
		applicationPassword = props.getApplicationPassword();
	    }
	    // The Auth is built inline rather than by buildAuth, since this static method has no
	    // instance fields; under delegation the delegating password goes into the delegated slot.
	    Auth auth = new Auth();
	    String delegatedUser = null;
	    if (props.getIdentity().getDelegatedBy() != null) {
		usr = props.getIdentity().getDelegatedBy().getUserid();
		int delegatedSplit = usr.lastIndexOf("@");
		if (delegatedSplit == -1) {
		    throw new CapiException("Invalid delegated user domain, @ expected", 2012);
		}
		String delegatedDomain = usr.substring(delegatedSplit + 1);
		delegatedUser = usr.substring(0, delegatedSplit);
		auth.setDelegated_domain(delegatedDomain);
		auth.setDelegated_user(delegatedUser);
		auth.setDelegated_password(props.getIdentity().getDelegatedBy().getPassword());
	    } else {
		auth.setUserPWD(props.getIdentity().getPassword());
	    }
	    if (applicationUser != null && !"".equals(applicationUser) && applicationPassword != null && !"".equals(applicationPassword)) {
		ApplicationAuth appAuth = new ApplicationAuth();
		appAuth.setApplicationuser(applicationUser);
		appAuth.setApplicationpassword(applicationPassword);
		auth.setAppidentity(appAuth);
	    }
	    auth.setUser(user);
	    auth.setDomain(domain);
	    auth.setTypeHSM("COSIGN");
	    UrlClient urlClient = new UrlClient(props.getNetworkConfig(), logger);
	    URLCredentials urlCredentials = null;
	    if (!Util.isNullOrEmpty(props.getBasicAuthUser()) && !Util.isNullOrEmpty(props.getBasicAuthPwd())) {
		urlCredentials = new URLCredentials(props.getBasicAuthUser(), props.getBasicAuthPwd(), null, null);
	    }
	    GwClientI gwClient = GwClient.getInstance(urlClient, logger, urlCredentials, ArubaTrustStore.getTSRS(domain), false, props.isEnforceMode(), user);

	    String cacheKey = cacheKey(user, domain, firstUrl, auth);
	    CachedEntry cached = null;
	    CertsListRequest request = new CertsListRequest();
	    request.setIdentity(auth);
	    // true finche' il primo URL non ha fornito una risposta
	    boolean isDirect = true;
	    try {
		result = gwClient.certlistop(firstUrl, request);
	    } catch (IOException ex) {
		logger.warn("Impossibile contattare l'url " + firstUrl, ex);
	    }
	    // A first-URL reply clears its retry mark, and a non-"0000" code aborts the whole call; no
	    // reply only adds a mark unless one exists.
	    if (result != null) {
		retryMarks.remove(firstUrl);
		if (result.getReturn_code() != null && !result.getReturn_code().equals("0000")) {
		    switch (result.getReturn_code()) {
		    case "0002":
			res = "Invalid Credentials: " + user;
			throw new CapiException(res, 2012);
		    case "0025":
			res = "User Temporary Suspended";
			throw new CapiException(res, 2030);
		    case "0003":
			res = "Invalid OTP";
			throw new CapiException(res, 2014);
		    case "0005":
			res = "Invalid delegated credentials";
			throw new CapiException(res, 2016);
		    case "0006":
			res = "Certificate is changed";
			throw new CapiException(res, 2015);
		    case "0007":
			res = "User is blocked";
			throw new CapiException(res, 2015);
		    case "0008":
			res = "Delegated user is blocked";
			throw new CapiException(res, 2015);
		    case "0009":
			res = "User is suspended or revoked: " + user;
			throw new CapiException(res, 2015);
		    case "0010":
			res = "Delegated user is suspended or revoked: " + delegatedUser;
			throw new CapiException(res, 2015);
		    case "0011":
			res = "Expired certificate";
			throw new CapiException(res, 2015);
		    case "0012":
			res = "HSM not available";
			throw new CapiException(res, 2015);
		    case "0013":
			res = "Invalid signature type";
			throw new CapiException(res, 2015);
		    case "0014":
			res = "Invalid verified signature type";
			throw new CapiException(res, 2015);
		    case "0015":
			res = "Invalid applicative credentials";
			throw new CapiException(res, 2015);
		    case "0016":
			res = "Invalid query";
			throw new CapiException(res, 2015);
		    case "0017":
			res = "Invalid session";
			throw new CapiException(res, 2015);
		    case "0018":
			res = "Operational status blocked";
			throw new CapiException(res, 2015);
		    case "0019":
			res = "Signature timeout";
			throw new CapiException(res, 2015);
		    case "0020":
			res = "Too many signature requests";
			throw new CapiException(res, 2015);
		    case "0021":
			res = "Password Expired";
			// The entry is built but the exception that follows discards it, so nothing is
			// returned for an expired password.
			cached = new CachedEntry(result, null, firstUrl, null, result.getUsage());
			throw new CapiException(res, 2017);
		    case "FFFF":
		    default:
			throw new CapiException("Unknown error", 2015);
		    }
		}
		if (Util.isNullOrEmpty(result.getUsage()) || !result.getUsage().equalsIgnoreCase("cipher")) {
		    logger.debug("Selezionato URL :" + firstUrl);
		    try {
			if ((methods = gwClient.auth_methods(firstUrl, auth)) != null) {
			    for (String met : methods) {
				logger.debug("Method enable :" + met);
			    }
			}
		    } catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
		    }
		}
		// The entry holds a null key, because this method has no key store to decrypt with.
		cached = new CachedEntry(result, methods, firstUrl, null, result.getUsage());
		synchronized (cache) {
		    cache.put(cacheKey, cached);
		}
	    } else if (retryMarks.get(firstUrl) == null) {
		retryMarks.put(firstUrl, new RetryMark(firstUrl));
	    }
	    if (cached != null) {
		ret.add(cached.getResponse());
		methods = cached.getMethods();
		key = cached.getKey();
		isDirect = false;
	    }

	    // The second URL is always queried when configured, whatever the outcome of the first.
	    if (secondUrl != null) {
		cacheKey = cacheKey(user, domain, secondUrl, auth);

		result = null;
		cached = null;
		try {
		    result = gwClient.certlistop(secondUrl, request);
		} catch (IOException ex) {
		    logger.warn("Impossibile contattare l'url " + secondUrl, ex);
		}

		if (result != null) {
		    retryMarks.remove(secondUrl);
		    // When the first URL answered successfully, the second reply's return code is not
		    // checked and it is cached with the first URL's methods and key.
		    if (isDirect) {
			if (result.getReturn_code() != null && !result.getReturn_code().equals("0000")) {
			    switch (result.getReturn_code()) {
			    case "0002":
				res = "Invalid Credentials: " + user;
				throw new CapiException(res, 2012);
			    case "0025":
				res = "User Temporary Suspended";
				throw new CapiException(res, 2030);
			    case "0003":
				res = "Invalid OTP";
				throw new CapiException(res, 2014);
			    case "0005":
				res = "Invalid delegated credentials: " + delegatedUser;
				throw new CapiException(res, 2016);
			    case "0006":
				res = "Certificate is changed";
				throw new CapiException(res, 2015);
			    case "0007":
				res = "User is blocked";
				throw new CapiException(res, 2015);
			    case "0008":
				res = "Delegated user is blocked";
				throw new CapiException(res, 2015);
			    case "0009":
				res = "User is suspended or revoked: " + user;
				throw new CapiException(res, 2015);
			    case "0010":
				res = "Delegated user is suspended or revoked: " + delegatedUser;
				throw new CapiException(res, 2015);
			    case "0011":
				res = "Expired certificate";
				throw new CapiException(res, 2015);
			    case "0012":
				res = "HSM not available";
				throw new CapiException(res, 2015);
			    case "0013":
				res = "Invalid signature type";
				throw new CapiException(res, 2015);
			    case "0014":
				res = "Invalid verified signature type";
				throw new CapiException(res, 2015);

			    case "0015":
				res = "Invalid applicative credentials";
				throw new CapiException(res, 2015);
			    case "0016":
				res = "Invalid query";
				throw new CapiException(res, 2015);
			    case "0017":
				res = "Invalid session";
				throw new CapiException(res, 2015);
			    case "0018":
				res = "Operational status blocked";
				throw new CapiException(res, 2015);
			    case "0019":
				res = "Signature timeout";
				throw new CapiException(res, 2015);
			    case "0020":
				res = "Too many signature requests";
				throw new CapiException(res, 2015);
			    case "FFFF":
			    default:
				res = "Unknown error";
				throw new CapiException(res, 2015);
			    }
			}
			if (Util.isNullOrEmpty(result.getUsage()) || !result.getUsage().equalsIgnoreCase("cipher")) {
			    logger.debug("Selezionato URL :" + secondUrl);
			    try {
				if ((methods = gwClient.auth_methods(secondUrl, auth)) != null) {
				    for (String met : methods) {
					logger.debug("Method enable :" + met);
				    }
				}
			    } catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			    }
			}
		    }
		    cached = new CachedEntry(result, methods, secondUrl, key, result.getUsage());
		    synchronized (cache) {
			cache.put(cacheKey, cached);
		    }
		} else if (retryMarks.get(secondUrl) == null) {
		    retryMarks.put(secondUrl, new RetryMark(secondUrl));
		}
		if (cached != null) {
		    ret.add(cached.getResponse());
		}
	    }
	    // Empty means neither URL produced an entry, for instance both unreachable, and that is
	    // reported as a network error.
	    if (ret.isEmpty()) {
		throw new CapiException("Network Error", -2147483136);
	    }
	    return ret;
	}
    }

    private static String cacheKey(String user, String domain, String url, Auth auth) throws CapiException {
	return user + domain + url + (!Util.isNullOrEmpty(auth.getDelegated_user()) ? auth.getDelegated_user() : "-") + (!Util.isNullOrEmpty(auth.getDelegated_domain()) ? auth.getDelegated_domain() : "-") + (!Util.isNullOrEmpty(auth.getUserPWD()) ? hashPassword(auth.getUserPWD()) : hashPassword(auth.getDelegated_password()));
    }

    private static final class RetryMark {

	private Date expiry;

	/**
	 * The expiry is five minutes after construction; a mark made at minute 0 counts as live for
	 * any check before minute 5.
	 */
	public RetryMark(String url) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.add(Calendar.MINUTE, 5);
	    this.expiry = calendar.getTime();
	}

	public final Date getExpiry() {
	    return expiry;
	}
    }
    
    
    
}
