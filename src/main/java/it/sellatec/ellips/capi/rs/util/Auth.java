/*
 * Mutable bean describing the user identity that the request bodies carry, covering credentials,
 * one-time password values, type strings and an optional delegating account. Every field is null
 * until its setter is called. Nothing here validates the values or ties them together.
 */
package it.sellatec.ellips.capi.rs.util;

/**
 * Identity of the user sent with every REST request of the remote signing service.
 */
public class Auth {
	private String user;
	/**
	 * Like the other secrets here, held as a plain String that stays in memory with the object.
	 */
	private String userPWD;
	private String otpPwd;
	private String typeOtpAuth;
	private String typeHSM;
	/**
	 * The three delegated fields are set independently, so any mix of them may be null.
	 */
	private String delegated_user;
	private String delegated_password;
	private String delegated_domain;

	public String getUser( ) {
		return this.user;
	}

	public void setUser( final String user ) {
		this.user = user;
	}

	public String getUserPWD( ) {
		return this.userPWD;
	}

	public void setUserPWD( final String userPWD ) {
		this.userPWD = userPWD;
	}

	public String getOtpPwd( ) {
		return this.otpPwd;
	}

	public void setOtpPwd( final String otpPwd ) {
		this.otpPwd = otpPwd;
	}

	public String getTypeOtpAuth( ) {
		return this.typeOtpAuth;
	}

	public void setTypeOtpAuth( final String typeOtpAuth ) {
		this.typeOtpAuth = typeOtpAuth;
	}

	public String getTypeHSM( ) {
		return this.typeHSM;
	}

	public void setTypeHSM( final String typeHSM ) {
		this.typeHSM = typeHSM;
	}

	public String getDelegated_user( ) {
		return this.delegated_user;
	}

	public void setDelegated_user( final String delegated_user ) {
		this.delegated_user = delegated_user;
	}

	public String getDelegated_password( ) {
		return this.delegated_password;
	}

	public void setDelegated_password( final String delegated_password ) {
		this.delegated_password = delegated_password;
	}

	public String getDelegated_domain( ) {
		return this.delegated_domain;
	}

	public void setDelegated_domain( final String delegated_domain ) {
		this.delegated_domain = delegated_domain;
	}
}
