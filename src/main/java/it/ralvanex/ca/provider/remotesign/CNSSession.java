/*
 * Plain mutable holder for the outcome of opening a CNS session: temporary password and OTP, user
 * name, domain and an integer error code, each read and written through its own getter and setter
 * with no checks.
 */
package it.ralvanex.ca.provider.remotesign;

/**
 * Result of ASUtils.openCNSSession: temporary credentials, user, domain and an error code.
 */
public class CNSSession {
	private String tmp_password;
	private String tmp_otp;
	private String user_name;
	private String domain;
	/**
	 * Left unset, error_code reads as 0, the Java default for an int field, so an unset code
	 * cannot be told apart from a stored 0.
	 */
	private int error_code;

	public String getTmp_password( ) {
		return this.tmp_password;
	}

	public void setTmp_password( final String tmp_password ) {
		this.tmp_password = tmp_password;
	}

	public String getTmp_otp( ) {
		return this.tmp_otp;
	}

	public void setTmp_otp( final String tmp_otp ) {
		this.tmp_otp = tmp_otp;
	}

	public String getUser_name( ) {
		return this.user_name;
	}

	public void setUser_name( final String user_name ) {
		this.user_name = user_name;
	}

	public String getDomain( ) {
		return this.domain;
	}

	public void setDomain( final String domain ) {
		this.domain = domain;
	}

	public int getError_code( ) {
		return this.error_code;
	}

	public void setError_code( final int error_code ) {
		this.error_code = error_code;
	}
}
