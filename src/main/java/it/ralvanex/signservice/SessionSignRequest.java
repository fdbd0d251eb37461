/*
 * Wraps a full SignRequest together with a session string, so the identity, certificate id and
 * data to sign travel inside the nested request.
 */
package it.ralvanex.signservice;

/**
 * Signature request made within an open session.
 */
public class SessionSignRequest {
	private SignRequest request;
	private String session;

	public SignRequest getRequest( ) {
		return this.request;
	}

	public void setRequest( final SignRequest request ) {
		this.request = request;
	}

	public String getSession( ) {
		return this.session;
	}

	public void setSession( final String session ) {
		this.session = session;
	}
}
