/*
 * Mutable request holding a domain string and an ApplicationAuth, each stored by reference with no
 * checks; unlike the Auth-based requests it carries no user identity.
 */
package it.ralvanex.signservice;

/**
 * Request of credentials_query: the domain and the application identity.
 */
public class CredentialListQuery {
	private String domain;
	private ApplicationAuth appidentity;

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
