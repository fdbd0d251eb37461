package it.sellatec.ellips.capi.rs;

import zalmeno.internal.asb.gw.GwClient;
import zalmeno.internal.asb.gw.GwClientI;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.VerifiedSignatureToken;
import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.provider.RemoteToken;
import it.ralvanex.signservice.ApplicationAuth;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.Certificato;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.encoders.Base64;

/**
 * Deprecated.
 *
 * RemoteSignatureToken allow acess to the Remote Digital Signature Service.
 * Remote Digital Signature Service is a Remote Hsm service that implement
 * documents signing only.
 * 
 * @see it.sellatec.ellips.capi.rs.RemoteHsmToken
 */
@Deprecated
public class RemoteSignatureToken extends RemoteToken implements VerifiedSignatureToken {

    /**
     * The main url
     */
    private String url1 = "";
    /**
     * An empty or null secondary URL means there is no fallback endpoint during initializeLib.
     */
    private String url2 = "";
    /**
     * The url selected for the conversation with the service
     */
    private String selectedUrl = "";
    /**
     * The private password of the user
     */
    private String userPassword;
    /**
     * The otp code
     */
    private String otpPassword;
    /**
     * The delegated user
     */
    private String delegatedUser;
    /**
     * The delegated domain
     */
    private String delegatedDomain;
    /**
     * The delegated password
     */
    private String delegatedPassword;
    /**
     * The application user
     */
    private String applicationUser;
    /**
     * The application password
     */
    private String applicationPassword;
    /**
     * Network configuration used by new url clients
     */
    private static NetworkConfig networkConfig;
    /**
     * The the urlclient for soap conversation
     */
    private UrlClient urlClient = null;
    /**
     * The GwClient, the soap facade
     */
    private GwClientI gwClient = null;
    /**
     * The List of certs and signer infos not cached
     */
    private CertListResponse certListResponse = null;
    /**
     * The temp password result (throw otp authentication)
     */
    private TempPwdResponse tempPwdResponse = null;
    /**
     * The abilitation methods allowed for a user
     */
    private String[] authMethods = null;
    /**
     * The identity sent with each request
     */
    private Auth auth = null;
    /**
     * The application identity class
     */
    private ApplicationAuth applicationAuth = null;
    /**
     * Enable Ssl check of server certificates
     */
    private boolean enforceMode = true;

    static {
        // This is a static default that every token shares. setDefaultNetworkConfig only affects
        // UrlClient instances created after it is called, in the constructor or in initializeLib.
        networkConfig = HTTP.defaultConfig;
    }

    public RemoteSignatureToken() {
        super();
    }

    /**
     * Creates a new instance of RemoteSignatureToken with a single known
     * certificate
     *
     * @param user the user name
     * @param domain the domain name
     * @param userPassword the user password
     * @param otpPassword the otp pasword (can be null)
     * @param delegatedUser the delegated user whose above credentials
     * represent(can be null)
     * @param delegatedDomain the domain of delegated (can null)
     * @param delegatedPassword the password od delegated (can be null)
     * @param selectedUrl the url to use
     * @param certContent the content of the certificate
     * @param certId the id of the certificate
     * @param enforceMode enable Ssl check of server certificates
     * @param applicationUser the application user (can be null)
     * @param applicationPassword the credential of application user (can be
     * null)
     * @param proxy_user the user for url credentials (can be null)
     * @param proxy_password the password for url credentials (can be null)
     */
    public RemoteSignatureToken(String user, String domain, String userPassword, String otpPassword, String delegatedUser, String delegatedDomain, String delegatedPassword, String selectedUrl, byte[] certContent, String certId, boolean enforceMode, String applicationUser, String applicationPassword, String proxy_user, String proxy_password) {
        this.user = user;
        this.domain = domain;
        this.userPassword = userPassword;
        this.otpPassword = otpPassword;
        this.delegatedUser = delegatedUser;
        this.delegatedDomain = delegatedDomain;
        this.delegatedPassword = delegatedPassword;
        this.selectedUrl = selectedUrl;
        this.enforceMode = enforceMode;

        this.applicationUser = applicationUser;
        this.applicationPassword = applicationPassword;

        // Builds a one-entry certificate list locally with status "OK", so this constructor never
        // sends a certlist request. getCert, getPrivateKey and listObjects only see the
        // certificate passed in.
        this.certListResponse = new CertListResponse();
        this.certListResponse.setStatus("OK");
        Certificato[] certAr = new Certificato[1];
        Certificato cert = new Certificato();
        cert.setContent(certContent);
        cert.setId(certId);
        certAr[0] = cert;
        this.certListResponse.setCertlist(certAr);

        this.auth = new Auth();
        auth.setDomain(domain);
        auth.setUser(user);

        // The OTP is set only when one is given, so a null OTP leaves the Auth field untouched.
        if (otpPassword != null) {
            auth.setOtpPwd(otpPassword);
        }

        // The user's own password wins over delegated credentials, and an empty password counts as
        // absent. Unlike initializeLib, having neither one does not throw here.
        if (userPassword != null && !userPassword.equals("") ) {
            auth.setUserPWD(userPassword);
        } else if (delegatedPassword != null) {

            auth.setDelegated_user(delegatedUser);
            auth.setDelegated_domain(delegatedDomain);
            auth.setDelegated_password(delegatedPassword);
        }

        // Uses whatever static networkConfig is current when the constructor runs.
        this.urlClient = new UrlClient(networkConfig,logger);
        URLCredentials urlCreds = null;

        // Proxy credentials are passed only when both user and password are non-empty. Otherwise
        // GwClient receives null.
        if (!Util.isNullOrEmpty(proxy_user) && !Util.isNullOrEmpty(proxy_password)) {
            urlCreds = new URLCredentials(proxy_user, proxy_password, null, null);
        }
       
        this.gwClient = GwClient.getInstance(urlClient,logger, urlCreds, ArubaTrustStore.getTSRS(domain), false, enforceMode, user);
    }

    /**
     *
     * @param args
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    @Override
    public void initializeLib(String[] args) throws CapiException {
        this.initProviders(this);
        this.urlClient = new UrlClient(networkConfig,logger);
        
        // Rule: entries 0, 1, 3 and 4 must be non-null, plus either a user password at index 5 or
        // all three delegated values at indexes 7, 8 and 9. A slot past the array end counts as null.
        if (args == null || args.length < 5 || args[0] == null || args[1] == null || args[3] == null || args[4] == null || (argsResolver(args, 5) == null && (argsResolver(args, 7) == null || argsResolver(args, 8) == null || argsResolver(args, 9) == null))) {
            throw new CapiException("Wrong args", 1001);
        }
        try {
            this.url1 = argsResolver(args, 0);
            if (this.url1 == null || this.url1.trim().equals("")) {
                throw new CapiException("Not valid URL: \"" + this.url1 + "\"", 1002);
            }
            new URL(this.url1);
            logger.debug("App1 url: " + this.url1);
        } catch (MalformedURLException e) {
            throw new CapiException("Not valid URL: \"" + this.url1 + "\"", 1002);
        }

        try {
            this.url2 = argsResolver(args, 1);
            if (this.url2 != null && !this.url2.trim().equals("")) {
                new URL(this.url2);
                logger.debug("App2 url: " + this.url2);
            }
        } catch (MalformedURLException e) {
            throw new CapiException("Not valid URL: \"" + this.url2 + "\"", 1002);
        }

        try {
            this.selectedUrl = argsResolver(args, 2);
            if (this.selectedUrl != null && !this.selectedUrl.trim().equals("")) {
                new URL(this.selectedUrl);
                logger.debug("Forced url: " + this.selectedUrl);
            }
        } catch (MalformedURLException e) {
            throw new CapiException("Not valid URL: \"" + args[2] + "\"", 1002);
        }
        this.user = argsResolver(args, 3);
        this.domain = argsResolver(args, 4);

        this.userPassword = argsResolver(args, 5);
        this.otpPassword = argsResolver(args, 6);
        // Enforce mode is on when entry 10 is missing or exactly "S". Any other value, including
        // "s" or "N", turns it off.
        enforceMode = (argsResolver(args, 10) == null || argsResolver(args, 10).equals("S"));

        String proxy_user = argsResolver(args, 13);
        String proxy_password = argsResolver(args, 14);
        URLCredentials urlCreds = null;
        if (!Util.isNullOrEmpty(proxy_user) && !Util.isNullOrEmpty(proxy_password)) {
            urlCreds = new URLCredentials(proxy_user, proxy_password, null, null);
        }
        // Built after user and domain are read, because both are passed in and the domain selects
        // the trust store. The delegated and application fields read below are not passed in here.
        this.gwClient = GwClient.getInstance(urlClient,logger, urlCreds, ArubaTrustStore.getTSRS(domain), false, enforceMode, user);
        this.delegatedUser = argsResolver(args, 7);
        this.delegatedDomain = argsResolver(args, 8);
        this.delegatedPassword = argsResolver(args, 9);

        this.applicationUser = argsResolver(args, 11);
        this.applicationPassword = argsResolver(args, 12);

        CertsListRequest certListReq = new CertsListRequest();
        this.auth = new Auth();
        auth.setDomain(domain);
        auth.setUser(user);

        if (this.otpPassword != null) {
            auth.setOtpPwd(otpPassword);
        }

        // The user password takes precedence and an empty one counts as absent. Otherwise the
        // delegated triple is used, and if neither is present initialization stops with 1002.
        if (userPassword != null && !userPassword.equals("")) {
            auth.setUserPWD(userPassword);
        } else if (delegatedPassword != null) {

            auth.setDelegated_user(delegatedUser);
            auth.setDelegated_domain(delegatedDomain);
            auth.setDelegated_password(delegatedPassword);
        } else {
            throw new CapiException("Wrong Password", 1002);
        }


        // The application identity is attached only when both the application user and password
        // are non-empty.
        if (this.applicationUser != null && !"".equals(this.applicationUser) && applicationPassword != null && !"".equals(applicationPassword)) {
            this.applicationAuth = new ApplicationAuth();
            applicationAuth.setApplicationuser(this.applicationUser);
            applicationAuth.setApplicationpassword(this.applicationPassword);
            auth.setAppidentity(applicationAuth);
        }

        certListReq.setIdentity(auth);

        // A forced URL is used on its own, and any failure on it is fatal. Without one, the clock
        // parity chooses which configured URL is tried first, spreading calls between the two.
        if (this.selectedUrl != null && !this.selectedUrl.trim().equals("")) {

            try {
                this.certListResponse = gwClient.certlistop(this.selectedUrl, certListReq);

                if (this.certListResponse == null) {
                    throw new CapiException("Network Error", -2147483136);
                }
            } catch (IOException e) {
                throw new CapiException("Network Error", -2147483136);
            }

        } else if (System.currentTimeMillis() % 2 == 0 || url2 == null || url2.trim().equals("")) {

            try {
                this.certListResponse = gwClient.certlistop(this.url1, certListReq);
            } catch (IOException e) {
                // An IOException on url1 is only logged, so the code can still fall back to url2
                // below.
                logger.error(e.getMessage(), e);
            }

            if (this.certListResponse == null) {

                // The fallback to url2 runs only when url1 gave no response. If url2 also fails, or
                // there is no url2, initialization stops with a network error.
                if (url2 != null && !url2.trim().equals("")) {
                    try {
                        this.certListResponse = gwClient.certlistop(this.url2, certListReq);

                        if (this.certListResponse == null) {
                            throw new CapiException("Network Error", -2147483136);
                        }
                        this.selectedUrl = this.url2;
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                        throw new CapiException("Network Error", -2147483136);
                    }
                } else {
                    throw new CapiException("Network Error", -2147483136);
                }
            } else {
                this.selectedUrl = this.url1;
            }
        } else {

            try {
                // In this branch an IOException from url2 is fatal. url1 is tried only when url2
                // answers with null.
                this.certListResponse = gwClient.certlistop(this.url2, certListReq);
            } catch (IOException e) {
                throw new CapiException("Network Error", -2147483136);
            }

            if (this.certListResponse == null) {
                try {
                    this.certListResponse = gwClient.certlistop(this.url1, certListReq);
                    if (this.certListResponse == null) {
                        throw new CapiException("Network Error", -2147483136);
                    }

                    this.selectedUrl = this.url1;
                } catch (IOException e) {
                    throw new CapiException("Network Error", -2147483136);
                }
            } else {
                this.selectedUrl = this.url2;
            }
        }

        logger.debug("Selezionato URL :" + this.selectedUrl);
        try {
            // The list of authentication methods is informational: a network failure here is
            // logged and does not stop initialization.
            this.authMethods = gwClient.auth_methods(this.selectedUrl, auth);
            if (this.authMethods != null) {
                for (String method : this.authMethods) {
                    logger.debug("Method enable :" + method);
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        // "0000" is success, "0025" maps to 2030 and any other code maps to 2012.
        if (this.certListResponse != null && !this.certListResponse.getReturn_code().equals("0000")) {
            if (this.certListResponse.getReturn_code().equals("0025")) {
                throw new CapiException("User Temporary Suspended", 2030);
            }
            throw new CapiException("Invalid Credentials", 2012);
        }

    }

    /**
     *
     * @param args
     * @param tokenSoftSia
     * @throws CapiException
     */
    @Override
    public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
        // The tokenSoftSia flag is ignored, and initialization behaves exactly as with args alone.
        logger.debug("initializeLib() with tokenSoftSia parameter");
        this.initializeLib(args);
    }

    /**
     * Opens a session by requesting a temporary password with the given OTP.
     *
     * @param updateFlag not used
     * @param pin the OTP password
     * @throws it.sellatec.ellips.capi.core.CapiException on network errors or
     * rejected credentials
     */
    public void openSession(boolean updateFlag, String pin) throws CapiException {

        // Drops a stale temporary password before asking for a new one. An open session, including
        // one opened through overrideSessionPin, keeps its response until the new call replaces
        // it.
        if (!this.isSessionOpen()) {
            this.tempPwdResponse = null;
        }
        try {
            TempPwdRequest tempPwdRequest = new TempPwdRequest();

            if (this.applicationUser != null && !"".equals(this.applicationUser) && applicationPassword != null && !"".equals(applicationPassword)) {
                this.applicationAuth = new ApplicationAuth();
                applicationAuth.setApplicationuser(this.applicationUser);
                applicationAuth.setApplicationpassword(this.applicationPassword);
                auth.setAppidentity(applicationAuth);
            }

            // The OTP goes into the shared Auth object, and later sign calls overwrite it with the
            // temporary password.
            auth.setOtpPwd(pin);
            tempPwdRequest.setIdentity(auth);
            this.tempPwdResponse = gwClient.temppwd(this.selectedUrl, tempPwdRequest);
            if (this.tempPwdResponse == null) {
                throw new CapiException("Network Error", -2147483136);
            } else if (this.tempPwdResponse.getStatus().startsWith("KO-2")) {
                throw new CapiException("Invalid Credentials", 2012);
            } else if (this.tempPwdResponse.getStatus().startsWith("KO-3")) {
                throw new CapiException("Invalid Otp", 2014);
            } else if (this.tempPwdResponse.getStatus().startsWith("KO-1")) {
                throw new CapiException("Invalid Credentials", 2012);
            } else if (this.tempPwdResponse.getStatus().startsWith("KO")) {
                throw new CapiException("Errore interno :" + this.tempPwdResponse.getStatus(), 1003);
            }
        } catch (IOException e) {
            throw new CapiException("Network Error", -2147483136);
        }
    }

    /**
     * Discards the temporary password and marks the session as closed
     *
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    @Override
    public void closeSession() throws CapiException {
        logger.debug("Closing session");
        tempPwdResponse = null;
        publicSessionOpen = false;
    }

    /**
     * @return true if the session is open
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    @Override
    public boolean isSessionOpen() throws CapiException {

        // The session counts as open either when the server returned an "OK…" temporary-password
        // status, or when publicSessionOpen was set by overrideSessionPin.
        if ((tempPwdResponse != null && tempPwdResponse.getStatus().startsWith("OK"))||publicSessionOpen) {
            return true;
        }
        return false;
    }

    @Override
    public String getCert(String alias) throws CapiException {
        if (this.certListResponse != null) {
            for (Certificato cert : this.certListResponse.getCertlist()) {
                if (cert.getId().equals(alias)) {
                    // Returns the certificate content as a Base64 string. Aliases are matched
                    // exactly, and null is returned when there is no list or no match.
                    return new String(Base64.encode((cert.getContent())));
                }
            }
        }
        return null;
    }

    @Override
    public void setCert(String alias, byte[] asn1Cert, int keyUsage, boolean needOtp) throws CapiException {
        throw new CapiException("Remote Signature doesn't support setting certificates into the token", 1004);
    }

    public String installCertificate(Certificate cert) throws CapiException {
        throw new CapiException("Remote Signature doesn't support setting certificates into the token", 1004);
    }

    /**
     * @param alias The alias for retrieving private key
     * @return an Sellatec_PrivateKey object
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    @Override
    public PrivateKey getPrivateKey(String alias) throws CapiException {
        if (this.certListResponse != null) {
            for (Certificato cert : this.certListResponse.getCertlist()) {
                if (cert.getId().equals(alias)) {
                    Sellatec_PrivateKey key = new Sellatec_PrivateKey(alias);
                    // The public key is recovered by Base64 round-tripping through getCert. The
                    // cast requires an RSA certificate and throws ClassCastException for any other
                    // key type.
                    key.setPublicInfo((RSAPublicKey) (new Certificate(Base64.decode(this.getCert(alias))).getInternalCert().getPublicKey()));
                    key.setCryptoDev(this);
                    return key;
                }
            }
        }
        return null;
    }

    /**
     *
     * @param inputData
     * @param alias
     * @param mode
     * @return
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @see Token
     */
    @Override
    public byte[] doSign(byte[] inputData, String alias, int mode) throws CapiException {
        try {
            logger.debug("mode:" + mode);
            logger.debug("DigestInfo:" + new String(Base64.encode(inputData)));
            logger.debug("alias:" + alias);

            // The input must be a DER-encoded DigestInfo. Only the raw digest bytes are sent, and
            // the algorithm identifier is dropped.
            DigestInfo digestInfo = new DigestInfo(ASN1Sequence.getInstance(inputData));

            logger.debug("digest:" + new String(Base64.encode(digestInfo.getDigest())));

            SignRequest signRequest = new SignRequest();

            if (this.applicationUser != null && !"".equals(this.applicationUser) && applicationPassword != null && !"".equals(applicationPassword)) {
                this.applicationAuth = new ApplicationAuth();
                applicationAuth.setApplicationuser(this.applicationUser);
                applicationAuth.setApplicationpassword(this.applicationPassword);
                auth.setAppidentity(applicationAuth);
            }

            // Needs a temporary password from openSession or overrideSessionPin. Without one,
            // tempPwdResponse is null and this line throws NullPointerException.
            auth.setOtpPwd(this.tempPwdResponse.getTmppwd());
            signRequest.setIdentity(auth);
            signRequest.setCertID(alias);
            signRequest.setDataToSign(digestInfo.getDigest());

            SignResponse signResponse = gwClient.signop(this.selectedUrl, signRequest);
            logger.debug("return_code" + signResponse.getReturn_code());
            // Without an info middleware URL, only "0003" raises an error and other non-"0000"
            // codes return null. With one, "0002", "0025" and "0003" each map to their own error,
            // and any other code to an unknown error.
            if (gwClient.getInfoMiddlewareUrl() == null || "".equals(gwClient.getInfoMiddlewareUrl())) {
                if (!signResponse.getReturn_code().equals("0000")) {
                    if (signResponse.getReturn_code().equals("0003")) {
                        throw new CapiError("Invalid OTP", 2014);
                    }
                    return null;
                }
                return signResponse.getSignData();
            }
            if (signResponse.getReturn_code().equals("0000")) {
                return signResponse.getSignData();
            }
            if (signResponse.getReturn_code().equals("0002")) {
                throw new CapiError("Invalid Credentials", 2012);
            }
            if (signResponse.getReturn_code().equals("0025")) {
                throw new CapiError("User Temporary Suspended", 2030);
            }
            if (signResponse.getReturn_code().equals("0003")) {
                throw new CapiError("Invalid OTP", 2014);
            }

            throw new CapiError("Unknown error", -2147483136);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new CapiError("Connection errors", 91002);
        }
    }

    /**
     * Not supported by this token: always throws.
     *
     * @param inputData the data to decrypt
     * @param alias the alias of the key
     * @param mode the decrypt mode
     * @return never returns
     * @throws it.sellatec.ellips.capi.core.CapiException always
     * @see Token
     */
    public byte[] doDecrypt(byte[] inputData, String alias, int mode) throws CapiException {
        throw new CapiException("Remote Signature doesn't support the Decrypt functionality", 1004);
    }

    /**
     * @param filter a string that can be null or a String that must be
     * contained in the certificate alias
     * @param objectType must be TokenSpi.CERT_OBJECT, TokenSpi.KEY_OBJECT or
     * TokenSpi.ALL_OBJECT
     * @return a String array containing all certificates aliases of the
     * selected user
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    @Override
    public String[] listObjects(String filter, byte objectType) throws CapiException {
        if (this.certListResponse == null) {
            throw new CapiException("Session not opened", 10013);
        } else {
            try {
                // Sized for every certificate, then trimmed to the match count. For example, 3
                // certificates with 2 matching the type mask and substring filter give a 2-element
                // result.
                String[] all = new String[this.certListResponse.getCertlist().length];
                if (this.certListResponse.getCertlist().length == 0) {
                    return all;
                } else {
                    int i = 0;
                    for (Certificato cert : this.certListResponse.getCertlist()) {
                        String alias = cert.getId();
                        // getObjectType is tested as a bit mask, so objectType can combine several
                        // kinds. A null filter accepts every alias.
                        if ((this.getObjectType(alias) & objectType) != 0 && (filter == null || alias.indexOf(filter) >= 0)) {
                            all[i] = alias;
                            i++;
                        }
                    }

                    if (i == 0) {
                        return new String[0];
                    }
                    String[] filtered = new String[i];
                    for (int k = 0; k < i; k++) {
                        filtered[k] = all[k];
                    }
                    return filtered;
                }
            } catch (Exception e) {
                logger.debug(e.getMessage(), e);
                throw new CapiException("Internal error", 10040);
            }
        }
    }

    /**
     * list of strings for abilited methods for HSM
     *
     * @return the array containing authentication methods
     */
    public String[] getAuth_methods() {
        return this.authMethods;
    }

    /**
     * allow a verified signerinfo only
     *
     * @param signerinfo the signerinfo to be verified
     * @param alias the alias of the user which sign
     * @return the signerinfo
     * @throws it.sellatec.ellips.capi.core.CapiException if error occours
     */
    public byte[] verifiedSignature(byte[] signerinfo, String alias) throws CapiException {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("signerinfo:" + new String(Base64.encode(signerinfo)));
            }
            SignRequest signRequest = new SignRequest();
            // Replaces the OTP in the shared Auth with the session's temporary password. This
            // requires an open session, or tempPwdResponse is null.
            auth.setOtpPwd(this.tempPwdResponse.getTmppwd());
            signRequest.setIdentity(auth);
            signRequest.setCertID(alias);
            signRequest.setDataToSign(signerinfo);
            // P7M_SINFO sends the whole signerinfo as the data to sign, unlike doSign, which sends
            // only the digest.
            signRequest.setSignMech("P7M_SINFO");

            SignResponse signResponse = gwClient.signop(this.selectedUrl, signRequest);

            logger.debug("return_code" + signResponse.getReturn_code());
            if (signResponse.getReturn_code().equals("0000")) {
                return signResponse.getSignData();
            } else if (signResponse.getReturn_code().equals("0003")) {
                throw new CapiError("Invalid OTP", 2014);
            }

            return null;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new CapiError("Connection errors", 91002);
        }
    }

    /**
     * @param networkConfig the networkConfig to set
     */
    public static void setDefaultNetworkConfig(NetworkConfig networkConfig) {
        RemoteSignatureToken.networkConfig = networkConfig;
    }

    /**
     *
     * @return
     */
    public String getSelected_url() {
        return selectedUrl;
    }

    /**
     * Allow signature of XML in XAdES format.
     *
     * @param xml_sinfo the hash of signature
     * @param alias the alias of the user which sign
     * @return the xml_sinfo
     * @throws CapiError
     */
    public byte[] xmlVerifiedSignature(byte[] xml_sinfo, String alias) throws CapiException {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("xml_sinfo:" + new String(Base64.encode(xml_sinfo)));
            }
            SignRequest signRequest = new SignRequest();
            auth.setOtpPwd(this.tempPwdResponse.getTmppwd());
            signRequest.setIdentity(auth);
            signRequest.setCertID(alias);
            signRequest.setDataToSign(xml_sinfo);
            // Same flow as verifiedSignature, but the XML_SINFO mechanism is used for XAdES
            // signing input.
            signRequest.setSignMech("XML_SINFO");
            SignResponse signResponse = gwClient.signop(this.selectedUrl, signRequest);
            logger.debug("return_code" + signResponse.getReturn_code());
            if (signResponse.getReturn_code().equals("0000")) {
                return signResponse.getSignData();
            } else if (signResponse.getReturn_code().equals("0003")) {
                throw new CapiError("Invalid OTP", 2014);
            }
            return null;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new CapiError("Connection errors", 91002);
        }
    }

    /**
     *
     * @param tmppwd stores a temp password inside the pkcs object
     */
    public void overrideSessionPin(String tmppwd) {
        // Only the first call builds a synthetic "OK" response and marks the session open. Later
        // calls just replace the temporary password.
        if (this.tempPwdResponse == null) {
            this.tempPwdResponse = new TempPwdResponse();
            this.tempPwdResponse.setStatus("OK");
            this.tempPwdResponse.setDescription("Success");
            publicSessionOpen = true;
        }
        this.tempPwdResponse.setTmppwd(tmppwd);
    }

    /**
     *
     * @param selectedUrl
     */
    public void setSelected_url(String selectedUrl) {
        this.selectedUrl = selectedUrl;
    }

    /**
     * Not supported.
     *
     * @param parameters
     * @throws CapiException
     */
    @Override
    public void initializeLib(TokenParameters parameters) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Extended authentication is not required by this token
     */
    @Override
    public boolean requiredExtendedAuth() {
        return false;
    }

    /**
     * Not supported.
     *
     * @param updateFlag
     * @param pin
     * @param credentials
     * @return
     * @throws CapiException
     */
    @Override
    public RecoverySessionCredential openSessionWithExtendedAuth(boolean updateFlag, String pin, ExtendedCredentials credentials) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
