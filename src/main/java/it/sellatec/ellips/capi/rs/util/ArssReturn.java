package it.sellatec.ellips.capi.rs.util;

/**
 * Reply of the REST sendCredential call: only its status is read.
 */
public class ArssReturn {
	private String status;

	public String getStatus( ) {
		return this.status;
	}

	public void setStatus( final String status ) {
		this.status = status;
	}
}
