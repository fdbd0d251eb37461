package it.ralvanex.signservice;

/**
 * Request of retrive_credential: the identity whose credential is retrieved.
 */
public class RetriveCredential {
	private Auth identity;

	public Auth getIdentity( ) {
		return this.identity;
	}

	public void setIdentity( final Auth identity ) {
		this.identity = identity;
	}
}
