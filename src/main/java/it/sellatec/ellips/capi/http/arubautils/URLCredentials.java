package it.sellatec.ellips.capi.http.arubautils;

/**
 * User and password for HTTP Basic authentication.
 */
public class URLCredentials {
	private final String user;
	private final String password;

	/**
	 * The domain and host are accepted for the callers, which pass null, and are not used.
	 */
	public URLCredentials( final String user, final String password, final String domain,
		final String host ) {
		this.user = user;
		this.password = password;
	}

	public String getUser( ) {
		return this.user;
	}

	public String getPassword( ) {
		return this.password;
	}
}
