package it.sellatec.ellips.capi.http;

import java.security.KeyStore;

/**
 * Stand-in: the vendor's CA bundle can't be had, so both methods return null and HTTPS uses the
 * JVM's default trust.
 */
public class ArubaTrustStore {

	private ArubaTrustStore( ) {
	}

	/**
	 * Returns the trust store for a user's domain: always null in this stand-in.
	 */
	public static KeyStore getTSRS( final String domain ) {
		return null;
	}

	/**
	 * Returns the general trust store: always null in this stand-in.
	 */
	public static KeyStore getTSRS( ) {
		return null;
	}
}
