/*
 * Mutable bean of the user and connection values that the gateway calls take: user name, password
 * and domain, two server URLs, basic-auth user and password, application user and password, and a
 * delegate's user, password and domain. Every getter returns its field as last stored and every
 * setter stores its argument unchanged, with no validation, so null and empty strings pass
 * straight through.
 */
package it.ralvanex.ca.utils;

/**
 * User and connection data for the ASUtils calls: servers, credentials, delegate and application
 * identity.
 */
public class UserData {
	private String username;
	private String password;
	private String domain;
	/**
	 * Two server URLs are held side by side; this class does not choose between them or require
	 * either to be set.
	 */
	private String serverUrl1;
	private String serverUrl2;
	/**
	 * Basic-auth credentials are kept apart from the username and password above, so setting one
	 * pair leaves the other untouched.
	 */
	private String basicAuthUsername;
	private String basicAuthPassword;
	private String applicationUsername;
	private String applicationPassword;
	/**
	 * Delegate fields are independent of the user's own username, password and domain; nothing
	 * here copies one set into the other.
	 */
	private String delegatedUsername;
	private String delegatedPassword;
	private String delegatedDomain;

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

	public String getDomain( ) {
		return this.domain;
	}

	public void setDomain( final String domain ) {
		this.domain = domain;
	}

	public String getServerUrl1( ) {
		return this.serverUrl1;
	}

	public void setServerUrl1( final String serverUrl1 ) {
		this.serverUrl1 = serverUrl1;
	}

	public String getServerUrl2( ) {
		return this.serverUrl2;
	}

	public void setServerUrl2( final String serverUrl2 ) {
		this.serverUrl2 = serverUrl2;
	}

	public String getBasicAuthUsername( ) {
		return this.basicAuthUsername;
	}

	public void setBasicAuthUsername( final String basicAuthUsername ) {
		this.basicAuthUsername = basicAuthUsername;
	}

	public String getBasicAuthPassword( ) {
		return this.basicAuthPassword;
	}

	public void setBasicAuthPassword( final String basicAuthPassword ) {
		this.basicAuthPassword = basicAuthPassword;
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

	public String getDelegatedUsername( ) {
		return this.delegatedUsername;
	}

	public void setDelegatedUsername( final String delegatedUsername ) {
		this.delegatedUsername = delegatedUsername;
	}

	public String getDelegatedPassword( ) {
		return this.delegatedPassword;
	}

	public void setDelegatedPassword( final String delegatedPassword ) {
		this.delegatedPassword = delegatedPassword;
	}

	public String getDelegatedDomain( ) {
		return this.delegatedDomain;
	}

	public void setDelegatedDomain( final String delegatedDomain ) {
		this.delegatedDomain = delegatedDomain;
	}
}
