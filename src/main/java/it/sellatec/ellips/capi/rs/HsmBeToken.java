/*
 * Gives access to a remote HSM service for decryption. initializeLib accepts only
 * RemoteHsmInitializeParameters and picks one of up to two endpoints. It validates the identity
 * there, switching endpoint once on reply "0001". It then caches the returned certificates by id
 * as Base64 text. openSession exchanges a PIN for a session id and keeps both. doDecrypt needs
 * them and sends them with each request. Signing, the string-array initializers and PIN or PUK
 * management are refused.
 */
package it.sellatec.ellips.capi.rs;

import zalmeno.capi.hsmservice.HsmLigthwareClient;
import zalmeno.capi.hsmservice.beans.HsmCertificate;
import zalmeno.capi.hsmservice.beans.HsmDecrypt;
import zalmeno.capi.hsmservice.beans.HsmDecryptReturn;
import zalmeno.capi.hsmservice.beans.HsmOpenSession;
import zalmeno.capi.hsmservice.beans.HsmOpenSessionReturn;
import zalmeno.capi.hsmservice.beans.HsmTokenCert;
import zalmeno.capi.hsmservice.beans.HsmUtilsReturn;
import zalmeno.capi.hsmservice.beans.HsmValidateCredentials;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.provider.RemoteToken;

import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Iterator;

import org.bouncycastle.util.encoders.Base64;

public class HsmBeToken extends RemoteToken {

    public static final String TOKEN_RS = "HsmBeToken";
    private String userId;

    /**
     * Null until initializeLib succeeds in creating it; openSession and doDecrypt depend on it.
     */
    private HsmLigthwareClient lightwareClient = null;

    /**
     * The endpoint finally chosen during initialization; every later request goes to it.
     */
    private String url;
    /**
     * A non-null value marks an open session; openSession sets it and closeSession clears it.
     */
    private String sessionId;
    /**
     * Holds the PIN given to openSession, not the identity password used during initialization;
     * doDecrypt sends this value.
     */
    private String password;

    /**
     * Maps certificate id to Base64 certificate text; a repeated id keeps the last certificate
     * received.
     */
    private HashMap<String, String> certificateMap = new HashMap<>();

    public HsmBeToken() {
        super();
    }

    /**
     * Performs the full initialization, network calls included, so construction fails with the
     * same exceptions as initializeLib.
     */
    public HsmBeToken(RemoteHsmInitializeParameters params) throws CapiException {
        super();
        this.initializeLib(params);
    }

    @Override
    public void initializeLib(String[] args) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void initializeLib(TokenParameters tokenParameters) throws CapiException {
        if (tokenParameters == null) {
            throw new CapiException("Wrong args", 1001);
        }
        if (tokenParameters instanceof RemoteHsmInitializeParameters) {

            RemoteHsmInitializeParameters pars = (RemoteHsmInitializeParameters) tokenParameters;

            if (pars.getIdentity() == null) {
                throw new CapiException("Wrong args", 1001);
            }
            if (pars.getIdentity().getUserid() == null) {
                throw new CapiException("Wrong args usern", 1001);
            }
            if (pars.getIdentity().getPassword() == null) {
                throw new CapiException("Wrong args", 1001);
            }

            if (pars.getUrl1() == null) {
                throw new CapiException("Wrong args", 1001);
            }
            String url2 = null;

            // with two endpoints, pick one at random and keep the other as fallback
            if (pars.getUrl2() != null) {
                // Parity of the clock picks the order; for example, a time ending in 1000 ms
                // starts with url1, and one ending in 1001 ms starts with url2.
                if (System.currentTimeMillis() % 2 == 0) {
                    this.url = pars.getUrl1();
                    url2 = pars.getUrl2();
                } else {
                    this.url = pars.getUrl2();
                    url2 = pars.getUrl1();
                }

            } else {
                this.url = pars.getUrl1();
            }
            userId = pars.getIdentity().getUserid();
            // The network settings come from the parameters, not from a shared default.
            UrlClient urlClient = new UrlClient(pars.getNetworkConfig(), logger);

            this.lightwareClient = new HsmLigthwareClient(urlClient, logger);
            HsmValidateCredentials hvc = new HsmValidateCredentials();
            hvc.setUserid(pars.getIdentity().getUserid());
            hvc.setPassword(pars.getIdentity().getPassword());
            HsmUtilsReturn hUtilsRet = lightwareClient.validateCredentials(null, this.url, hvc);
            // Only reply "0001" from the first endpoint causes the switch, and only when a second
            // URL exists; url is switched before the second reply is checked.
            if (hUtilsRet != null && hUtilsRet.getCode() != null && hUtilsRet.getCode().equals("0001") && url2 != null) {
                hUtilsRet = lightwareClient.validateCredentials(null, url2, hvc);
                this.url = url2;
            }
            
            // Any other reply, a null reply or a null code included, aborts with code 2016 before
            // any certificate is loaded.
            if (hUtilsRet != null && hUtilsRet.getCode() != null && hUtilsRet.getCode().equals("0000")) {
                HsmTokenCert htc = new HsmTokenCert();
                htc.setUserid(pars.getIdentity().getUserid());
                htc.setPassword(pars.getIdentity().getPassword());
                HsmCertificate[] hsmCertArray = lightwareClient.tokenCert(null, this.url, htc);
                // A null array leaves the map as it was; the map is never cleared, so a second
                // initialization adds to the earlier entries.
                if (hsmCertArray != null) {
                    for (HsmCertificate hsmCert : hsmCertArray) {
                        this.certificateMap.put(hsmCert.getId(), new String(Base64.encode(hsmCert.getCertificate())));
                    }
                }
            } else {
                throw new CapiException("Hsm Failed To Logon", 2016);
            }

        } else {
            // Other parameter types raise an unchecked exception rather than a CapiException.
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }

    @Override
    public void finalizeLib() {
    }

    @Override
    public String[] getLibInfo() {
        return new String[]{"Hsm Be Service Token", "", "Ellips Hsm Be Service Token", "1.0", "Sample Mail Services", "", "Sample Mail Services", "", "Sample Mail Services"};
    }

    @Override
    public String getLabel() throws CapiException {
        throw new CapiException("Ellips Hsm Be Service Token doesn't support retrieving key's information", 1004);
    }

    @Override
    public void changePIN(String oldPin, String newPin) throws CapiException {
        throw new CapiException("Ellips Hsm Be Service Token doesn't support PIN changing", 1004);
    }

    @Override
    public void changePUK(String oldPuk, String newPuk) throws CapiException {
        throw new CapiException("Ellips Hsm Be Service Token doesn't support PUK changing", 1004);
    }

    @Override
    public void unblockPIN(String puk, String newPin) throws CapiException {
        throw new CapiException("Ellips Hsm Be Service Token doesn't support unblocking", 1004);
    }

    @Override
    public void openSession(boolean readOnly, String pin) throws CapiException {
        // When a session is already open, the call does nothing and the new PIN is not checked.
        if (this.sessionId == null) {
            HsmOpenSession hos = new HsmOpenSession();
            hos.setUserid(userId);
            hos.setPassword(pin);
            HsmOpenSessionReturn hsmr = lightwareClient.openSession(null, url, hos);
            if (hsmr == null || hsmr.getCode() == null || !hsmr.getCode().equals("0000")) {
                logger.error("cannot open session: " + (hsmr == null || hsmr.getCode() == null || !hsmr.getCode().equals("0000")));
                logger.error("return code : " + (hsmr == null ? null : hsmr.getCode()));

                // Every failure, a null reply included, is reported as code 2016.
                throw new CapiException("Invalid Pin", 2016);
            }
            this.sessionId = hsmr.getSessionid();
            this.password = pin;
        }
    }

    @Override
    public void closeSession() throws CapiException {
        logger.debug("Closing session");
        this.sessionId = null;
        this.password = null;
        this.publicSessionOpen = false;
    }

    @Override
    public boolean isSessionOpen() throws CapiException {
        // Open if a session id exists or if the inherited publicSessionOpen flag is set.
        if ((this.sessionId == null || this.sessionId.isEmpty()) && !this.publicSessionOpen) {
            return false;
        }
        return true;
    }

    @Override
    public String getCert(String alias) throws CapiException {
        if (this.certificateMap.get(alias) != null) {
            return this.certificateMap.get(alias);
        }
        return null;
    }

    @Override
    public void setCert(String certAlias, byte[] cert, int certSize, boolean setForSig) throws CapiException {
        throw new CapiException("Remote Signature doesn't support setting certificates into the token", 1004);
    }

    @Override
    public String installCertificate(Certificate cert) throws CapiException {
        throw new CapiException("Remote Signature doesn't support setting certificates into the token", 1004);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws CapiException {

        if (this.certificateMap.get(alias) != null) {
            Sellatec_PrivateKey privateKey = new Sellatec_PrivateKey(alias);
            // The cast requires the certificate to carry an RSA public key; otherwise a
            // ClassCastException escapes this method.
            privateKey.setPublicInfo((RSAPublicKey) new Certificate(Base64.decode(this.getCert(alias))).getInternalCert().getPublicKey());
            privateKey.setCryptoDev(this);
            return privateKey;
        }
        return null;
    }

    @Override
    public byte[] doSign(byte[] bytesToSign, String alias, int padType) throws CapiException {
        throw new CapiException("Remote Signature doesn't support the Decrypt functionality", 1004);
    }

    @Override
    public byte[] doDecrypt(byte[] bytesToDecrypt, String alias, int padType) throws CapiException {
        // Requires a prior successful openSession; closeSession makes this check fail again.
        if (this.sessionId == null) {
            throw new CapiException("Session not opened", 10013);
        }
        HsmDecrypt hd = new HsmDecrypt();
        hd.setUserid(userId);
        hd.setPassword(this.password);
        hd.setSessionid(sessionId);
        hd.setByteToDecrypt(bytesToDecrypt);
        HsmDecryptReturn hdr = lightwareClient.decrypt(null, this.url, hd);
        if (hdr != null && hdr.getCode() != null && hdr.getCode().equals("0000")) {
            return hdr.getDecryptedData();
        }
        logger.error("cannot decrypt: " + (hdr == null || hdr.getCode() == null || !hdr.getCode().equals("0000")));
        logger.error("return code : " + (hdr == null ? null : hdr.getCode()));
        // Reply "0002" maps to code 2015; any other failure, a null reply included, maps to 1003.
        if (hdr != null && hdr.getCode() != null && hdr.getCode().equals("0002")) {
            throw new CapiException("Internal Login", 2015);
        }
        throw new CapiException("Internal Error", 1003);
    }

    @Override
    public String[] listObjects(String pLabel, byte objType) throws CapiException {
        String[] certificateIds;

        try {
            // Ids come out in HashMap iteration order, and neither pLabel nor objType filters
            // them.
            if (this.certificateMap.size() > 0) {
                certificateIds = new String[this.certificateMap.size()];

                int index = 0;
                Iterator<String> it = this.certificateMap.keySet().iterator();
                while (it.hasNext()) {
                    certificateIds[index++] = it.next();
                }

                return certificateIds;
            }
            return new String[0];
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error", 10040);
        }

    }

    @Override
    public String generateID(String[] args) {
        // Ignores args and returns the identity's user id, which is null before initialization.
        return this.userId;
    }

    @Override
    public String[] getAuth_methods() {
        return null;
    }

    @Override
    public RecoverySessionCredential openSessionWithExtendedAuth(boolean readOnly, String recoveryCode, ExtendedCredentials credentials) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
