/*
 * Reply bean holding a return_code string and a credentialKey string; it does not extend GWReturn,
 * so it carries no status or description fields.
 */
package it.ralvanex.signservice;

/**
 * Reply of user_authentication_info, carrying the credential key.
 */
public class UserAuthenticationInfoResponse {
	private String return_code;
	private String credentialKey;

	public String getReturn_code( ) {
		return this.return_code;
	}

	public void setReturn_code( final String return_code ) {
		this.return_code = return_code;
	}

	public String getCredentialKey( ) {
		return this.credentialKey;
	}

	public void setCredentialKey( final String credentialKey ) {
		this.credentialKey = credentialKey;
	}
}
