/*
 * Reply bean with status, description and tmppwd strings. It does not extend GWReturn, so it has
 * no return_code field; status and description are fields of its own.
 */
package it.ralvanex.signservice;

/**
 * Reply of temppwd, carrying the temporary password.
 */
public class TempPwdResponse {
	private String status;
	private String description;
	private String tmppwd;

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

	public String getTmppwd( ) {
		return this.tmppwd;
	}

	public void setTmppwd( final String tmppwd ) {
		this.tmppwd = tmppwd;
	}
}
