package it.ralvanex.signservice;

/**
 * Request of temppwd: the identity that asks for a temporary password.
 */
public class TempPwdRequest {
	private Auth identity;

	public Auth getIdentity( ) {
		return this.identity;
	}

	public void setIdentity( final Auth identity ) {
		this.identity = identity;
	}
}
