/*
 * Mutable request naming a user by separate username and domain strings rather than by a full
 * Auth, together with an ApplicationAuth identity; each field is stored as given with no checks.
 */
package it.ralvanex.signservice;

/**
 * Request of user_authentication_info: username, domain and application identity.
 */
public class UserAuthenticationInfoRequest {
	private String username;
	private String domain;
	private ApplicationAuth appidentity;

	public String getUsername( ) {
		return this.username;
	}

	public void setUsername( final String username ) {
		this.username = username;
	}

	public String getDomain( ) {
		return this.domain;
	}

	public void setDomain( final String domain ) {
		this.domain = domain;
	}

	public ApplicationAuth getAppidentity( ) {
		return this.appidentity;
	}

	public void setAppidentity( final ApplicationAuth appidentity ) {
		this.appidentity = appidentity;
	}
}
