package it.sellatec.ellips.capi.rs.util;

/**
 * Body of the REST signhash request, wrapping the inner request.
 */
public class SignHashRequest {
	private SignHashInnerRequest request;

	public SignHashInnerRequest getRequest( ) {
		return this.request;
	}

	public void setRequest( final SignHashInnerRequest request ) {
		this.request = request;
	}
}
