/*
 * Mutable bean pairing an Auth identity with a typeAuth string and an optional value string;
 * ChangePassword holds one as its current credential. No field is checked, so value may stay null.
 */
package it.ralvanex.signservice;

/**
 * Credential of an identity: its type and, where needed, its value.
 */
public class StrongCredential {
	private Auth identity;
	private String typeAuth;
	private String value;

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
}
