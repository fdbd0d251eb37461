/*
 * Provides the user and password fields inherited by the requests that send only credentials: open
 * session, token certificates and credential validation.
 */
package zalmeno.capi.hsmservice.beans;

public class HsmData {
	private String userid;
	private String password;

	public String getUserid( ) {
		return this.userid;
	}

	public void setUserid( final String userid ) {
		this.userid = userid;
	}

	public String getPassword( ) {
		return this.password;
	}

	public void setPassword( final String password ) {
		this.password = password;
	}
}
