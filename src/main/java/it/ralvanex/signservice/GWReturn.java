/*
 * Base reply type extended by CertListResponse, SignResponse, CreateSessionReturn and other reply
 * types; it holds return_code, status and description as plain strings, none of them interpreted
 * or checked here.
 */
package it.ralvanex.signservice;

/**
 * Generic gateway reply: return code, status and description.
 */
public class GWReturn {
	private String return_code;
	private String status;
	private String description;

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
}
