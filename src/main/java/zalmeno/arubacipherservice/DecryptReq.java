/*
 * Mutable bean whose four properties are stored and returned as given, with no checks; a property
 * that is never set stays null.
 */
package zalmeno.arubacipherservice;

import it.ralvanex.signservice.Auth;

/**
 * Body of the gateway decrypt request: identity, key id, encrypted value and optional session id.
 */
public class DecryptReq {
	private Auth identity;
	private String keyId;
	/**
	 * The same array reference is kept and handed back, so later changes the caller makes to it
	 * show in the request.
	 */
	private byte[] encryptedValue;
	private String sessionId;

	public Auth getIdentity( ) {
		return this.identity;
	}

	public void setIdentity( final Auth identity ) {
		this.identity = identity;
	}

	public String getKeyId( ) {
		return this.keyId;
	}

	public void setKeyId( final String keyId ) {
		this.keyId = keyId;
	}

	public byte[] getEncryptedValue( ) {
		return this.encryptedValue;
	}

	public void setEncryptedValue( final byte[] encryptedValue ) {
		this.encryptedValue = encryptedValue;
	}

	public String getSessionId( ) {
		return this.sessionId;
	}

	public void setSessionId( final String sessionId ) {
		this.sessionId = sessionId;
	}
}
