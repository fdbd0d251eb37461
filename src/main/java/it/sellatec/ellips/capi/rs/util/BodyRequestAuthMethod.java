package it.sellatec.ellips.capi.rs.util;

/**
 * Body of the REST authMethods request.
 */
public class BodyRequestAuthMethod {
	private Auth identity;

	public Auth getIdentity( ) {
		return this.identity;
	}

	public void setIdentity( final Auth identity ) {
		this.identity = identity;
	}
}
