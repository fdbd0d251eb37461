/*
 * Gateway reply that extends GWReturn's return code, status and description with an array of
 * Certificato entries, a key and a usage string, and a requireExtendedAuth flag.
 */
package it.ralvanex.signservice;

/**
 * Reply of certlistop and certlistopauth: the user's certificates and how they may be used.
 */
public class CertListResponse extends GWReturn {
	/**
	 * Array stored and returned by reference, not copied; it stays null until set.
	 */
	private Certificato[] certlist;
	private String key;
	private String usage;
	/**
	 * Reads false when never set, the default for a boolean field.
	 */
	private boolean requireExtendedAuth;

	public Certificato[] getCertlist( ) {
		return this.certlist;
	}

	public void setCertlist( final Certificato[] certlist ) {
		this.certlist = certlist;
	}

	public String getKey( ) {
		return this.key;
	}

	public void setKey( final String key ) {
		this.key = key;
	}

	public String getUsage( ) {
		return this.usage;
	}

	public void setUsage( final String usage ) {
		this.usage = usage;
	}

	public boolean isRequireExtendedAuth( ) {
		return this.requireExtendedAuth;
	}

	public void setRequireExtendedAuth( final boolean requireExtendedAuth ) {
		this.requireExtendedAuth = requireExtendedAuth;
	}
}
