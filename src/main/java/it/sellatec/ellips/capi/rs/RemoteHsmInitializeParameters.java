package it.sellatec.ellips.capi.rs;

import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.security.KeyStore;

/**
 * Wrapper class for passing parameters to RemoteHsmToken::initializeLib method
 * @see it.sellatec.ellips.capi.core.TokenParameters
 */
public class RemoteHsmInitializeParameters implements TokenParameters {

    /**
     * Main URL to Remote HSm Server (https recommended)
     */
    private String url1;
    /**
     * Secondary URL to Remote HSm Server (https recommended)
     */
    private String url2;
    /**
     * Identity: domain + username + password
     */
    private RemoteHsmIdentity identity;
    /**
     * Key Store containing the certificates to download on the Remote HSM Server
     */
    private KeyStore store;
    /**
     * KeyStore password
     */
    private String storePassword;
    /**
     * Enforce mode (defaults to true)
     */
    private boolean enforceMode = true;
    /**
     * Application User to identify the software that use the remote signature token.
     */
    private String applicationUser;
    /**
     * Application Password (See applicationUser for additional informations)
     */
    private String applicationPassword;
    /**
     * Use If the srevice is accesible trought Basic Authentication
     */
    private String basicAuthUser;
    /**
     * Password if needed (See basicAuthUser)
     */
    private String basicAuthPwd;
    /**
     * Starts as the shared HTTP.defaultConfig object, so tokens built from these parameters use
     * the library-wide network settings unless setNetworkConfig supplies another configuration.
     */
    private NetworkConfig networkConfig = HTTP.defaultConfig;
    /**
     * Defaults to false, so the certificate cache stays off unless a caller turns it on.
     */
    private boolean certCache;

    /**
     * @return the url1
     */
    public String getUrl1() {
        return url1;
    }

    /**
     * @param url1 the url1 to set
     */
    public void setUrl1(String url1) {
        this.url1 = url1;
    }

    /**
     * @return the url2
     */
    public String getUrl2() {
        return url2;
    }

    /**
     * @param url2 the url2 to set
     */
    public void setUrl2(String url2) {
        this.url2 = url2;
    }

    /**
     * @return the identity
     */
    public RemoteHsmIdentity getIdentity() {
        return identity;
    }

    /**
     * @param identity the identity to set
     */
    public void setIdentity(RemoteHsmIdentity identity) {
        this.identity = identity;
    }

    /**
     * @return the store
     */
    public KeyStore getStore() {
        return store;
    }

    /**
     * @param store the store to set
     */
    public void setStore(KeyStore store) {
        // The store and its password are held separately, and nothing here checks that the
        // password actually opens the store.
        this.store = store;
    }

    /**
     * @return the storePassword
     */
    public String getStorePassword() {
        return storePassword;
    }

    /**
     * @param storePassword the storePassword to set
     */
    public void setStorePassword(String storePassword) {
        this.storePassword = storePassword;
    }

    /**
     * @return the enforceMode
     */
    public boolean isEnforceMode() {
        return enforceMode;
    }

    /**
     * @param enforceMode the enforceMode to set
     */
    public void setEnforceMode(boolean enforceMode) {
        // Enforce mode starts out true, and calling this with false is the only way these
        // parameters turn it off.
        this.enforceMode = enforceMode;
    }

    /**
     * @return the applicationUser
     */
    public String getApplicationUser() {
        return applicationUser;
    }

    /**
     * @param applicationUser the applicationUser to set
     */
    public void setApplicationUser(String applicationUser) {
        this.applicationUser = applicationUser;
    }

    /**
     * @return the applicationPassword
     */
    public String getApplicationPassword() {
        return applicationPassword;
    }

    /**
     * @param applicationPassword the applicationPassword to set
     */
    public void setApplicationPassword(String applicationPassword) {
        this.applicationPassword = applicationPassword;
    }

    /**
     * @return the basicAuthUser
     */
    public String getBasicAuthUser() {
        return basicAuthUser;
    }

    /**
     * @param basicAuthUser the basicAuthUser to set
     */
    public void setBasicAuthUser(String basicAuthUser) {
        this.basicAuthUser = basicAuthUser;
    }

    /**
     * @return the basicAuthPwd
     */
    public String getBasicAuthPwd() {
        return basicAuthPwd;
    }

    /**
     * @param basicAuthPwd the basicAuthPwd to set
     */
    public void setBasicAuthPwd(String basicAuthPwd) {
        this.basicAuthPwd = basicAuthPwd;
    }

    /**
     * @return the certCache
     */
    public boolean isCertCache() {
        return certCache;
    }

    /**
     * @param certCache the certCache to set
     */
    public void setCertCache(boolean certCache) {
        this.certCache = certCache;
    }

    /**
     * @return the networkConfig
     */
    public NetworkConfig getNetworkConfig() {
        return networkConfig;
    }

    /**
     * @param networkConfig the networkConfig to set
     */
    public void setNetworkConfig(NetworkConfig networkConfig) {
        // A null argument also replaces the default, and nothing here falls back to
        // HTTP.defaultConfig afterwards.
        this.networkConfig = networkConfig;
    }

}
