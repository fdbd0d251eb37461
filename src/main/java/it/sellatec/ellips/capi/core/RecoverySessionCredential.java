package it.sellatec.ellips.capi.core;

/**
 * Credentials that resume a session already opened on the remote service, by its id.
 */
public class RecoverySessionCredential implements SessionCredentials {
	private final String sessionid;

	public RecoverySessionCredential( final String sessionid ) {
		this.sessionid = sessionid;
	}

	public String getSessionid( ) {
		return this.sessionid;
	}
}
