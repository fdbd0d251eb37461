package it.sellatec.ellips.capi.rs.util;

/**
 * Body of the REST sendCredential request: the identity and the kind of credential to send.
 */
public class BodyRequestSendCredential {
	private Auth identity;
	private CredentialsType type;

	public Auth getIdentity( ) {
		return this.identity;
	}

	public void setIdentity( final Auth identity ) {
		this.identity = identity;
	}

	public CredentialsType getType( ) {
		return this.type;
	}

	public void setType( final CredentialsType type ) {
		this.type = type;
	}
}
