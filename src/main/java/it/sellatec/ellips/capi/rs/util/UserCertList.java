package it.sellatec.ellips.capi.rs.util;

import java.util.List;

/**
 * Reply of the REST listCert call: the user's certificates in two lists.
 */
public class UserCertList {
	private List<Cert> app1;
	private List<Cert> app2;

	public List<Cert> getApp1( ) {
		return this.app1;
	}

	public void setApp1( final List<Cert> app1 ) {
		this.app1 = app1;
	}

	public List<Cert> getApp2( ) {
		return this.app2;
	}

	public void setApp2( final List<Cert> app2 ) {
		this.app2 = app2;
	}
}
