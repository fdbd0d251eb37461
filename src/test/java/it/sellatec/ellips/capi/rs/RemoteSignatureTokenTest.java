/*
 * Tests the older RemoteSignatureToken against the gateway path of the test server, set up either
 * through initializeLib with a positional string array or through the constructor with many
 * arguments. In an OTP session the plain, verified and XML verified signatures must each check
 * against the certificate. Initialization must fail when its only URL gives no answer. A token
 * given a certificate up front, with a session PIN set directly, must sign without openSession.
 */
package it.sellatec.ellips.capi.rs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.sellatec.ellips.capi.StandInTest;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.provider.SellatecSingleton;

@SuppressWarnings( "deprecation" )
class RemoteSignatureTokenTest extends StandInTest {

	private static final byte[] DATA = "documento da firmare".getBytes( UTF_8 );
	private static String gw;

	/** Runs after StandInTest has started the stand-in. */
	@BeforeAll
	static void gatewayUrl( ) {
		// gw depends on the server URL, which exists only after the base class's setup, so it is
		// set here and not in the field declaration.
		gw = server.getUrl( ) + "/gw";
	}

	/** SHA256withRSA verification of DATA with the certificate's public key. */
	private static boolean verifies( final TokenSpi token, final String alias, final byte[] signature ) throws Exception {
		return verifies( new Certificate( Base64.getDecoder( ).decode( token.getCert( alias ) ) ).getPublicKey( ), DATA, signature );
	}

	/** Signs DATA through the Sellatec provider, that is through the token's doSign. */
	private static byte[] sign( final TokenSpi token, final String alias ) throws Exception {
		PrivateKey key = token.getPrivateKey( alias );
		Signature s = Signature.getInstance( "SHA256withRSA", SellatecSingleton.getSellatecProvider( ) );
		s.initSign( key );
		s.update( DATA );
		return s.sign( );
	}

	@Test
	void signsWithTheTemporaryPasswordOfAnOtpSession( ) throws Exception {
		RemoteSignatureToken token = new RemoteSignatureToken( );
		// url1, url2, forced url, user, domain, password, otp, delegated user, domain, password, enforce mode
		token.initializeLib( new String[] { gw, "", null, "mario", "firma", "Passw0rd", null, null, null, null, "N" } );
		// Both aliases come back in this order, and the assertion fixes the order, not just the
		// set.
		assertArrayEquals( new String[] { "AS0MARIO", "AS1MARIO" }, token.listObjects( null, TokenSpi.ALL_OBJECT ) );
		// The OTP goes in openSession's second argument, because the password is already in the
		// array.
		token.openSession( false, "123456" );
		assertTrue( verifies( token, "AS0MARIO", sign( token, "AS0MARIO" ) ) );
		// verifiedSignature and xmlVerifiedSignature take DATA itself, not a digest, and return
		// signatures the same public key accepts.
		assertTrue( verifies( token, "AS0MARIO", token.verifiedSignature( DATA, "AS0MARIO" ) ) );
		assertTrue( verifies( token, "AS0MARIO", token.xmlVerifiedSignature( DATA, "AS0MARIO" ) ) );
	}

	@Test
	void failsWhenTheGatewayIsDown( ) throws Exception {
		// no url2, so url1 is tried first, and alone
		String[] args = { closedPortUrl( "/gw" ), "", null, "mario", "firma", "Passw0rd", null, null, null, null, "N" };
		// This is the same code the other token tests expect for a URL that gives no answer.
		assertEquals( -2147483136, assertThrows( CapiException.class, ( ) -> new RemoteSignatureToken( ).initializeLib( args ) ).getCode( ) );
	}

	@Test
	void signsWithAGivenCertificateAndAnOverriddenSessionPin( ) throws Exception {
		// The DER certificate comes from the server's data and is passed to the constructor
		// together with its alias.
		byte[] cert = server.getData( ).certificate( "AS0MARIO" ).getEncoded( );
		RemoteSignatureToken token = new RemoteSignatureToken( "mario", "firma", "Passw0rd", null, null, null, null, gw,
				cert, "AS0MARIO", false, null, null, null, null );
		// overrideSessionPin sets the OTP value as the session PIN without openSession, and
		// signing works with it.
		token.overrideSessionPin( "123456" );
		assertTrue( verifies( token, "AS0MARIO", sign( token, "AS0MARIO" ) ) );
	}
}
