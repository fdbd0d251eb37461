/*
 * Request body for close_session: user credentials plus a session identifier. It repeats HsmData's
 * two fields instead of extending it and adds sessionid.
 */
package zalmeno.capi.hsmservice.beans;

public class HsmCloseSession {
	
	private String userid;
	private String password;
	private String sessionid;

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

	public String getSessionid() {
		return this.sessionid;
	}

	public void setSessionid( final String sessionid ) {
		this.sessionid = sessionid;
	}
}
