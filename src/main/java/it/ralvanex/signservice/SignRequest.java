/*
 * Mutable signature request holding an Auth identity, a certificate id, the bytes to sign and a
 * signMech string; SessionSignRequest nests it to add a session.
 */
package it.ralvanex.signservice;

/**
 * Signature request: identity, certificate id, data to sign and signature mechanism.
 */
public class SignRequest {
	private Auth identity;
	private String certID;
	/**
	 * The array is stored and returned by reference, so changing it after setDataToSign changes
	 * what the request carries.
	 */
	private byte[] dataToSign;
	private String signMech;

	public Auth getIdentity( ) {
		return this.identity;
	}

	public void setIdentity( final Auth identity ) {
		this.identity = identity;
	}

	public String getCertID( ) {
		return this.certID;
	}

	public void setCertID( final String certID ) {
		this.certID = certID;
	}

	public byte[] getDataToSign( ) {
		return this.dataToSign;
	}

	public void setDataToSign( final byte[] dataToSign ) {
		this.dataToSign = dataToSign;
	}

	public String getSignMech( ) {
		return this.signMech;
	}

	public void setSignMech( final String signMech ) {
		this.signMech = signMech;
	}
}
