/*
 * Mutable bean for the fields of one hash-signing request. It carries the certificate id, the hash
 * and its type, the identity, a session id and a certificate flag. It is wrapped by
 * SignHashRequest.
 */
package it.sellatec.ellips.capi.rs.util;

/**
 * Inner part of the REST signhash request: the hash, its type, the certificate id and the identity.
 */
public class SignHashInnerRequest {
	private String certID;
	/**
	 * Held as text; nothing here encodes or checks it against the hash type.
	 */
	private String hash;
	private String hashtype;
	/**
	 * A primitive, so it is always present and false unless set.
	 */
	private boolean requirecert;
	/**
	 * Null until set.
	 */
	private String session_id;
	private Auth identity;

	public String getCertID( ) {
		return this.certID;
	}

	public void setCertID( final String certID ) {
		this.certID = certID;
	}

	public String getHash( ) {
		return this.hash;
	}

	public void setHash( final String hash ) {
		this.hash = hash;
	}

	public String getHashtype( ) {
		return this.hashtype;
	}

	public void setHashtype( final String hashtype ) {
		this.hashtype = hashtype;
	}

	public boolean isRequirecert( ) {
		return this.requirecert;
	}

	public void setRequirecert( final boolean requirecert ) {
		this.requirecert = requirecert;
	}

	public String getSession_id( ) {
		return this.session_id;
	}

	public void setSession_id( final String session_id ) {
		this.session_id = session_id;
	}

	public Auth getIdentity( ) {
		return this.identity;
	}

	public void setIdentity( final Auth identity ) {
		this.identity = identity;
	}
}
