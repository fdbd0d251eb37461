package it.ralvanex.signservice;

/**
 * Request of certlistopauth: a username listed on behalf of an application identity.
 */
public class CertsListRequestAuth {
	private String username;
	private ApplicationAuth identity;

	public String getUsername( ) {
		return this.username;
	}

	public void setUsername( final String username ) {
		this.username = username;
	}

	public ApplicationAuth getIdentity( ) {
		return this.identity;
	}

	public void setIdentity( final ApplicationAuth identity ) {
		this.identity = identity;
	}
}
