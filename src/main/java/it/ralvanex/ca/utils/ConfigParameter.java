/*
 * Mutable bean gathering the settings for reaching the remote-sign gateway: two server addresses,
 * the user name, password and domain, the asMustUrl and enforceMode strings, a NetworkConfig,
 * basic-auth user and password, application user and password, and a delegate's user, password and
 * domain. Each field is read and written only through its own getter and setter, which store and
 * return the value as given, with no check for null or empty input. Nothing in the class ties
 * fields together, so any field that must be filled before use is left to the code that builds the
 * object.
 */
package it.ralvanex.ca.utils;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

/**
 * Configuration of the remote-sign gateway: servers, user, application and delegate credentials.
 */
public class ConfigParameter {
	/**
	 * First of two server addresses; serverAS2 beside it is a separate field with its own setter,
	 * and nothing here makes one depend on the other.
	 */
	private String serverAS;
	private String serverAS2;
	private String userNameAS;
	private String passwordAS;
	private String userDomainAS;
	private String asMustUrl;
	/**
	 * Kept as a raw String; no parsing or check of allowed values happens here, so any value set
	 * is returned unchanged.
	 */
	private String enforceMode;
	/**
	 * Stored by reference: the setter keeps the caller's object itself, so later changes to that
	 * object are seen through getNetConf.
	 */
	private NetworkConfig netConf;
	private String remoteSignatureBasicAuthUser;
	private String remoteSignatureBasicAuthPassword;
	private String applicationUsername;
	private String applicationPassword;
	/**
	 * The three delegate fields are independent: setting one neither sets nor clears the other
	 * two.
	 */
	private String asDelegatedUser;
	private String asDelegatedPassword;
	private String asDelegatedDomain;

	public String getServerAS( ) {
		return this.serverAS;
	}

	public void setServerAS( final String serverAS ) {
		this.serverAS = serverAS;
	}

	public String getServerAS2( ) {
		return this.serverAS2;
	}

	public void setServerAS2( final String serverAS2 ) {
		this.serverAS2 = serverAS2;
	}

	public String getUserNameAS( ) {
		return this.userNameAS;
	}

	public void setUserNameAS( final String userNameAS ) {
		this.userNameAS = userNameAS;
	}

	public String getPasswordAS( ) {
		return this.passwordAS;
	}

	public void setPasswordAS( final String passwordAS ) {
		this.passwordAS = passwordAS;
	}

	public String getUserDomainAS( ) {
		return this.userDomainAS;
	}

	public void setUserDomainAS( final String userDomainAS ) {
		this.userDomainAS = userDomainAS;
	}

	public String getAsMustUrl( ) {
		return this.asMustUrl;
	}

	public void setAsMustUrl( final String asMustUrl ) {
		this.asMustUrl = asMustUrl;
	}

	public String getEnforceMode( ) {
		return this.enforceMode;
	}

	public void setEnforceMode( final String enforceMode ) {
		this.enforceMode = enforceMode;
	}

	public NetworkConfig getNetConf( ) {
		return this.netConf;
	}

	public void setNetConf( final NetworkConfig netConf ) {
		this.netConf = netConf;
	}

	public String getRemoteSignatureBasicAuthUser( ) {
		return this.remoteSignatureBasicAuthUser;
	}

	public void setRemoteSignatureBasicAuthUser( final String remoteSignatureBasicAuthUser ) {
		this.remoteSignatureBasicAuthUser = remoteSignatureBasicAuthUser;
	}

	public String getRemoteSignatureBasicAuthPassword( ) {
		return this.remoteSignatureBasicAuthPassword;
	}

	public void setRemoteSignatureBasicAuthPassword( final String remoteSignatureBasicAuthPassword ) {
		this.remoteSignatureBasicAuthPassword = remoteSignatureBasicAuthPassword;
	}

	public String getApplicationUsername( ) {
		return this.applicationUsername;
	}

	public void setApplicationUsername( final String applicationUsername ) {
		this.applicationUsername = applicationUsername;
	}

	public String getApplicationPassword( ) {
		return this.applicationPassword;
	}

	public void setApplicationPassword( final String applicationPassword ) {
		this.applicationPassword = applicationPassword;
	}

	public String getAsDelegatedUser( ) {
		return this.asDelegatedUser;
	}

	public void setAsDelegatedUser( final String asDelegatedUser ) {
		this.asDelegatedUser = asDelegatedUser;
	}

	public String getAsDelegatedPassword( ) {
		return this.asDelegatedPassword;
	}

	public void setAsDelegatedPassword( final String asDelegatedPassword ) {
		this.asDelegatedPassword = asDelegatedPassword;
	}

	public String getAsDelegatedDomain( ) {
		return this.asDelegatedDomain;
	}

	public void setAsDelegatedDomain( final String asDelegatedDomain ) {
		this.asDelegatedDomain = asDelegatedDomain;
	}
}
