/*
 * Runs each ARSS token class through login, listing, session, signing and failure paths against
 * the StubServer; url() is the only hook ARSSSignatureTokenRestTest overrides. Helpers build
 * initialize parameters, sign a SHA-256 DigestInfo of a fixed text, and check the result against
 * the public key of the token's own certificate. One test changes a user's password on the server
 * and restores it in a finally block.
 */
package it.sellatec.ellips.capi.rs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.jupiter.api.Test;

import it.sellatec.ellips.capi.StandInTest;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import stubs.StubData;

/**
 * The ARSS tokens on the stand-in's SOAP form. ARSSSignatureTokenRestTest runs the same tests on
 * the REST form in a JVM of its own, since the tokens' login caches are static and keyed without
 * the URL.
 */
class ARSSSignatureTokenTest extends StandInTest {

	/**
	 * Signing and verification both read these same bytes, so only their equality within one run
	 * matters.
	 */
	private static final byte[] DATA = "documento".getBytes( );

	/**
	 * Every URL below derives from this one, including the down URL.
	 */
	String url( ) {
		return server.getUrl( ) + "/arss/ArubaSignService";
	}

	/**
	 * Sets only the identity and url1; url2 is set only through the three-argument overload.
	 */
	RemoteHsmInitializeParameters params( final String userid, final String password ) {
		RemoteHsmIdentity identity = new RemoteHsmIdentity( );
		identity.setUserid( userid );
		identity.setPassword( password );
		RemoteHsmInitializeParameters p = new RemoteHsmInitializeParameters( );
		p.setUrl1( url( ) );
		p.setIdentity( identity );
		return p;
	}

	static PublicKey certKey( final TokenSpi token, final String id ) throws Exception {
		return CertificateFactory.getInstance( "X.509" )
				.generateCertificate( new ByteArrayInputStream( Base64.getDecoder( ).decode( token.getCert( id ) ) ) ).getPublicKey( );
	}

	/**
	 * Wraps the SHA-256 of DATA in a DigestInfo with a NULL parameter, the input of an RSA PKCS#1
	 * v1.5 signature, so the result verifies as SHA256withRSA over DATA.
	 */
	static byte[] doSign( final TokenSpi token, final String id ) throws Exception {
		byte[] hash = MessageDigest.getInstance( "SHA-256" ).digest( DATA );
		return token.doSign( new DigestInfo( new AlgorithmIdentifier( NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE ), hash )
				.getEncoded( ), id, 0 );
	}

	/**
	 * A null signature counts as a failure instead of throwing.
	 */
	static boolean verifies( final byte[] signature, final PublicKey key ) throws Exception {
		return signature != null && verifies( key, DATA, signature );
	}

	@Test
	void signatureTokenListsOpensSignsAndSendsCredential( ) throws Exception {
		ARSSSignatureToken token = new ARSSSignatureToken( );
		// Positional arguments: two URLs, a null, then user, domain and password; generateID joins
		// user and domain as user@domain.
		String[] args = { url( ), url( ), null, "mario", "firma", "Passw0rd" };
		token.initializeLib( args );
		assertEquals( "mario@firma", token.generateID( args ) );
		assertArrayEquals( new String[] { "AS0MARIO" }, token.listObjects( null, TokenSpi.ALL_OBJECT ) );
		token.openSession( false, "123456" );
		assertTrue( token.isSessionOpen( ) );
		assertTrue( verifies( doSign( token, "AS0MARIO" ), certKey( token, "AS0MARIO" ) ) );
		token.closeSession( );
		assertFalse( token.isSessionOpen( ) );
		// Runs after closeSession and picks the REST or SOAP call by the URL.
		sendCredential( token );
	}

	private void sendCredential( final ARSSSignatureToken token ) throws Exception {
		if ( url( ).contains( "/rest/" ) ) {
			token.send_credentialRest( "SMS" );
		} else {
			token.send_credential( "SMS" );
		}
	}

	/** Waits for a millisecond of the given parity: the tokens pick their first URL by it. */
	private static void atParity( final long parity ) {
		while ( System.currentTimeMillis( ) % 2 != parity ) {
			Thread.onSpinWait( );
		}
	}

	private RemoteHsmInitializeParameters params( final String userid, final String url1, final String url2 ) {
		RemoteHsmInitializeParameters p = params( userid, "Passw0rd" );
		p.setUrl1( url1 );
		p.setUrl2( url2 );
		return p;
	}

	@Test
	void tokensFallBackToTheOtherUrlAndKeepNoFailedLogin( ) throws Exception {
		// Same path on a closed port, so the down URL has the same form as url().
		String down = closedPortUrl( url( ).substring( server.getUrl( ).length( ) ) );
		// even: the first URL is tried first, odd: the second
		atParity( 0 );
		// With parity 0 and no second URL, both token kinds fail at login with the same code.
		CapiException e = assertThrows( CapiException.class, ( ) -> new ARSSSignatureToken( ).initializeLib( params( "rossi@test", down, null ) ) );
		assertEquals( -2147483136, e.getCode( ) );
		e = assertThrows( CapiException.class, ( ) -> new ARSSSignatureTokenV2( params( "rossi@test", down, null ) ) );
		assertEquals( -2147483136, e.getCode( ) );
		// Parity 0 tries the down URL first and parity 1 tries url() first. Parity 0 reuses the
		// user id whose login just failed, so success there shows the failure left nothing cached.
		for ( long parity = 0; parity < 2; parity++ ) {
			String userid = parity == 0 ? "rossi@test" : "I0123456789ABCDEF@info";
			ARSSSignatureToken v1 = new ARSSSignatureToken( );
			// A fresh wait comes before each token so that the parity holds when it starts.
			atParity( parity );
			v1.initializeLib( params( userid, down, url( ) ) );
			assertEquals( 1, v1.listObjects( null, TokenSpi.ALL_OBJECT ).length );
			atParity( parity );
			assertEquals( 1, new ARSSSignatureTokenV2( params( userid, down, url( ) ) ).listObjects( null, TokenSpi.ALL_OBJECT ).length );
		}
	}

	@Test
	void signatureTokenByConstructorWithDelegateAndByParameters( ) throws Exception {
		// The owner's password argument is null, and a second identity with its own password is
		// given; signing with the owner's certificate still verifies.
		ARSSSignatureToken delegated = new ARSSSignatureToken( "mario", "firma", null, "delega", "firma", "DelegaPwd1", url( ),
				null, null );
		delegated.openSession( false, "123456" );
		assertTrue( verifies( doSign( delegated, "AS0MARIO" ), certKey( delegated, "AS0MARIO" ) ) );
		ARSSSignatureToken byParams = new ARSSSignatureToken( );
		// A user@domain id in the parameters works like the positional arguments, listing only
		// that user's certificate.
		byParams.initializeLib( params( "auto@firma", "Passw0rd" ) );
		assertArrayEquals( new String[] { "AS0AUTO" }, byParams.listObjects( null, TokenSpi.ALL_OBJECT ) );
	}

	@Test
	void signatureTokenV2OpensAndSigns( ) throws Exception {
		ARSSSignatureTokenV2 token = new ARSSSignatureTokenV2( params( "mario@firma", "Passw0rd" ) );
		token.openSession( false, "123456" );
		assertNotNull( token.getOpenSessionId( ) );
		assertTrue( verifies( doSign( token, "AS0MARIO" ), certKey( token, "AS0MARIO" ) ) );
	}

	@Test
	void automaticTokensKeepTheFirstOtpForEverySignature( ) throws Exception {
		TokenSpi v1 = new ARSSAutomaticSignatureToken( );
		v1.initializeLib( params( "mario@firma", "Passw0rd" ) );
		signsTwiceWithTheFirstOtp( v1, "AS0MARIO", "123456" );
		TokenSpi v2 = new ARSSAutomaticSignatureTokenV2( );
		v2.initializeLib( params( "auto@firma", "Passw0rd" ) );
		signsTwiceWithTheFirstOtp( v2, "AS0AUTO", "654321" );
	}

	/**
	 * The second openSession, with the wrong OTP 000000, must not replace the first, since both
	 * signatures below have to verify.
	 */
	private static void signsTwiceWithTheFirstOtp( final TokenSpi token, final String id, final String otp ) throws Exception {
		token.openSession( false, otp );
		token.openSession( false, "000000" );
		Signature s = Signature.getInstance( "SHA256withRSA", SellatecSingleton.getSellatecProvider( ) );
		// Each round re-initializes and signs again, so the second signature also needs the kept
		// OTP.
		for ( int n = 0; n < 2; n++ ) {
			s.initSign( token.getPrivateKey( id ) );
			s.update( DATA );
			assertTrue( verifies( s.sign( ), certKey( token, id ) ) );
		}
	}

	@Test
	void wrongPasswordDomainOrOtpFail( ) throws Exception {
		CapiException e = assertThrows( CapiException.class,
				( ) -> new ARSSSignatureToken( ).initializeLib( new String[] { url( ), url( ), null, "mario", "firma", "Sbagliata" } ) );
		// A wrong password fails at login with 2006 for both token kinds.
		assertEquals( 2006, e.getCode( ) );
		e = assertThrows( CapiException.class, ( ) -> new ARSSSignatureTokenV2( params( "mario@firma", "Sbagliata" ) ) );
		assertEquals( 2006, e.getCode( ) );

		// the domain travels with the identity on both forms
		e = assertThrows( CapiException.class, ( ) -> new ARSSSignatureTokenV2( params( "mario@test", "Passw0rd" ) ) );
		assertEquals( 2006, e.getCode( ) );

		ARSSSignatureToken token = new ARSSSignatureToken( );
		token.initializeLib( params( "mario@firma", "Passw0rd" ) );
		// openSession accepts the wrong OTP; it is rejected only when signing.
		token.openSession( false, "000000" );
		assertThrows( CapiException.class, ( ) -> doSign( token, "AS0MARIO" ) );
		ARSSSignatureTokenV2 v2 = new ARSSSignatureTokenV2( params( "mario@firma", "Passw0rd" ) );
		v2.openSession( false, "000000" );
		assertThrows( CapiException.class, ( ) -> doSign( v2, "AS0MARIO" ) );

		// the password changed on the service after the login: the session and the credential are refused
		StubData.User mario = server.getData( ).find( "mario", "firma" );
		mario.password = "Cambiata1";
		try {
			assertEquals( "ErrorKO-0002", assertThrows( CapiException.class, ( ) -> v2.openSession( false, "123456" ) ).getMessage( ) );
			// token is the V1 token that logged in before the change.
			assertThrows( Exception.class, ( ) -> sendCredential( token ) );
		} finally {
			mario.password = "Passw0rd";
		}
	}
}
