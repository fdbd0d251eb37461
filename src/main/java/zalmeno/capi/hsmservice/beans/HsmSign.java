/*
 * Request body for the sign call: session, credentials, an optional otp, the bytes to sign and a
 * hash type. byteToSign travels as Base64 text. hash_type is a primitive int, so it defaults to 0
 * and is always written, even under NON_NULL, while unset strings are dropped. Its getter name
 * makes the JSON key hash_type.
 */
package zalmeno.capi.hsmservice.beans;

public class HsmSign {

	private String sessionid;
	private String userid;
	private String password;
	private String otp;
	private byte[] byteToSign;
	private int hash_type;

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

	public String getOtp( ) {
		return this.otp;
	}

	public void setOtp( final String otp ) {
		this.otp = otp;
	}

	public byte[] getByteToSign( ) {
		return this.byteToSign;
	}

	public void setByteToSign( final byte[] byteToSign ) {
		this.byteToSign = byteToSign;
	}

	public int getHash_type( ) {
		return this.hash_type;
	}

	public void setHash_type( final int hash_type ) {
		this.hash_type = hash_type;
	}
}
