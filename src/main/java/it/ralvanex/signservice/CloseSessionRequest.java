package it.ralvanex.signservice;

/**
 * Request of close_session: the identity and the session to close.
 */
public class CloseSessionRequest {
	private Auth identity;
	private String session_id;

	public Auth getIdentity( ) {
		return this.identity;
	}

	public void setIdentity( final Auth identity ) {
		this.identity = identity;
	}

	public String getSession_id( ) {
		return this.session_id;
	}

	public void setSession_id( final String session_id ) {
		this.session_id = session_id;
	}
}
