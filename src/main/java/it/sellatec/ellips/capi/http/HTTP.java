package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

/**
 * Holds the network configuration shared by the tokens that are given none of their own.
 */
public class HTTP {
	public static NetworkConfig defaultConfig = new NetworkConfig( );

	private HTTP( ) {
	}
}
