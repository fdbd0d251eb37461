/*
 * Plain bean of settings passed as TokenParameters to a token's initialization. Each value stays
 * null, or false for the flag, until its setter is called. Nothing here checks, trims or combines
 * them.
 */
package it.sellatec.ellips.capi.rs;

import it.sellatec.ellips.capi.core.TokenParameters;

/**
 * Initialization parameters of the FEA signature token.
 */
public class FeaInitializeParameters implements TokenParameters {
	private String serviceUrl;
	private String username;
	/**
	 * Kept as an ordinary String for as long as this object lives.
	 */
	private String password;
	private String transactionId;
	private String otp;
	private String verifiedSession;
	/**
	 * False unless set, since a primitive boolean field starts that way.
	 */
	private boolean suspendAfterSign;

	public String getServiceUrl( ) {
		return this.serviceUrl;
	}

	public void setServiceUrl( final String serviceUrl ) {
		this.serviceUrl = serviceUrl;
	}

	public String getUsername( ) {
		return this.username;
	}

	public void setUsername( final String username ) {
		this.username = username;
	}

	public String getPassword( ) {
		return this.password;
	}

	public void setPassword( final String password ) {
		this.password = password;
	}

	public String getTransactionId( ) {
		return this.transactionId;
	}

	public void setTransactionId( final String transactionId ) {
		this.transactionId = transactionId;
	}

	public String getOtp( ) {
		return this.otp;
	}

	public void setOtp( final String otp ) {
		this.otp = otp;
	}

	public String getVerifiedSession( ) {
		return this.verifiedSession;
	}

	public void setVerifiedSession( final String verifiedSession ) {
		this.verifiedSession = verifiedSession;
	}

	public boolean isSuspendAfterSign( ) {
		return this.suspendAfterSign;
	}

	public void setSuspendAfterSign( final boolean suspendAfterSign ) {
		this.suspendAfterSign = suspendAfterSign;
	}
}
