package it.sellatec.ellips.capi.provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenSpi;

/**
 * Registry of the initialized tokens, held weakly so that they can be collected.
 */
public class Token {

	private static final Set<TokenSpi> tokens = Collections.newSetFromMap( new WeakHashMap<TokenSpi, Boolean>( ) );

	private Token( ) {
	}

	static void register( final TokenSpi token ) {
		synchronized ( tokens ) {
			tokens.add( token );
		}
	}

	/**
	 * @return the registered token that holds a certificate under the alias
	 * @throws CapiException when no registered token holds it
	 */
	public static TokenSpi getTokenSpi( final String alias ) throws CapiException {
		List<TokenSpi> registered;
		synchronized ( tokens ) {
			registered = new ArrayList<TokenSpi>( tokens );
		}
		for ( TokenSpi token : registered ) {
			try {
				if ( token.getCert( alias ) != null ) {
					return token;
				}
			} catch ( CapiException e ) {
				// the token does not hold the alias
			}
		}
		throw new CapiException( "No token holds the alias " + alias, 1002 );
	}
}
