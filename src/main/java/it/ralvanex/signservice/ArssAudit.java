package it.ralvanex.signservice;

/**
 * Request of the arssaudit gateway operation.
 */
public class ArssAudit {
	private Auth identity;

	public Auth getIdentity( ) {
		return this.identity;
	}

	public void setIdentity( final Auth identity ) {
		this.identity = identity;
	}
}
