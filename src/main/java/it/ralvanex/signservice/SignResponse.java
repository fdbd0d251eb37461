/*
 * Extends GWReturn with the certificate id and the signature bytes; signData is returned as the
 * same array that was set, not a copy.
 */
package it.ralvanex.signservice;

/**
 * Reply of a signature request, carrying the signature.
 */
public class SignResponse extends GWReturn {
	private String cert_id;
	private byte[] signData;

	public String getCert_id( ) {
		return this.cert_id;
	}

	public void setCert_id( final String cert_id ) {
		this.cert_id = cert_id;
	}

	public byte[] getSignData( ) {
		return this.signData;
	}

	public void setSignData( final byte[] signData ) {
		this.signData = signData;
	}
}
