/*
 * Holds one entry of the token_certs reply: an identifier and the certificate bytes, which Jackson
 * reads from Base64 text.
 */
package zalmeno.capi.hsmservice.beans;

public class HsmCertificate {
	private String id;
	private byte[] certificate;

	public String getId( ) {
		return this.id;
	}

	public void setId( final String id ) {
		this.id = id;
	}

	public byte[] getCertificate( ) {
		return this.certificate;
	}

	public void setCertificate( final byte[] certificate ) {
		this.certificate = certificate;
	}
}
