package it.sellatec.ellips.capi.rs.util;

/**
 * Reply of the REST authMethods call: a return code and the authentication method names.
 */
public class AuthMethodsReturn {
	private String return_code;
	private String[] methods;

	public String getReturn_code( ) {
		return this.return_code;
	}

	public void setReturn_code( final String return_code ) {
		this.return_code = return_code;
	}

	public String[] getMethods( ) {
		return this.methods;
	}

	public void setMethods( final String[] methods ) {
		this.methods = methods;
	}
}
