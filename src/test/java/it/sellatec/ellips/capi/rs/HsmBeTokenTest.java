/*
 * Tests HsmBeToken and the lower-level HsmLigthwareClient against the test server. The first test
 * lists the user's two aliases with url1 unreachable and url2 live. It then checks that decryption
 * fails before openSession, works inside a session and stops once closeSession runs, and that a
 * wrong password fails initializeLib. The second test drives the client bean by bean: it opens a
 * session with the PIN, signs a SHA-256 hash, decrypts and closes the session. Decrypting with the
 * closed session id must then return a non-success code in the response, not an exception.
 */
package it.sellatec.ellips.capi.rs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Set;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import it.sellatec.ellips.capi.StandInTest;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import zalmeno.capi.hsmservice.HsmLigthwareClient;
import zalmeno.capi.hsmservice.beans.HsmCloseSession;
import zalmeno.capi.hsmservice.beans.HsmDecrypt;
import zalmeno.capi.hsmservice.beans.HsmOpenSession;
import zalmeno.capi.hsmservice.beans.HsmSign;

class HsmBeTokenTest extends StandInTest {

	/**
	 * The PIN opens sessions and authorizes sign and decrypt. It is separate from the account
	 * password that params puts in the identity.
	 */
	private static final String PIN = "12345678";

	/**
	 * url2 may be null, which the tests use for a setup with a single URL.
	 */
	private static RemoteHsmInitializeParameters params( final String url1, final String url2, final String password ) {
		RemoteHsmIdentity id = new RemoteHsmIdentity( );
		id.setUserid( "mario@firma" );
		id.setPassword( password );
		RemoteHsmInitializeParameters p = new RemoteHsmInitializeParameters( );
		p.setUrl1( url1 );
		p.setUrl2( url2 );
		p.setIdentity( id );
		return p;
	}

	/**
	 * PKCS#1 v1.5 RSA encryption with a certificate's public key, so the token or client must undo
	 * it with the matching private key.
	 */
	private static byte[] encrypt( final PublicKey key, final byte[] data ) throws Exception {
		Cipher c = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
		c.init( Cipher.ENCRYPT_MODE, key );
		return c.doFinal( data );
	}

	private static PublicKey publicKey( final HsmBeToken token, final String alias ) throws CapiException {
		return new Certificate( token.getCert( alias ).getBytes( ) ).getPublicKey( );
	}

	@Test
	void decryptsInASessionAlsoWhenUrl1IsDown( ) throws Exception {
		// url1 gives no answer and url2 is the server, so listing and decryption can only succeed
		// through url2.
		HsmBeToken token = new HsmBeToken( params( closedPortUrl( "" ), server.getUrl( ), "Passw0rd" ) );
		assertEquals( Set.of( "AS0MARIO", "AS1MARIO" ), Set.of( token.listObjects( null, TokenSpi.ALL_OBJECT ) ) );
		PublicKey key = publicKey( token, "AS1MARIO" );
		// The private key's public info equals the certificate's key, which ties getPrivateKey to
		// the certificate of the same alias.
		assertEquals( key, ( ( Sellatec_PrivateKey ) token.getPrivateKey( "AS1MARIO" ) ).getPublicInfo( ) );
		byte[] secret = encrypt( key, "segreto".getBytes( ) );

		// doDecrypt without an open session fails with 10013.
		assertEquals( 10013, assertThrows( CapiException.class, ( ) -> token.doDecrypt( secret, "AS1MARIO", 0 ) ).getCode( ) );
		token.openSession( false, PIN );
		assertArrayEquals( "segreto".getBytes( ), token.doDecrypt( secret, "AS1MARIO", 0 ) );
		token.closeSession( );
		assertFalse( token.isSessionOpen( ) );

		// A wrong account password fails with 2016 in initializeLib, before any session is opened.
		assertEquals( 2016, assertThrows( CapiException.class,
				( ) -> new HsmBeToken( ).initializeLib( params( server.getUrl( ), null, "Sbagliata1" ) ) ).getCode( ) );
	}

	@Test
	void clientSignsAndAClosedSessionNoLongerDecrypts( ) throws Exception {
		HsmBeToken token = new HsmBeToken( );
		token.initializeLib( params( server.getUrl( ), null, "Passw0rd" ) );
		// The client is used without a token. Each call takes the target URL as an argument, and
		// the session id is carried by hand in each bean.
		HsmLigthwareClient client = new HsmLigthwareClient( new UrlClient( null, null ), LoggerFactory.getLogger( "test" ) );
		HsmOpenSession open = new HsmOpenSession( );
		open.setUserid( "mario@firma" );
		open.setPassword( PIN );
		String session = client.openSession( null, server.getUrl( ), open ).getSessionid( );

		byte[] data = "documento".getBytes( );
		HsmSign sign = new HsmSign( );
		sign.setUserid( "mario@firma" );
		sign.setPassword( PIN );
		sign.setSessionid( session );
		// The client is given a bare 32-byte SHA-256 hash, not a DigestInfo, and the signature
		// must still verify against the raw data.
		sign.setByteToSign( MessageDigest.getInstance( "SHA-256" ).digest( data ) );
		assertTrue( verifies( publicKey( token, "AS0MARIO" ), data, client.sign( null, server.getUrl( ), sign ).getSignature( ) ) );

		HsmDecrypt dec = new HsmDecrypt( );
		dec.setUserid( "mario@firma" );
		dec.setPassword( PIN );
		dec.setSessionid( session );
		dec.setByteToDecrypt( encrypt( publicKey( token, "AS1MARIO" ), data ) );
		assertArrayEquals( data, client.decrypt( null, server.getUrl( ), dec ).getDecryptedData( ) );
		HsmCloseSession close = new HsmCloseSession( );
		close.setUserid( "mario@firma" );
		close.setPassword( PIN );
		close.setSessionid( session );
		// A successful close returns code 0000, the same success code the next assertion requires
		// to be absent.
		assertEquals( "0000", client.closeSession( null, server.getUrl( ), close ).getCode( ) );
		// Reusing the decrypt bean with the closed session id must give a response whose code is
		// not 0000. The client reports this in the response and does not throw.
		assertNotEquals( "0000", client.decrypt( null, server.getUrl( ), dec ).getCode( ) );
	}
}
