package it.sellatec.ellips.capi.core;

import java.security.PrivateKey;
import java.security.Provider;

/**
 * Creates tokens by type name and finds the token or provider behind an alias or a key.
 */
public interface TokenManager {

	Provider retrieveProviderForKey( PrivateKey privKey );

	TokenSpi retrieveTokenByAlias( String alias );

	TokenSpi initToken( String type );
}
