package it.ralvanex.signservice;

/**
 * Reply of create_session, carrying the new session id.
 */
public class CreateSessionReturn extends GWReturn {
	private String sessionId;

	public String getSessionId( ) {
		return this.sessionId;
	}

	public void setSessionId( final String sessionId ) {
		this.sessionId = sessionId;
	}
}
