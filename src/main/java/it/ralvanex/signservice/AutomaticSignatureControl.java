package it.ralvanex.signservice;

/**
 * Request of the enable_automatic_signature gateway operation.
 */
public class AutomaticSignatureControl {
	private Auth identity;

	public Auth getIdentity( ) {
		return this.identity;
	}

	public void setIdentity( final Auth identity ) {
		this.identity = identity;
	}
}
