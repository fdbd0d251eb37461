package it.ralvanex.signservice;

/**
 * Reply of create_session, carrying the new session id.
 */
public class CreateSessionReturn {
	private String return_code;
	private String status;
	private String description;
	private String sessionId;

	public String getReturn_code( ) {
		return this.return_code;
	}

	public void setReturn_code( final String return_code ) {
		this.return_code = return_code;
	}

	public String getStatus( ) {
		return this.status;
	}

	public void setStatus( final String status ) {
		this.status = status;
	}

	public String getDescription( ) {
		return this.description;
	}

	public void setDescription( final String description ) {
		this.description = description;
	}

	public String getSessionId( ) {
		return this.sessionId;
	}

	public void setSessionId( final String sessionId ) {
		this.sessionId = sessionId;
	}
}
