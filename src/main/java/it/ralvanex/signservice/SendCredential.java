package it.ralvanex.signservice;

/**
 * Request of send_credential: the identity and the kind of credential to send.
 */
public class SendCredential {
	private Auth identity;
	private String typeAuth;

	public Auth getIdentity( ) {
		return this.identity;
	}

	public void setIdentity( final Auth identity ) {
		this.identity = identity;
	}

	public String getTypeAuth( ) {
		return this.typeAuth;
	}

	public void setTypeAuth( final String typeAuth ) {
		this.typeAuth = typeAuth;
	}
}
