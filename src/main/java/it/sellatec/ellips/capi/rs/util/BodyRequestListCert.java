package it.sellatec.ellips.capi.rs.util;

/**
 * Body of the REST listCert request.
 */
public class BodyRequestListCert {
	private Auth identity;

	public Auth getIdentity( ) {
		return this.identity;
	}

	public void setIdentity( final Auth identity ) {
		this.identity = identity;
	}
}
