/*
 * Reply bean with status, description and tmppwd strings plus a cns_session string. Like
 * TempPwdResponse it stands alone rather than extending GWReturn, and it does not extend
 * TempPwdResponse either.
 */
package it.ralvanex.signservice;

/**
 * Reply of temppwd_ext, carrying the temporary password and the CNS session.
 */
public class TempPwdResponseEx {
	private String status;
	private String description;
	private String tmppwd;
	/**
	 * Stays null until set, as with every object field of this bean.
	 */
	private String cns_session;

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

	public String getCns_session( ) {
		return this.cns_session;
	}

	public void setCns_session( final String cns_session ) {
		this.cns_session = cns_session;
	}
}
