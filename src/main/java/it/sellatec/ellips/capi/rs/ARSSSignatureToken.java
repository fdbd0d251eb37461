/*
 * Lets a remote signing service act as a signing token whose private keys stay on the server.
 * initializeLib reads a positional argument array, builds an Auth identity, asks one of up to two
 * service URLs for the user's certificate list and stores the answer with the URL that responded
 * in a static LRU map shared by all instances. The later calls all read that cached login or the
 * identity it built, so an initializeLib overload must run first. openSession stores an OTP and,
 * for non-delegated users, opens a server session. getPrivateKey wraps a listed certificate id in
 * a key bound to this token, and doSign sends the digest inside a DigestInfo to the selected URL.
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

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.DigestInfo;

@Deprecated
public class ARSSSignatureToken extends ARSSToken {

    /**
     * Static, so logins are shared across every instance. Keyed by cacheKey, which is built from
     * the user name and a salted digest of the password in use, and created with size 50.
     */
    private final static LRUMap<String, LoginCache> loginCache = new LRUMap<String, LoginCache>(50);
    /**
     * Read each time initializeLib builds its UrlClient, so setDefaultNetworkConfig only affects
     * initializations that run after it.
     */
    private static NetworkConfig networkConfig = new NetworkConfig();

    /**
     * Fills the positional layout that initializeLib reads. url1 goes into both slot 0 and slot 1,
     * so the fallback URL is the same server. Slot 2 (forced URL) and slot 6 (OTP) stay null.
     */
    public ARSSSignatureToken(String user, String domain, String password,
            String delegated_user, String delegated_domain, String delegated_password,
            String url1, String href1user, String href1password) throws CapiException {
        String[] args = new String[12];
        args[0] = url1;
        args[1] = url1;
        args[3] = user;
        args[4] = domain;
        args[5] = password;
        args[7] = delegated_user;
        args[8] = delegated_domain;
        args[9] = delegated_password;
        args[10] = href1user;
        args[11] = href1password;

        initializeLib(args);
    }

    /**
     * Leaves the token uninitialized; an initializeLib overload must be called before any session
     * or signing method.
     */
    public ARSSSignatureToken() {
        super();
    }

    /**
     * Slots: 0 primary URL, 1 secondary URL, 2 forced URL, 3 user, 4 domain, 5 password, 6 OTP,
     * 7-9 delegated user, domain and password, 10-11 HTTP credentials. Slots 0, 1, 3 and 4 are
     * mandatory; the password is checked later, when the identity is built.
     */
    public void initializeLib(String[] args) throws CapiException {

        initProviders(this);
        // A fresh client is created on every call, even when the login is later found in the
        // cache.
        urlClient = new UrlClient(networkConfig, logger);

        if (args == null || args.length < 5
                || args[0] == null
                || args[1] == null
                || args[3] == null || args[4] == null) {
            throw new CapiException("Wrong args", 1001);
        } else {
            String url1 = null;
            String url2 = null;
            String forced_url = null;

            // === URL ===
            try {
                url1 = argsResolver(args, 0);
                // A blank primary URL is rejected with the same code, 1002, as a malformed one.
                if (url1 == null || url1.trim().equals("")) {
                    throw new CapiException("Not valid URL: \"" + args[1] + "\"", 1002);
                }
                // The URL object is built only to validate syntax and is then discarded.
                new URL(url1);
                logger.debug("App1 url: " + url1);

                // automaticamente può essere il servizio rest
                if (url1.contains("/rest/ArubaSignService")) {
                    useRestService = true;
                    simplerest = new SimpleRest(urlClient, logger);
                } else {
                    useRestService = false;
                }
            } catch (MalformedURLException e) {
                throw new CapiException("Not valid URL: \"" + args[1] + "\"", 1002);
            }

            try {
                url2 = argsResolver(args, 1);
                // The secondary and forced URLs are optional and are validated only when
                // non-blank.
                if (url2 != null && !url2.trim().equals("")) {
                    new URL(url2);
                    logger.debug("App2 url: " + url2);
                }
            } catch (MalformedURLException e) {
                throw new CapiException("Not valid URL: \"" + args[1] + "\"", 1002);
            }

            try {
                forced_url = argsResolver(args, 2);
                if (forced_url != null && !forced_url.trim().equals("")) {
                    new URL(forced_url);
                    logger.debug("Forced url: " + forced_url);
                }
            } catch (MalformedURLException e) {
                throw new CapiException("Not valid URL: \"" + args[2] + "\"", 1002);
            }

            user = argsResolver(args, 3);
            domain = argsResolver(args, 4);

            password = argsResolver(args, 5);
            cns_otp = argsResolver(args, 6);

            delegatedUser = argsResolver(args, 7);
            delegatedDomain = argsResolver(args, 8);
            delegatedPassword = argsResolver(args, 9);
            String href1user = argsResolver(args, 10);
            String href1password = argsResolver(args, 11);

            // HTTP credentials are attached only when both user and password are non-empty;
            // otherwise cred is left untouched.
            if (href1user != null && !href1user.isEmpty() && href1password != null && !href1password.isEmpty()) {
                cred = new URLCredentials(href1user, href1password, null, null);
            }

            // The trust store is chosen by the login domain.
            urlClient.setTrustStore(ArubaTrustStore.getTSRS(domain));

            CertsListRequest request = new CertsListRequest();

            CertListResponse resp = null;
			/* Authentication identity */
            String[] auth_methods = null;
            identity = new Auth();
            identity.setDomain(this.domain);
            identity.setUser(this.user);

            if (cns_otp != null) {
                identity.setOtpPwd(cns_otp);
            }
            // A plain password takes precedence: the delegated fields are set only when password
            // is null, and having neither throws 1002.
            if (password != null) {
                identity.setUserPWD(password);

            } else if (delegatedPassword != null) {
                identity.setDelegated_user(delegatedUser);
                identity.setDelegated_domain(delegatedDomain);
                identity.setDelegated_password(delegatedPassword);
            } else {
                throw new CapiException("Wrong Password", 1002);
            }
            request.setIdentity(identity);

            // Example: user "u1" logging in with a password gives key "u1" followed by the salted
            // digest of that password. The domain is not part of the key.
            cacheKey = identity.getUser() + (identity.getUserPWD() != null ? digestWithSalt(identity.getUserPWD()) : digestWithSalt(identity.getDelegated_password()));

            // Double-checked lookup: the unsynchronized hit avoids the lock, and the recheck
            // inside it stops two threads from logging in twice. A hit returns early, so no
            // certificate list or auth-method request is made.
            login = loginCache.get(cacheKey);
            if (login != null) {
                return;
            }
            // The lock is the whole map, so network logins for different keys also run one at a
            // time.
            synchronized (loginCache) {
                login = loginCache.get(cacheKey);
                if (login != null) {
                    return;
                }

                // With a forced URL only that server is tried: a null answer or an IOException
                // becomes "Network Error" with no fallback.
                if (forced_url != null && !forced_url.trim().equals("")) {
                    try {
                        resp = certlistop(forced_url, request);
                        if (resp == null) {
                            throw new CapiException("Network Error", -2147483136);
                        }
                    } catch (IOException e) {
                        throw new CapiException("Network Error", -2147483136);
                    }
                } else {
                    // a caso si sceglie se provare prima url2 o url1
                    if (System.currentTimeMillis() % 2 != 0 && url2 != null && !url2.trim().equals("")) {
                        try {
                            resp = certlistop(url2, request);
                            forced_url = url2;
                        } catch (IOException e) {
                            logger.error(e.getMessage(), e);
                        }

                        if (resp == null) {
                            try {
                                resp = certlistop(url1, request);
                                forced_url = url1;
                                if (resp == null) {
                                    throw new CapiException("Network Error", -2147483136);
                                }
                            } catch (IOException e) {
                                throw new CapiException("Network Error", -2147483136);
                            }
                        }
                    } else {
                        // url1 first, url2 as fallback
                        try {
                            resp = certlistop(url1, request);
                        } catch (IOException e) {
                            logger.error(e.getMessage(), e);
                        }

                        if (resp == null) {
                            if (url2 != null) {
                                try {
                                    resp = certlistop(url2, request);
                                    if (resp == null) {
                                        throw new CapiException("Network Error", -2147483136);
                                    }
                                    forced_url = url2;
                                } catch (IOException e) {
                                    logger.error(e.getMessage(), e);
                                    throw new CapiException("Network Error", -2147483136);
                                }
                            }
                        } else {
                            forced_url = url1;
                        }
                    }
                }

                // forced_url now names the server that answered and is stored as the selected URL
                // used by openSession and doSign.
                logger.debug("Selezionato URL :" + forced_url);
                try {
                    // An IOException here is only logged and leaves auth_methods null.
                    auth_methods = auth_methods(forced_url, identity);
                    for (String method : auth_methods) {
                        logger.debug("Method enable :" + method);
                    }
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }

                // "0025" is reported as a suspended user and any other code but "0000" as invalid
                // credentials. A null resp raises nothing here.
                if (resp != null) {
                    if (!resp.getReturn_code().equals("0000")) {
                        if (resp.getReturn_code().equals("0025")) {
                            throw new CapiException("User Temporary Suspended", 2030);
                        } else {
                            throw new CapiException("Invalid Credentials", 2006);
                        }
                    }
                }
                // Stored inside the lock, so later initializations with the same key return at
                // either early check.
                login = new LoginCache(resp, auth_methods, forced_url);
                loginCache.put(cacheKey, login);
            }
        }
    }

    /**
     * The flag is ignored apart from the log line.
     */
    public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
        logger.debug("initializeLib() with tokenSoftSia parameter");
        initializeLib(args);
    }

    /**
     * Only RemoteHsmInitializeParameters are accepted; it needs a userid plus either a password or
     * a delegating identity that has one. Any other type throws UnsupportedOperationException.
     */
    public void initializeLib(TokenParameters params) throws CapiException {
        if (params instanceof RemoteHsmInitializeParameters) {
            RemoteHsmInitializeParameters rparams = (RemoteHsmInitializeParameters) params;
            if (rparams == null) {
                throw new CapiException("Wrong args", 1001);
            }
            if (rparams.getIdentity() == null) {
                throw new CapiException("Wrong args", 1001);
            }
            if (rparams.getIdentity().getUserid() == null) {
                throw new CapiException("Wrong args userid", 1001);
            }
            if (rparams.getIdentity().getPassword() == null) {
                if (rparams.getIdentity().getDelegatedBy() == null) {
                    throw new CapiException("Wrong args Password", 1001);
                }
                if (rparams.getIdentity().getDelegatedBy().getPassword() == null) {
                    throw new CapiException("Wrong args Delegated Password", 1001);
                }
            }
            if (rparams.getUrl1() == null) {
                throw new CapiException("Wrong args", 1001);
            }

            // When both URLs are given, one is picked at random for the first slot and the other
            // goes to the second as fallback; with one URL both slots hold it.
            String url1;
            String url2 = null;
            if (rparams.getUrl2() != null) {
                if (System.currentTimeMillis() % 2 == 0) {
                    url1 = rparams.getUrl1();
                    url2 = rparams.getUrl2();
                } else {
                    url1 = rparams.getUrl2();
                    url2 = rparams.getUrl1();
                }
            } else {
                url1 = rparams.getUrl1();
            }

            String userid = rparams.getIdentity().getUserid();
            // The userid is split on its last '@'. Example: "u1@dom" gives user "u1" and domain
            // "dom"; no '@' throws 2012.
            int at = userid.lastIndexOf("@");
            if (at == -1) {
                throw new CapiException("Invalid User Axpect @", 2012);
            }
            this.domain = userid.substring(at + 1);
            this.user = userid.substring(0, at);
            this.password = rparams.getIdentity().getPassword();

            String[] args;
            // The delegating userid is split the same way into slots 7 and 8, which is why this
            // array needs 10 slots instead of 6.
            if (rparams.getIdentity().getDelegatedBy() != null) {
                String delegatedsubject = rparams.getIdentity().getDelegatedBy().getUserid();
                int atDelegate = delegatedsubject.lastIndexOf("@");
                if (atDelegate == -1) {
                    throw new CapiException("Invalid Delegated ID Axpect @", 2012);
                }
                this.delegatedPassword = rparams.getIdentity().getDelegatedBy().getPassword();
                args = new String[10];
                args[7] = delegatedsubject.substring(0, atDelegate);
                args[8] = delegatedsubject.substring(atDelegate + 1);
                args[9] = delegatedPassword;
            } else {
                args = new String[6];
            }

            args[0] = url1;
            // With a single URL, slot 1 repeats it so the mandatory-slot check in initializeLib
            // passes.
            args[1] = url2 != null ? url2 : url1;
            args[3] = user;
            args[4] = domain;
            args[5] = password;

            initializeLib(args);
        } else {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Stores the OTP for later signing. For non-delegated users it also requests a temporary
     * session from the selected URL, so initializeLib must have set login.
     */
    public void openSession(boolean cns, String otp) throws CapiException {

        if (!isSessionOpen()) {
            openSession = null;
        }

        try {
            TempPwdRequest req = new TempPwdRequest();
            req.setIdentity(identity);
            // The OTP is stored before the delegated check, so delegated users still carry it into
            // doSign.
            identity.setOtpPwd(otp);
            sessionOtp = otp;
            if (!Util.isNullOrEmpty(identity.getDelegated_user())) {
                // con gli utenti delegati non fa nulla, verra chiesto al momento della firma
                return;
            }
            openSession = opensession(login.getSelectedUrl(), req);
            // KO-0004 and KO-0003 clear only the session string and keep sessionOtp, so
            // isSessionOpen still returns true. Any other KO- code clears both and throws.
            if (openSession.startsWith("KO-0004") || openSession.startsWith("KO-0003")) {
                openSession = null;
            } else if (openSession.startsWith("KO-")) {
                String error = openSession;
                openSession = null;
                sessionOtp = null;
                throw new CapiException("Error" + error, -2147483136);
            }

        } catch (IOException e) {
            // A network failure is only logged; sessionOtp stays set.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Purely local: true once an OTP has been stored or publicSessionOpen is set, without asking
     * the server.
     */
    public boolean isSessionOpen() throws CapiException {
        if (sessionOtp != null || publicSessionOpen) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when there is no certificate list or no entry has this id. The public key comes
     * from the base64-decoded certificate and is cast to an RSA key.
     */
    @Override
    public PrivateKey getPrivateKey(String id) throws CapiException {
        if (login.getResp() != null) {
            for (Certificato cs : login.getResp().getCertlist()) {
                if (cs.getId().equals(id)) {
                    Sellatec_PrivateKey key = new Sellatec_PrivateKey(id);
                    key.setPublicInfo((java.security.interfaces.RSAPublicKey) ((new Certificate(org.bouncycastle.util.encoders.Base64.decode(getCert(id))).getInternalCert()).getPublicKey()));
                    // Binds the key to this token.
                    key.setCryptoDev(this);
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * digestinfo must be a DER-encoded DigestInfo. Only its raw digest is sent, and
     * digestAlgorithm is only logged.
     */
    public byte[] doSign(byte[] digestinfo, String id, int digestAlgorithm) throws CapiException {
        try {
            logger.debug("mode:" + digestAlgorithm);
            logger.debug("DigestInfo:" + new String(org.bouncycastle.util.encoders.Base64.encode(digestinfo)));
            logger.debug("alias:" + id);

            ASN1Sequence sequence = ASN1Sequence.getInstance(digestinfo);
            DigestInfo di = new DigestInfo(sequence);
            logger.debug("digest:" + new String(org.bouncycastle.util.encoders.Base64.encode(di.getDigest())));

            SignRequest request = new SignRequest();
            request.setIdentity(identity);
            // The stored session OTP is copied onto the shared identity before each request.
            identity.setOtpPwd(sessionOtp);
            request.setCertID(id);
            request.setDataToSign(di.getDigest());

            SignResponse resp = signop(login.getSelectedUrl(), request);

            logger.debug("return_code" + resp.getReturn_code());
            if (!resp.getReturn_code().equals("0000")) {
                // Return code "0005" throws 2006, the invalid-credentials code, and keeps the
                // cached login.
                if (resp.getReturn_code().equals("0005")) {
                    throw new CapiException("", 2006);
                } else {
                    // Any failure other than "0005" evicts the cached login, so the next
                    // initialization with the same credentials logs in again; the method then
                    // throws with the code.
                    loginCache.remove(cacheKey);
                    throw new CapiException("Error" + resp.getReturn_code(), -2147483136);
                }
            } else {
                return resp.getSignData();
            }
        } catch (IOException e) {
            // Network failures are logged and rethrown as "Network Error"; unlike server errors
            // they keep the cached login.
            logger.error(e.getMessage(), e);
            throw new CapiException("Network Error", -2147483136);
        }
    }

    /**
     * Sets the default network config used for new connections.
     */
    public static void setDefaultNetworkConfig(NetworkConfig conf) {
        // Static, so the new config applies to every instance whose initializeLib runs after this
        // call.
        networkConfig = conf;
    }

}
