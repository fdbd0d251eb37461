package it.sellatec.ellips.capi.core;

/**
 * Credentials of a session opened with a static one-time password.
 */
public class StaticSessionCredential implements SessionCredentials {
	private final String sessionOtp;

	public StaticSessionCredential( final String sessionOtp ) {
		this.sessionOtp = sessionOtp;
	}

	public String getSessionOtp( ) {
		return this.sessionOtp;
	}
}
