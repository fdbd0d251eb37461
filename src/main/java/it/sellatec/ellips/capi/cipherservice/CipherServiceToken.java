/*
 * Presents a TokenSpi implementation whose token operations carry no behaviour: it holds no
 * fields, and most methods throw UnsupportedOperationException. The only methods that return
 * normally are the two String[] initializeLib overloads and finalizeLib, which do nothing,
 * requiredExtendedAuth, which reports false, and generateCertificateRequest, which gives an empty
 * byte array. UnsupportedOperationException is unchecked and is not a CapiException, so it passes
 * through handlers written only for the declared exception. No call order is needed, since nothing
 * is stored between calls.
 */
package it.sellatec.ellips.capi.cipherservice;

import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;

public class CipherServiceToken extends TokenSpi {

    /**
     * No state is set up, so instances built by either constructor behave identically.
     */
    public CipherServiceToken() {

    }

    /**
     * All three arguments are ignored and nothing is stored; the object is the same as one from
     * the no-argument constructor.
     */
    public CipherServiceToken(String nomeMobileService, String location, String suitability) {
    }


    /**
     * Returns without doing anything, so initialization never fails here even though the later
     * token operations still throw.
     */
    public void initializeLib(String[] pars) throws CapiException {
    }


    public String[] getLibInfo() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * The debug flag is ignored like the parameters; the behaviour matches the single-argument
     * overload.
     */
    public void initializeLib(String[] pars, boolean initDebug) throws CapiException {
    }


    /**
     * With nothing to release, this can be called repeatedly, or without prior initialization, and
     * has no effect.
     */
    public void finalizeLib() {
    }


    public String getLibName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Callers probing for a token get an unchecked exception here rather than true or false.
     */
    public boolean isTokenInserted() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public String getLabel() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public String getSerialNumber() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public long getFreeSpace() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public void changePIN(String oldPin, String newPin) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public void changePUK(String oldPuk, String newPuk) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public long getMaxRSAKeyLength() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public long getMinRSAKeyLength() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public void unblockPIN(String puk, String newPin) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public long getMaxPINLen() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public long getMinPINLen() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Each session-opening method in this class throws, including the PIN, timeout, auth-path,
     * public and extended-auth variants, so no session can be opened.
     */
    public void openSession(boolean mode, String pin) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public void openSession(boolean mode, String authMethod, int timeout) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public void openSessionAuthPath(boolean userInput) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public void openPublicSession() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public void closeSession() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Session state cannot be queried either, so code that checks this before opening a session
     * fails at this call.
     */
    public boolean isSessionOpen() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public byte[] getData(String label) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public void setData(String label, byte[] data, int quota) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public String getCert(String label) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public void setCert(String cert, byte[] sn, int quota, boolean trusted) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public String installCertificate(Certificate cert) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public boolean canImport() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public boolean canExport(String label) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public int canUnblock() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public void genKeyPair(String algorithm, int keyLen, int quota, int expires) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public void genKeyPair(String label, KeyAlgo keyAlgo, int quota, int expires, int keyType) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public String impCred(String certificate, PrivateKey csk, int expires, int keyType) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public PrivateKey expCred(String label) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public PublicKey getPublicKey(String keyLabel) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public PrivateKey getPrivateKey(String certId) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public void instCert(String certificate, Certificate cert, boolean min, boolean min1) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public int getKeyUsage(String certificate, boolean id) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public int getKeyLength(String certificate) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Signing and decryption both throw before any use of the data, certificate label or algorithm
     * code.
     */
    public byte[] doSign(byte[] data, String certificate, int algorithm) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public byte[] doDecrypt(byte[] data, String certificate, int algorithm) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public String[] listObjects(String filter, byte dataType) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public void deleteObject(String target) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public byte getObjectType(String fullObjectId) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public String getObjectID(String target) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public int getObjectSize(String target) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public void renameObject(String oldObjectId, String newObjectId, int objectType) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public void setCert(String keyLabel, Certificate cert, int keyLength, byte[] id, boolean replace) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public void setCkaId(String certificate, String id, byte[] newId) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public boolean exist(String label) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Declares no checked exception, so the unchecked exception is its only failure mode.
     */
    public String generateID(String[] parts) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Although Exception is declared, the actual failure is always the unchecked
     * UnsupportedOperationException.
     */
    public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey publicKey, PrivateKey csk) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public String certReq(X500Name subject, PublicKey publicKey, PrivateKey csk, String algorithmName) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public String certReq(String privateKeyAlias, X500Name subject) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Ignores every argument and returns a new zero-length array, never null. A caller can tell
     * that no request was produced by checking for length 0, but no error is reported.
     */
    public byte[] generateCertificateRequest(KeyType kt, KeyAlgo ka, int kl, String i, GeneralNames[] alts, String sn) throws CapiException {
        return new byte[0];
    }


    /**
     * Unlike the String[] overloads, which return silently, initialization through TokenParameters
     * throws.
     */
    public void initializeLib(TokenParameters parameters) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Reports that extended authentication is not required. This holds for every instance, since
     * there is no state to vary it.
     */
    public boolean requiredExtendedAuth() {
        return false;
    }


    @Override
    public RecoverySessionCredential openSessionWithExtendedAuth(boolean mode, String authMethod, ExtendedCredentials credentials) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public String certReq(X500Name subject, PublicKey publicKey, PrivateKey csk, Provider provider) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * A token reset with a PUK is not available, in the same way as unblockPIN, changePIN and
     * changePUK.
     */
    public void resetToken(String puk) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
