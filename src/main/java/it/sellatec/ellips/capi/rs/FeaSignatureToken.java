/*
 * Signs hashes through a remote signing service. Either initializer validates the service URL,
 * user name and password, stores a transaction id, an OTP or verified session, and a suspend flag.
 * It then fetches the user's certificates into a cached list. doSign sends only the bare hash with
 * those same credentials and returns the server's signed hash. Certificate, public-key and alias
 * lookups all read the cached list. closeSession clears that list and the transaction id, so
 * listObjects and isSessionOpen report no session until initializeLib runs again.
 */
package it.sellatec.ellips.capi.rs;

import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;
import zalmeno.oss.bean.ClientCredentials;
import zalmeno.oss.bean.FeaCertificate;
import zalmeno.oss.bean.InputParams;
import zalmeno.oss.bean.ListFeaCertificateRequest;
import zalmeno.oss.bean.ListFeaCertificateResponse;
import zalmeno.oss.bean.SignDocRequest;
import zalmeno.oss.bean.SignDocResult;
import zalmeno.oss.client.OSSFERestProxy;
import zalmeno.oss.enumerators.ParamsEnum;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.SessionCredentials;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.provider.RemoteToken;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.logging.Level;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

public class FeaSignatureToken extends RemoteToken {

  public static final String TOKEN_RS = "RemoteSignatureToken";
  /**
   * Checked as a URL during initialization and passed to every listCerts and signDoc call;
   * setSelected_url can replace it without that check.
   */
  private String serviceUrl = "";
  private String password;
  private String otp;
  /**
   * Sent by doSign in place of the OTP when otp is null or empty; it may itself be null.
   */
  private String verifiedSession;

  /**
   * Shared by all instances and read each time loadCertificates builds a client, so
   * setDefaultNetworkConfig affects only loads made after it is called.
   */
  private static NetworkConfig networkConfig = new NetworkConfig();
  
  private UrlClient urlClient = null;

  private OSSFERestProxy proxy = null;

  /**
   * Null before initialization and after closeSession, which listObjects reports as an unopened
   * session; an I/O failure while loading leaves it empty instead of null.
   */
  private FeaCertificate[] certificates = null;

  /**
   * Whether this is null or empty is all that isSessionOpen looks at.
   */
  private String transactionId = null;

  /**
   * Passed on every sign request; false unless initialization set it.
   */
  private boolean suspendAfterSign = false;
  
  private URLCredentials urlCredentials = null;

  public FeaSignatureToken() {
    super();
  }
  
  /**
   * A null log keeps the inherited logger; urlCredentials goes to each proxy that loadCertificates
   * builds.
   */
  public FeaSignatureToken(Logger log, URLCredentials urlCredentials) {
    if (log != null) {
      logger = log;
    }
    this.urlCredentials = urlCredentials;
  }

  
  /**
   * Builds a fresh client and proxy on each call and replaces the certificate list. proxy is
   * assigned only here, so doSign needs a prior initializeLib. An empty or codeless response
   * throws, and so does an I/O failure.
   */
  private void loadCertificates() throws CapiException {
    ClientCredentials credentials = new ClientCredentials();
    credentials.setClientuser(user);

    if(password != null && !password.equals("")){
      credentials.setClientpwd(password);
    }
    
    urlClient = new UrlClient(networkConfig, logger);

    proxy = new OSSFERestProxy(logger, urlClient, urlCredentials, ArubaTrustStore.getTSRS(), true);

    ListFeaCertificateRequest listRequest = new ListFeaCertificateRequest();

    listRequest.setCredentials(credentials);
    listRequest.setTransactionid(transactionId);
    
    ListFeaCertificateResponse listResponse;
    try {
      listResponse = proxy.listCerts(serviceUrl, listRequest);
      // Any non-null code is accepted here, so whatever certificate array the server returns, null
      // included, replaces the list.
      if (listResponse == null || listResponse.getCode() == null) {
        logger.error("Empty Response");
        throw new CapiException("Network Error", -2147483136);
      }
      certificates = listResponse.getFeaCerts();
    } catch (IOException ex) {
      // The list is emptied before throwing, so a failed reload does not leave the previous
      // certificates in place.
      certificates = new FeaCertificate[0];
      java.util.logging.Logger.getLogger(FeaSignatureToken.class.getName()).log(Level.SEVERE, null, ex);
      throw new CapiException("Network Error", -2147483136);
    }
  }

   @Override
  public void initializeLib(String[] args) throws CapiException {
      // Index 2 is not checked here; an empty password is rejected further down. Indexes 7 to 9
      // are looked at only when the verified session at 5 is null, and a slot past the array end
      // counts as null.
      if (args == null || args.length < 5 || args[0] == null || args[1] == null || args[3] == null
              || args[4] == null
              || (argsResolver(args, 5) == null && (argsResolver(args, 7) == null || argsResolver(args, 8) == null || argsResolver(args, 9) == null))) {
          throw new CapiException("Wrong args", 1001);
      }
     try {
      serviceUrl = argsResolver(args, 0);
      if (Util.isNullOrEmpty(serviceUrl)) {
        throw new CapiException("Empty URL: \"" + args[0] + "\"", 1002);        
      }
      // Built only to check the syntax and then dropped; for example a string with no scheme, such
      // as "host/path", fails here and is reported with code 1002.
      new URL(serviceUrl);
      logger.debug("Selected url: " + serviceUrl);
      
      
    } catch (MalformedURLException e) {
      throw new CapiException("Not valid URL: \"" + args[0] + "\"", 1002);
    }
    user = argsResolver(args, 1);
    if (Util.isNullOrEmpty(user)) {
      throw new CapiException("Wrong Username", 1002);      
    }
    password = argsResolver(args, 2);
    if (Util.isNullOrEmpty(password)) {
      throw new CapiException("Wrong Password", 1002);
    }

    // A null transaction id is accepted; it only makes isSessionOpen return false.
    transactionId = argsResolver(args, 3);

    otp = argsResolver(args, 4);

    verifiedSession = argsResolver(args, 5);

    // Compared case-insensitively: "TRUE" gives true, while "yes" or a missing slot gives false.
    suspendAfterSign = argsResolver(args, 6) != null ? argsResolver(args, 6).equalsIgnoreCase("true") : false ;
    
    // Runs last, so the credentials and transaction id it reads are already set; if it fails,
    // those fields stay assigned.
    loadCertificates();
  }

  @Override
  public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
    logger.debug("initializeLib() with tokenSoftSia parameter");
    initializeLib(args);
  }
  
    @Override
  public void initializeLib(TokenParameters tokenParameters) throws CapiException {
    // Also rejects null, because instanceof is false for a null reference.
    if( !(tokenParameters instanceof FeaInitializeParameters)) {
      throw new CapiException("Wrong args", 1001);
    }
    try {
      serviceUrl = ((FeaInitializeParameters) tokenParameters).getServiceUrl();
      if (Util.isNullOrEmpty(serviceUrl)) {
        throw new CapiException("Empty URL: \"" + ((FeaInitializeParameters) tokenParameters).getServiceUrl() + "\"", 1002);        
      }
      new URL(serviceUrl);
      logger.debug("Selected url: " + serviceUrl);
      
      
    } catch (MalformedURLException e) {
      throw new CapiException("Not valid URL: \"" + ((FeaInitializeParameters) tokenParameters).getServiceUrl() + "\"", 1002);
    }
    user = ((FeaInitializeParameters) tokenParameters).getUsername();
    if (Util.isNullOrEmpty(user)) {
      throw new CapiException("Wrong Username", 1002);      
    }
    password = ((FeaInitializeParameters) tokenParameters).getPassword();
    if (Util.isNullOrEmpty(password)) {
      throw new CapiException("Wrong Password", 1002);
    }

    transactionId = ((FeaInitializeParameters) tokenParameters).getTransactionId();

    otp = ((FeaInitializeParameters) tokenParameters).getOtp();

    verifiedSession = ((FeaInitializeParameters) tokenParameters).getVerifiedSession();

    suspendAfterSign = ((FeaInitializeParameters) tokenParameters).isSuspendAfterSign() ;
    
    // Same certificate load as the string-array path, so both initializers leave the token in the
    // same state.
    loadCertificates();
  }

  @Override
  public String[] getLibInfo() {
    return new String[]{"FEA Signature", "", "Ellips FEA Signature Token", "1.0", "Example Trust Services", "", "Example Trust Services", "", "Example Trust Services"};
  }

  @Override
  public void openSession(boolean readOnly, String pin) throws CapiException {
    throw new CapiException("openSession not supported", 1004);
  }

  @Override
  public void closeSession() throws CapiException {
    logger.debug("Closing session");
    // The proxy and credentials are kept; getCert and getPublicKey return null and listObjects
    // throws until the list is reloaded.
    certificates = null;
    transactionId = null;
    publicSessionOpen = false;
  }

  @Override
  public boolean isSessionOpen() throws CapiException {
    if (!Util.isNullOrEmpty(transactionId)) {
      return true;
    }
    return false;
  }

  @Override
  public String getCert(String alias) throws CapiException {

    if (alias == null || certificates == null || certificates.length == 0) {
      return null;
    }
    // Linear scan that returns the first matching alias as Base64 text of the certificate bytes;
    // if two certificates share an alias, only the first is ever returned.
    for (FeaCertificate cert : certificates) {
      if (cert.getAlias().equals(alias)) {
        return new String(Base64.encode(cert.getCertificate()));
      }
    }
    return null;

  }

  @Override
  public void setCert(String certAlias, byte[] cert, int certSize, boolean setForSig) throws CapiException {
    throw new CapiException("Remote Signature doesn't support setting certificates into the token", 1004);
  }

  @Override
  public String installCertificate(Certificate cert) throws CapiException {
    throw new CapiException("Remote Signature doesn't support install certificates into the token", 1004);
  }
  
  @Override
  public PublicKey getPublicKey(String alias) throws CapiException {
    if (certificates == null || certificates.length <= 0 || alias == null) {
      return null;
    }
    for (FeaCertificate cert : certificates) {
      if (alias.equals(cert.getAlias())) {
        // Parses the certificate bytes anew on each call and returns the key from that
        // certificate.
        return new Certificate(cert.getCertificate()).getPublicKey();
      }
    }
    return null;
  }
  
  @Override
  public PrivateKey getPrivateKey(String alias) throws CapiException {
    if (certificates == null || certificates.length <= 0) {
      return null;
    }
    // Built even when no certificate matches the alias, in which case its public info is null;
    // setCryptoDev binds the handle to this token.
    Sellatec_PrivateKey pk = new Sellatec_PrivateKey(alias);
    pk.setCryptoDev(this);
    pk.setPublicInfo(this.getPublicKey(alias));
    return pk;
  }

  /**
   * digestInfo must be a DER DigestInfo. Only the bare hash inside it is sent; the algorithm
   * identifier is not. Code "0000" returns the server's signed hash, while "0003" and "1030"
   * throw, as does an I/O failure. Any other code returns null.
   */
  @Override
  public byte[] doSign(byte[] digestInfo, String alias, int padding_type) throws CapiException {
    try {
      logger.debug("mode:" + padding_type);

      logger.debug("DigestInfo:" + new String(Base64.encode(digestInfo)));
      logger.debug("alias:" + alias);

      // ASN1Sequence.getInstance throws an unchecked exception on bytes that are not a DER
      // sequence; only IOException is caught below.
      DigestInfo digest = new DigestInfo(ASN1Sequence.getInstance(digestInfo));
      logger.debug("digest:" + new String(Base64.encode(digest.getDigest())));

      SignDocRequest request = new SignDocRequest();

      ClientCredentials credentials = new ClientCredentials();
      credentials.setClientuser(user);
      // Unlike loadCertificates, this sets the password unconditionally.
      credentials.setClientpwd(password);
      
      request.setCredentials(credentials);
      request.setTransactionid(transactionId);
      request.setSuspendAfterSign(suspendAfterSign);
      InputParams[] params = new InputParams[1];
      InputParams param = new InputParams();
      // an OTP takes precedence over an already verified session
      if (otp != null && !"".equals(otp)) {
        param.setName(ParamsEnum.OTP);
        param.setValue(otp);
      } else {
        param.setName(ParamsEnum.VERIFIEDSESSION);
        param.setValue(verifiedSession);
      }
      params[0] = param;
      request.setParams(params);

      request.setDocumenthash(digest.getDigest());

      // Uses the proxy built by the last loadCertificates call.
      SignDocResult result = proxy.signDoc(serviceUrl, request);
      logger.debug("return_code" + result.getCode());
      if (result.getCode().equals("0000")) {
        return result.getSignedhash();
      } else if (result.getCode().equals("0003")) {
        throw new CapiException("Invalid OTP", 2014);
      } else if (result.getCode().equals("1030")) {
        throw new CapiException("Max Signed Reached", 10040);
      }
    } catch (IOException ex) {
      logger.error(ex.getMessage(), ex);
      throw new CapiException("Network Error", -2147483136);
    }

    return null;
  }

  @Override
  public byte[] doDecrypt(byte[] bytesToDecrypt, String alias, int padding_type) throws CapiException {
    throw new CapiException("Remote Signature doesn't support the Decrypt functionality", 1004);
  }

  @Override
  public String[] listObjects(String plabel, byte objType) throws CapiException {
    String[] aliases;
    // A null list means initializeLib has not run or closeSession has cleared it.
    if (certificates == null) {
      throw new CapiException("Session not opened", 10013);
    }
    try {
      // Sized for the case where every certificate matches, then trimmed to the i entries actually
      // filled; for example, 3 certificates with 2 matches return a 2-element array.
      aliases = new String[certificates.length];
      if (certificates.length == 0) {
        return aliases;
      }
      int i = 0;
      for (FeaCertificate cert : certificates) {
        String alias = cert.getAlias();
        int objectType = this.getObjectType(alias);
        // objType is a bit mask tested against the type the base class reports for each alias;
        // plabel matches as a substring anywhere in the alias, and null matches every alias.
        if ((objectType & objType) != 0) {
          if (plabel == null || alias.indexOf(plabel) >= 0) {
            aliases[i++] = alias;
          }
        }
      }
      if (i == 0) {
        return new String[0];
      }
      String[] tmp = new String[i];
      for (int k = 0; k < i; ++k) {
        tmp[k] = aliases[k];
      }
      return tmp;
    } catch (Exception e) {
      logger.debug(e.getMessage(), e);
      throw new CapiException("Internal error", 10040);
    }
  }

  @Override
  public SessionCredentials openSessionWithExtendedAuth(boolean readOnly, String pin, ExtendedCredentials extendedCredentials) throws CapiException {
    // Returns null and opens nothing.
    return null;
  }

  @Override
  public void resetToken(String puk) throws CapiException {
  }

  @Override
  public String certReq(X500Name name, PublicKey pubKey, PrivateKey privKey, Provider provider) throws CapiException {
    return null;
  }

  @Override
  public byte[] generateCertificateRequest(KeyType pKeytype, KeyAlgo pKeyAlgo, int pKeysize, String pSubjectname, GeneralNames[] pSubjectAltNames, String pChallengePassword) throws CapiException {
    // Returns an empty array and makes no request.
    return new byte[0];
  }

  /**
   * Static, so the change applies to every instance's next certificate load.
   */
  public static void setDefaultNetworkConfig(NetworkConfig config) {
    networkConfig = config;
  }

  public String getSelected_url() {
    return serviceUrl;
  }

  public void setSelected_url(String selected_url) {
    this.serviceUrl = selected_url;
  }

    @Override
    public String certReq(String label, X500Name subjectDN) throws CapiException {
     throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String certReq(X500Name x500dn, PublicKey pubk, PrivateKey privk, String algorithm) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public CertificationRequest generatePKCS10CertificationRequest(X500Name x500dn, PublicKey pubk, PrivateKey privk) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
