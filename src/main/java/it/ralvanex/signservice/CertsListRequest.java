package it.ralvanex.signservice;

/**
 * Request of certlistop: the identity whose certificates are listed.
 */
public class CertsListRequest {
	private Auth identity;

	public Auth getIdentity( ) {
		return this.identity;
	}

	public void setIdentity( final Auth identity ) {
		this.identity = identity;
	}
}
