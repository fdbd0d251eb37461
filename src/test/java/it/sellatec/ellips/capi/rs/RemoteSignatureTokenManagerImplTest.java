package it.sellatec.ellips.capi.rs;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import it.sellatec.ellips.capi.core.TokenSpi;

class RemoteSignatureTokenManagerImplTest {

	@Test
	void initTokenGivesTheTokenOfEachName( ) {
		RemoteSignatureTokenManagerImpl manager = new RemoteSignatureTokenManagerImpl( );
		Class<?>[] classes = { RemoteSignatureToken.class, RemoteSignatureTokenV2.class, ARSSSignatureToken.class,
				ARSSAutomaticSignatureToken.class, ARSSSignatureTokenV2.class, ARSSAutomaticSignatureTokenV2.class,
				HsmBeToken.class };
		for ( Class<?> c : classes ) {
			TokenSpi token = manager.initToken( c.getSimpleName( ) );
			assertSame( c, token.getClass( ) );
		}
		assertNull( manager.initToken( "UnknownToken" ) );
	}
}
