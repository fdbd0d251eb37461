package it.sellatec.ellips.capi.rs.util;

/**
 * Reply of the REST sendCredential call: its return code and status, which every REST reply carries.
 */
public class ArssReturn {
	private String return_code;
	private String status;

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
}
