package it.ralvanex.ca.provider.remotesign;

import it.ralvanex.signservice.CertListResponse;

/**
 * Certificate list reply together with the URL of the server that gave it.
 */
public class CertListResponseInfo extends CertListResponse {
	private String serviceurl;

	public String getServiceurl( ) {
		return this.serviceurl;
	}

	public void setServiceurl( final String serviceurl ) {
		this.serviceurl = serviceurl;
	}
}
