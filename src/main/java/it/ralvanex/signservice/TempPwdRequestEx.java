/*
 * Mutable request holding an Auth identity, a typeAuth string, and the credential either as a text
 * value or as a byte blob.
 */
package it.ralvanex.signservice;

/**
 * Request of temppwd_ext and create_session: identity, credential type and value or blob.
 */
public class TempPwdRequestEx {
	private Auth identity;
	private String typeAuth;
	/**
	 * value and blobvalue are independent fields; nothing here makes them exclusive, and blobvalue
	 * is kept by reference, not copied.
	 */
	private String value;
	private byte[] blobvalue;

	public Auth getIdentity( ) {
		return this.identity;
	}

	public void setIdentity( final Auth identity ) {
		this.identity = identity;
	}

	public String getTypeAuth( ) {
		return this.typeAuth;
	}

	public void setTypeAuth( final String typeAuth ) {
		this.typeAuth = typeAuth;
	}

	public String getValue( ) {
		return this.value;
	}

	public void setValue( final String value ) {
		this.value = value;
	}

	public byte[] getBlobvalue( ) {
		return this.blobvalue;
	}

	public void setBlobvalue( final byte[] blobvalue ) {
		this.blobvalue = blobvalue;
	}
}
