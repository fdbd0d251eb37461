/*
 * Tests FeaSignatureToken against the server the base class runs at server.getUrl(). A token built
 * from FeaInitializeParameters, or from a positional string array, lists one alias and signs an
 * encoded SHA-256 DigestInfo. Each signature is checked with the public key from the token's own
 * certificate. A second token reuses the transaction the first one completed, in place of an OTP.
 * The error test pins the CapiException codes for a wrong OTP, a second signature after suspend,
 * missing or null array slots, and an unreachable service URL.
 */
package it.sellatec.ellips.capi.rs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.jupiter.api.Test;

import it.sellatec.ellips.capi.StandInTest;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.provider.SellatecSingleton;

class FeaSignatureTokenTest extends StandInTest {

	/**
	 * DATA uses the platform default charset, but digestInfo, Signature.update and verifies all
	 * read these same bytes, so they stay consistent whatever that charset is.
	 */
	private static final byte[] DATA = "documento".getBytes( );

	/**
	 * All tokens in the class share the URL path, user and password, and only the transaction id,
	 * OTP and suspend flag vary. initializeLib runs before the token is returned, so callers get a
	 * ready token.
	 */
	private static FeaSignatureToken token( final String transactionId, final String otp, final boolean suspendAfterSign )
			throws CapiException {
		FeaInitializeParameters p = new FeaInitializeParameters( );
		p.setServiceUrl( server.getUrl( ) + "/fea" );
		p.setUsername( "mario@firma" );
		p.setPassword( "Passw0rd" );
		p.setTransactionId( transactionId );
		p.setOtp( otp );
		p.setSuspendAfterSign( suspendAfterSign );
		FeaSignatureToken token = new FeaSignatureToken( );
		token.initializeLib( p );
		return token;
	}

	/**
	 * Wraps the SHA-256 hash of DATA in a DER DigestInfo with a NULL parameter. This is the form
	 * doSign is given here, while Signature.sign is given the raw DATA.
	 */
	private static byte[] digestInfo( ) throws Exception {
		return new DigestInfo( new AlgorithmIdentifier( NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE ),
				MessageDigest.getInstance( "SHA-256" ).digest( DATA ) ).getEncoded( );
	}

	private static boolean verifies( final PublicKey key, final byte[] signature ) throws Exception {
		return verifies( key, DATA, signature );
	}

	@Test
	void signsWithTheOtpAndThenWithTheSessionItVerified( ) throws Exception {
		FeaSignatureToken token = token( "TX-1", "123456", false );
		assertArrayEquals( new String[] { "AS0MARIO" }, token.listObjects( null, TokenSpi.ALL_OBJECT ) );
		// The public key is read from the certificate bytes, so the next line checks getPublicKey
		// against the certificate, and the signature check does not rest on the token's own key.
		PublicKey key = new Certificate( token.getCert( "AS0MARIO" ).getBytes( ) ).getPublicKey( );
		assertEquals( key, token.getPublicKey( "AS0MARIO" ) );
		assertTrue( verifies( key, token.doSign( digestInfo( ), "AS0MARIO", 0 ) ) );

		// slots: url, user, password, transaction, OTP (empty: not used), verified session, suspend after sign
		FeaSignatureToken byArgs = new FeaSignatureToken( );
		// TX-1 is the transaction the first token signed in, so this token only works because that
		// doSign call ran first in the same test.
		byArgs.initializeLib( new String[] { server.getUrl( ) + "/fea", "mario@firma", "Passw0rd", "TX-2", "", "TX-1", "false" } );
		// Signing through the provider goes the JCA way, with the key from getPrivateKey, instead
		// of calling doSign directly.
		Signature s = Signature.getInstance( "SHA256withRSA", SellatecSingleton.getSellatecProvider( ) );
		s.initSign( byArgs.getPrivateKey( "AS0MARIO" ) );
		s.update( DATA );
		assertTrue( verifies( key, s.sign( ) ) );
	}

	@Test
	void refusesAWrongOtpAndASecondSignatureAfterSuspend( ) throws Exception {
		FeaSignatureToken wrongOtp = token( "TX-3", "000000", false );
		// The wrong OTP is accepted by initializeLib and rejected only when doSign runs, with code
		// 2014.
		assertEquals( 2014, assertThrows( CapiException.class, ( ) -> wrongOtp.doSign( digestInfo( ), "AS0MARIO", 0 ) ).getCode( ) );

		FeaSignatureToken suspending = token( "TX-4", "123456", true );
		// With suspendAfterSign true the first signature still verifies, and the second call on
		// the same token must fail with 10040.
		assertTrue( verifies( suspending.getPublicKey( "AS0MARIO" ), suspending.doSign( digestInfo( ), "AS0MARIO", 0 ) ) );
		assertEquals( 10040, assertThrows( CapiException.class, ( ) -> suspending.doSign( digestInfo( ), "AS0MARIO", 0 ) ).getCode( ) );
	}

	@Test
	void rejectsMissingSlotsAndReportsADownService( ) throws Exception {
		String fea = server.getUrl( ) + "/fea";
		// Five slots, lacking the verified-session and suspend slots, fail with 1001 at
		// initialization, and so do seven slots with a null session slot.
		assertEquals( 1001, assertThrows( CapiException.class,
				( ) -> new FeaSignatureToken( ).initializeLib( new String[] { fea, "mario@firma", "Passw0rd", "TX-5", "123456" } ) ).getCode( ) );
		assertEquals( 1001, assertThrows( CapiException.class, ( ) -> new FeaSignatureToken( )
				.initializeLib( new String[] { fea, "mario@firma", "Passw0rd", "TX-5", "123456", null, "false" } ) ).getCode( ) );

		String down = closedPortUrl( "/fea" );
		// Six slots with an unreachable URL give the connection error and not 1001, so six slots
		// pass the slot check before the connection is tried.
		assertEquals( -2147483136, assertThrows( CapiException.class,
				( ) -> new FeaSignatureToken( ).initializeLib( new String[] { down, "mario@firma", "Passw0rd", "TX-5", "", "TX-1" } ) ).getCode( ) );
		FeaSignatureToken token = token( "TX-5", "123456", false );
		// setSelected_url changes the URL of a token that is already initialized, so the same
		// unreachable-URL code is expected from doSign as from initializeLib.
		token.setSelected_url( down );
		assertEquals( -2147483136, assertThrows( CapiException.class, ( ) -> token.doSign( digestInfo( ), "AS0MARIO", 0 ) ).getCode( ) );
	}
}
