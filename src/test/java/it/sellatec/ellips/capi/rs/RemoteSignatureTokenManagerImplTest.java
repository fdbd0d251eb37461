/*
 * Tests RemoteSignatureTokenManagerImpl. initToken maps each listed class's simple name to a new
 * token of exactly that class, and gives null for an unknown name. Once a V2 token has opened a
 * session, retrieveTokenByAlias finds that token by its alias, and retrieveProviderForKey returns
 * a provider that signs with its key.
 */
package it.sellatec.ellips.capi.rs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import it.sellatec.ellips.capi.StandInTest;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenSpi;

class RemoteSignatureTokenManagerImplTest extends StandInTest {

	@Test
	void initTokenGivesTheTokenOfEachName( ) {
		RemoteSignatureTokenManagerImpl manager = new RemoteSignatureTokenManagerImpl( );
		Class<?>[] classes = { RemoteSignatureToken.class, RemoteSignatureTokenV2.class, ARSSSignatureToken.class,
				ARSSAutomaticSignatureToken.class, ARSSSignatureTokenV2.class, ARSSAutomaticSignatureTokenV2.class,
				HsmBeToken.class };
		for ( Class<?> c : classes ) {
			TokenSpi token = manager.initToken( c.getSimpleName( ) );
			// assertSame on the class rules out subclasses and wrappers.
			assertSame( c, token.getClass( ) );
		}
		assertNull( manager.initToken( "UnknownToken" ) );
	}

	@Test
	void findsTheTokenOfAnAliasAndSignsThroughTheProviderOfItsKey( ) throws Exception {
		RemoteSignatureTokenV2 token = new RemoteSignatureTokenV2( RemoteSignatureTokenV2Test.params( "mario@firma",
				"Passw0rd", server.getUrl( ) + "/gw", null ) );
		token.openSessionWithExtendedAuth( false, "Passw0rd", new OtpCredentials( "123456" ) );
		RemoteSignatureTokenManagerImpl manager = new RemoteSignatureTokenManagerImpl( );
		// The manager is created after the token and still finds it, so the lookup does not rest
		// on state kept in this manager instance.
		assertSame( token, manager.retrieveTokenByAlias( "AS0MARIO" ) );
		assertNull( manager.retrieveTokenByAlias( "AS0NESSUNO" ) );

		byte[] data = "documento da firmare".getBytes( UTF_8 );
		PrivateKey key = token.getPrivateKey( "AS0MARIO" );
		// Here the provider comes from the manager, for this key, where the other tests use a
		// fixed provider.
		Signature signer = Signature.getInstance( "SHA256withRSA", manager.retrieveProviderForKey( key ) );
		signer.initSign( key );
		signer.update( data );
		assertTrue( verifies( new Certificate( Base64.getDecoder( ).decode( token.getCert( "AS0MARIO" ) ) ).getPublicKey( ), data,
				signer.sign( ) ) );
	}
}
