/*
 * Request body for the decrypt call: session identifier, user credentials and the bytes to
 * decrypt. Jackson writes byteToDecrypt as a Base64 string. The client's NON_NULL setting drops
 * any field left null from the JSON.
 */
package zalmeno.capi.hsmservice.beans;

public class HsmDecrypt {
	
	private String sessionid;
	private String userid;
	private String password;
	private byte[] byteToDecrypt;
	
	public String getSessionid( ) {
		return this.sessionid;
	}

	public void setSessionid( final String sessionid ) {
		this.sessionid = sessionid;
	}
	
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

	public byte[] getByteToDecrypt( ) {
		return this.byteToDecrypt;
	}

	public void setByteToDecrypt( final byte[] byteToDecrypt ) {
		this.byteToDecrypt = byteToDecrypt;
	}
}
