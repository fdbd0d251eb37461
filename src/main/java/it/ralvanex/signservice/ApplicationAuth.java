/*
 * Mutable pair of application user name and password, stored and returned as given with no checks;
 * Auth, CredentialListQuery and UserAuthenticationInfoRequest each hold one as their application
 * identity.
 */
package it.ralvanex.signservice;

/**
 * Application credentials (user and password) that go with a gateway request.
 */
public class ApplicationAuth {
	private String applicationuser;
	private String applicationpassword;

	public String getApplicationuser( ) {
		return this.applicationuser;
	}

	public void setApplicationuser( final String applicationuser ) {
		this.applicationuser = applicationuser;
	}

	public String getApplicationpassword( ) {
		return this.applicationpassword;
	}

	public void setApplicationpassword( final String applicationpassword ) {
		this.applicationpassword = applicationpassword;
	}
}
