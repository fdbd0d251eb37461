package it.sellatec.ellips.capi.http.arubautils;

/**
 * Network settings handed to UrlClient. Only the enforce mode is kept: null or "S" means that
 * the callers accept HTTPS endpoints only. The callers read it; UrlClient does not.
 */
public class NetworkConfig {
	private String enforceMode;

	public String getEnforceMode( ) {
		return this.enforceMode;
	}

	public void setEnforceMode( final String enforceMode ) {
		this.enforceMode = enforceMode;
	}
}
