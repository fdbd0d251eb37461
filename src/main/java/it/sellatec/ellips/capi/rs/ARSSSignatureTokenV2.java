/*
 * Logs in to a remote signing service over HTTP and signs digests with keys held there.
 * initializeLib checks the identity and URLs, splits "user@domain" ids, and packs the values into
 * a 12-slot string array that connect reads back by index. connect builds the Auth identity, picks
 * a service URL with fallback, fetches the certificate list and the enabled auth methods, and
 * keeps the result as a LoginCache in a static map shared by every instance. openSession records
 * the OTP that doSign later sends, and getPrivateKey returns key handles linked back to this
 * token. connect must have succeeded before the other methods run, since they read login and
 * identity.
 */
package it.sellatec.ellips.capi.rs;

import zalmeno.rest.SimpleRest;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.util.map.LRUMap;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.TempPwdRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.encoders.Base64;

public class ARSSSignatureTokenV2 extends ARSSToken {
    /**
     * Static, so every instance shares it: a token built with the same credentials reuses an
     * earlier login instead of calling the service again. The constructor is given 50.
     */
    private static final LRUMap<String, LoginCache> loginCache = new LRUMap<>(50);

    public ARSSSignatureTokenV2() {
    }

    /**
     * getPrivateKey looks up an alias here before it scans the certificate list.
     */
    private HashMap<String, PrivateKey> privateKeys = new HashMap<>();

    /**
     * Runs the full initialization, including the network login, so construction fails with a
     * CapiException on bad arguments or on a network error.
     */
    public ARSSSignatureTokenV2(RemoteHsmInitializeParameters params) throws CapiException {
        initializeLib(params);
    }

    /**
     * Only the TokenParameters form is accepted. Both array forms fail with code 1004.
     */
    public void initializeLib(String[] args) throws CapiException {
        throw new CapiException("This token doesn't support this initialization mode", 1004);
    }

    public void initializeLib(String[] args, boolean ssl_validation) throws CapiException {
        throw new CapiException("This token doesn't support this initialization mode", 1004);
    }

    /**
     * The password may be null only when a delegating identity supplies its own password, and url1
     * is required. In the array, slots 0 and 1 hold the URLs, 3 to 5 the user, domain and
     * password, 7 to 9 the delegate, and 10 and 11 the basic-auth pair. Slot 2 (forced URL) and
     * slot 6 (OTP) stay null here. Parameters of any other type raise
     * UnsupportedOperationException.
     */
    public void initializeLib(TokenParameters initializationParameters) throws CapiException {
        String args[] = new String[12];
        RemoteHsmInitializeParameters params;
        if (initializationParameters instanceof RemoteHsmInitializeParameters) {
            params = (RemoteHsmInitializeParameters) initializationParameters;
            if (params == null) {
                throw new CapiException("Wrong args", 1001);
            }
            if (params.getIdentity() == null) {
                throw new CapiException("Wrong args", 1001);
            }
            if (params.getIdentity().getUserid() == null) {
                throw new CapiException("Wrong args usr", 1001);
            }
            if (params.getIdentity().getPassword() == null) {
                if (params.getIdentity().getDelegatedBy() == null) {
                    throw new CapiException("Wrong args pwd", 1001);
                } else {
                    if (params.getIdentity().getDelegatedBy().getPassword() == null) {
                        throw new CapiException("Wrong args Delegated Password", 1001);
                    }
                }
            }
            if (params.getUrl1() == null) {
                throw new CapiException("Wrong args", 1001);
            }
            urlClient = new UrlClient(params.getNetworkConfig(), logger);

            // The first slot gets a URL picked at random between url1 and url2, the second slot
            // the other one (url1 again when there is no url2)
            String app1, app2;
            // The parity of the clock picks the order. With url2 set and an odd millisecond count,
            // app1 is url2 and app2 is url1. Otherwise app1 is url1.
            if ((params.getUrl2() != null) && (System.currentTimeMillis() % 2) != 0) {
                app1 = params.getUrl2();
                app2 = params.getUrl1();
            } else {
                app2 = (params.getUrl2() != null) ? params.getUrl2() : params.getUrl1();
                app1 = params.getUrl1();
            }
            String domain_usr = params.getIdentity().getUserid();
            // lastIndexOf splits at the last "@". "alice@corp" gives at=5, userid "alice" and
            // domain "corp". An at of -1 or 0 rejects a missing "@" or an empty user, and an at at
            // the last index rejects an empty domain.
            int at = domain_usr.lastIndexOf("@");
            if ((at <= 0) || (at == (domain_usr.length() - 1))) {
                throw new CapiException("Invalid user domain, @ expected", 2012);
            }

            String domain = domain_usr.substring(at + 1);
            String userid = domain_usr.substring(0, at);
            String password = params.getIdentity().getPassword();
            args[0] = app1;
            args[1] = app2;
            args[3] = userid;
            args[4] = domain;
            args[5] = password;
            // Delegate ids follow the same "@" rule and split into slot 7 (user) and slot 8
            // (domain).
            if (params.getIdentity().getDelegatedBy() != null) {
                String domain_delegate_usr = params.getIdentity().getDelegatedBy().getUserid();
                int at_delegate = domain_delegate_usr.lastIndexOf("@");
                if ((at_delegate <= 0) || (at_delegate == (domain_delegate_usr.length() - 1))) {
                    throw new CapiException("Invalid delegated user domain, @ expected", 2012);
                }
                args[7] = domain_delegate_usr.substring(0, at_delegate);
                args[8] = domain_delegate_usr.substring(at_delegate + 1);
                args[9] = params.getIdentity().getDelegatedBy().getPassword();
            }
            // connect builds credentials from these only when both are non-empty.
            args[10] = params.getBasicAuthUser();
            args[11] = params.getBasicAuthPwd();

            connect(args, params.getNetworkConfig());

        } else {
            throw new UnsupportedOperationException("Not supported yet.");

        }

    }

    /**
     * Fails early unless slots 0, 1, 3 and 4 are set. url1 must parse as a URL. url2 and the
     * forced URL are checked only when they are non-blank.
     */
    private void connect(String[] args, NetworkConfig config) throws CapiException {
        initProviders(this);
        urlClient = new UrlClient(config, logger);
        String forcedUrl = null;
        String url2 = null;
        String url1 = null;
        if ((args[0] == null) || (args[1] == null) || (args[3] == null) || (args[4] == null)) {
            throw new CapiException("Wrong args", 1001);
        }
        try {
            url1 = argsResolver(args, 0);

            if ((url1 == null) || (url1.trim().equals(""))) {
                throw new CapiException("Not valid URL: \"" + args[1] + "\"", 1002);
            }
            new URL(url1);
            logger.debug("App1 url: " + url1);

            // The REST client is chosen once, from url1 alone. It wraps the same UrlClient, so it
            // shares its trust store and network settings.
            if (url1.contains("/rest/ArubaSignService")) {
                useRestService = true;
                simplerest = new SimpleRest(urlClient, logger);
            } else {
                useRestService = false;
            }

        } catch (MalformedURLException ex) {
            throw new CapiException("Not valid URL: \"" + args[1] + "\"", 1002);
        }
        try {
            url2 = argsResolver(args, 1);

            if ((url2 != null) && (!url2.trim().equals(""))) {
                new URL(url2);
                logger.debug("App2 url: " + url2);
            }
        } catch (MalformedURLException ex) {
            throw new CapiException("Not valid URL: \"" + args[1] + "\"", 1002);
        }
        try {
            forcedUrl = argsResolver(args, 2);

            if ((forcedUrl != null) && (!forcedUrl.trim().equals(""))) {
                new URL(forcedUrl);
                logger.debug("Forced url: " + forcedUrl);
            }
        } catch (MalformedURLException ex) {
            throw new CapiException("Not valid URL: \"" + args[2] + "\"", 1002);
        }
        user = argsResolver(args, 3);

        domain = argsResolver(args, 4);

        password = argsResolver(args, 5);

        cns_otp = argsResolver(args, 6);

        delegatedUser = argsResolver(args, 7);

        delegatedDomain = argsResolver(args, 8);

        delegatedPassword = argsResolver(args, 9);

        String basicUser = argsResolver(args, 10), basicPwd = argsResolver(args, 11);
        if ((basicUser != null) && (!basicUser.isEmpty()) && (basicPwd != null) && (!basicPwd.isEmpty())) {
            cred = new URLCredentials(basicUser, basicPwd, null, null);
        }

        // The trust store depends on the domain and is set before the first request goes out.
        urlClient.setTrustStore(ArubaTrustStore.getTSRS(domain));

        CertsListRequest certsListrequest = new CertsListRequest();

        CertListResponse certListResp = null;

        String[] auth_resp = null;
        identity = new Auth();
        identity.setDomain(domain);
        identity.setUser(user);
        // The OTP and password go into the identity only when present. The delegate fields are
        // filled only when a delegated password exists.
        if (cns_otp != null) {
            identity.setOtpPwd(cns_otp);
        }
        if (password != null) {
            identity.setUserPWD(password);
        }

        if (delegatedPassword != null) {
            identity.setDelegated_user(delegatedUser);
            identity.setDelegated_domain(delegatedDomain);
            identity.setDelegated_password(delegatedPassword);
        }
        // At least one of the user password and the delegated password is needed, since the cache
        // key below hashes whichever is present.
        if ((delegatedPassword == null) && (password == null)) {
            throw new CapiException("Wrong password", 1002);
        }

        certsListrequest.setIdentity(identity);
        // A missing delegate user or domain becomes "-". For user "alice" and domain "corp" with
        // no delegate, the key is "alicecorp--" followed by digestWithSalt of the password, so the
        // plain password never appears in the key.
        cacheKey = user + domain + ((delegatedUser != null) ? delegatedUser : "-") + ((delegatedDomain != null) ? delegatedDomain : "-") + ((password != null) ? digestWithSalt(password) : digestWithSalt(delegatedPassword));
        // The unsynchronized lookup lets a cached login return without the lock. The second lookup
        // inside the lock stops two threads with the same key from both logging in.
        login = loginCache.get(cacheKey);
        if (login != null) {
            return;
        }
        synchronized (loginCache) {
            login = loginCache.get(cacheKey);
            if (login != null) {
                return;
            }

            try {

                // A forced URL is tried alone, with no fallback to url1 or url2.
                if ((forcedUrl != null) && (!forcedUrl.trim().equals(""))) {
                    //Devo usare forzatamente l'url che mi e' stato passato
                    certListResp = certlistop(forcedUrl, certsListrequest);

                    if (certListResp == null) {
                        throw new CapiException("Network Error", -2147483136);
                    }

                } else if ((System.currentTimeMillis() % 2) != 0 && (url2 != null) && (!url2.trim().equals(""))) {
                    //Uso a rotazione le due app se ho l'url2 se non ho url2 uso sempre url1 

                    try {
                        // An IOException here is only logged, leaving certListResp null so url1 is
                        // tried next. The URL that answered is stored in forcedUrl.
                        certListResp = certlistop(url2, certsListrequest);
                    } catch (IOException ex) {
                        logger.error(ex.getMessage(), ex);
                    }

                    if (certListResp == null) {
                        certListResp = certlistop(url1, certsListrequest);
                        if (certListResp == null) {
                            throw new CapiException("Network Error", -2147483136);
                        }
                        forcedUrl = url1;
                    } else {
                        forcedUrl = url2;
                    }
                } else {
                    // Default order: url1 first, then url2 if url1 gave no response. A failure on
                    // url2 ends the login with a network error.
                    try {
                        certListResp = certlistop(url1, certsListrequest);

                    } catch (IOException ex) {
                        logger.error(ex.getMessage(), ex);
                    }

                    if (certListResp == null) {
                        if (url2 != null) {
                            try {

                                certListResp = certlistop(url2, certsListrequest);

                                if (certListResp == null) {

                                    throw new CapiException("Network Error", -2147483136);

                                }
                                forcedUrl = url2;
                            } catch (IOException ex) {

                                logger.error(ex.getMessage(), ex);
                                throw new CapiException("Network Error", -2147483136);
                            }

                        }
                    } else {
                        forcedUrl = url1;
                    }
                }

                // forcedUrl now names the URL that answered. It is stored in the LoginCache, which
                // openSession and doSign read through getSelectedUrl.
                logger.debug("Selezionato URL :" + forcedUrl);

                try {
                    // A failure to list auth methods is only logged, and the login is still cached
                    // with a null method array.
                    auth_resp = auth_methods(forcedUrl, identity);
                    for (String method : auth_resp) {
                        logger.debug("Method enable :" + method);
                    }

                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }

                // Only "0000" leads to caching. "0002" maps to code 2006, and any other code to
                // 10000, so a rejected login is never stored.
                if (!certListResp.getReturn_code().equals("0000")) {
                    if (certListResp.getReturn_code().equals("0002")) {
                        throw new CapiException("Invalid Credentials", 2006);
                    } else {
                        throw new CapiException("Invalid User", 10000);
                    }
                }
                login = new LoginCache(certListResp, auth_resp, forcedUrl);

                loginCache.put(cacheKey, login);
            } catch (IOException ex) {
                throw new CapiException("Network Error", -2147483136);
            }
        }

    }

    /**
     * The OTP is stored in sessionOtp before any request, so isSessionOpen reports true afterwards
     * unless a generic KO reply clears it. A delegated identity skips the service call entirely.
     * KO-0003 and KO-0004 drop only the session id, while any other KO- reply drops both the id
     * and the OTP and throws. An IOException is only logged.
     */
    public void openSession(boolean cns, String otp) throws CapiException {
        if (!isSessionOpen()) {
            openSession = null;
        }
        try {

            TempPwdRequest temppwdrequest = new TempPwdRequest();
            temppwdrequest.setIdentity(identity);
            identity.setOtpPwd(otp);
            sessionOtp = otp;
            if (!Util.isNullOrEmpty(identity.getDelegated_user())) {
                return;
            }

            openSession = opensession(login.getSelectedUrl(), temppwdrequest);

            if (openSession.startsWith("KO-0004")) {
                openSession = null;
            } else if (openSession.startsWith("KO-0003")) {
                openSession = null;
            } else if (openSession.startsWith("KO-0024")) {
                // session id is kept as returned
            } else if (openSession.startsWith("KO-")) {
                String error = openSession;
                openSession = null;
                sessionOtp = null;
                throw new CapiException("Error" + error, -2147483136);
            }

        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }

    }

    /**
     * True if any one of the stored OTP, the public-session flag or a session id is present.
     */
    public boolean isSessionOpen() throws CapiException {

        if (sessionOtp != null || publicSessionOpen || openSession != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the login has no certificate list or when no certificate id equals the
     * alias. On a match, the public key comes from the certificate that getCert returns as Base64.
     * setCryptoDev links the handle back to this token.
     */
    @Override
    public PrivateKey getPrivateKey(String alias) throws CapiException {
        if (login.getResp() != null) {
            if (privateKeys.get(alias) != null) {
                return privateKeys.get(alias);
            }
            for (Certificato cert : login.getResp().getCertlist()) {
                if (cert.getId().equals(alias)) {
                    Sellatec_PrivateKey res = new Sellatec_PrivateKey(alias);
                    res.setPublicInfo((RSAPublicKey) new Certificate(Base64.decode(getCert(alias))).getInternalCert().getPublicKey());
                    res.setCryptoDev(this);
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * digest must be a DER-encoded DigestInfo. Only its inner hash is sent, and the algorithm
     * identifier is dropped. input_format is only logged. The session OTP is set on the shared
     * identity before every request.
     */
    public byte[] doSign(byte[] digest, String alias, int input_format) throws CapiException {
        try {

            logger.debug("mode:" + input_format);
            logger.debug("DigestInfo:" + new String(Base64.encode(digest)));
            logger.debug("alias:" + alias);
            ASN1Sequence sequence = ASN1Sequence.getInstance(digest);
            DigestInfo digestinfo = new DigestInfo(sequence);
            logger.debug("digest:" + new String(Base64.encode(digestinfo.getDigest())));
            SignRequest signrequest = new SignRequest();
            SignResponse sr;
            signrequest.setIdentity(identity);
            identity.setOtpPwd(sessionOtp);
            signrequest.setCertID(alias);
            signrequest.setDataToSign(digestinfo.getDigest());

            sr = signop(login.getSelectedUrl(), signrequest);

            logger.debug("return_code" + sr.getReturn_code());
            if (sr.getReturn_code().equals("0000")) {
                return sr.getSignData();
            } else if (sr.getReturn_code().equals("0002")) {
                // A "0002" reply throws code 2006 but keeps the cached login.
                throw new CapiException("", 2006);
            } else {
                // Any code other than "0000" and "0002" evicts the cached login so the next
                // connect logs in again. The method then throws with the code.
                loginCache.remove(cacheKey);
                throw new CapiException("Error" + sr.getReturn_code(), -2147483136);
            }
        } catch (IOException ex) {
            // A network failure is logged and thrown as a network error.
            logger.error(ex.getMessage(), ex);
            throw new CapiException("Network Error", -2147483136);
        }
    }

    /**
     * Returns the session id from openSession: null before a session opens, after a failed open,
     * or after KO-0003/KO-0004, and the raw reply for KO-0024.
     */
    public String getOpenSessionId() {
        return this.openSession;
    }

    /**
     * Replaces the session id directly. A non-null value makes isSessionOpen report true.
     */
    public void setOpenSessionId(String openSession) {
        this.openSession = openSession;
    }


}
