/*
 * Adds a description, a certificate id and the signature to the ArssReturn fields, each a String
 * behind a plain getter and setter; a getter returns null until its setter has run.
 */
package it.sellatec.ellips.capi.rs.util;

/**
 * Reply of the REST signhash call; the signature is Base64 text.
 */
public class SignHashReturn extends ArssReturn {
	private String description;
	private String certID;
	private String signature;

	public String getDescription( ) {
		return this.description;
	}

	public void setDescription( final String description ) {
		this.description = description;
	}

	public String getCertID( ) {
		return this.certID;
	}

	public void setCertID( final String certID ) {
		this.certID = certID;
	}

	public String getSignature( ) {
		return this.signature;
	}

	public void setSignature( final String signature ) {
		this.signature = signature;
	}
}
