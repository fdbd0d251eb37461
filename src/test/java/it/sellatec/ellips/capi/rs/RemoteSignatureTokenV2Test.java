/*
 * Tests RemoteSignatureTokenV2 against the gateway path of the test server. A token opened with an
 * OTP signs, makes verified and XML verified signatures, and decrypts. Its SessionCredentials let
 * a second token resume the same session until the first one closes it. Other tests cover doSign's
 * need for a DigestInfo, a user with a client key store who needs no extended auth, and the codes
 * for a wrong password or OTP. They also cover the order in which url1 and url2 are tried,
 * including the static listCerts, which must fail and not return an empty list when no URL
 * answers.
 */
package it.sellatec.ellips.capi.rs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.ralvanex.signservice.CertListResponse;
import it.sellatec.ellips.capi.StandInTest;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.SessionCredentials;
import it.sellatec.ellips.capi.core.TokenSpi;
import stubs.StubData;

class RemoteSignatureTokenV2Test extends StandInTest {

	private static final byte[] DATA = "documento da firmare".getBytes( UTF_8 );
	private static String gw;

	/** Runs after StandInTest has started the stand-in. */
	@BeforeAll
	static void gatewayUrl( ) {
		gw = server.getUrl( ) + "/gw";
	}

	/**
	 * Package-visible so RemoteSignatureTokenManagerImplTest can build the same parameters, and
	 * enforce mode is set to false here.
	 */
	static RemoteHsmInitializeParameters params( final String userid, final String password, final String url1,
			final String url2 ) {
		RemoteHsmIdentity identity = new RemoteHsmIdentity( );
		identity.setUserid( userid );
		identity.setPassword( password );
		RemoteHsmInitializeParameters p = new RemoteHsmInitializeParameters( );
		p.setIdentity( identity );
		p.setUrl1( url1 );
		p.setUrl2( url2 );
		p.setEnforceMode( false );
		return p;
	}

	/**
	 * This encoded DigestInfo is the input doSign accepts, while plain DATA is rejected, as
	 * doSignThrowsInsteadOfReturningNoSignature checks.
	 */
	private static byte[] digestInfo( ) throws Exception {
		return new DigestInfo( new AlgorithmIdentifier( NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE ),
				MessageDigest.getInstance( "SHA-256" ).digest( DATA ) ).getEncoded( );
	}

	private static PublicKey publicKey( final TokenSpi token, final String alias ) throws Exception {
		// getCert gives Base64 text, which is decoded before the certificate is parsed.
		return new Certificate( Base64.getDecoder( ).decode( token.getCert( alias ) ) ).getPublicKey( );
	}

	/** SHA256withRSA verification of DATA with the certificate's public key. */
	private static boolean verifies( final TokenSpi token, final String alias, final byte[] signature ) throws Exception {
		return verifies( publicKey( token, alias ), DATA, signature );
	}

	@Test
	void signsDecryptsAndResumesASessionOpenedWithTheOtp( ) throws Exception {
		RemoteSignatureTokenV2 token = new RemoteSignatureTokenV2( params( "mario@firma", "Passw0rd", gw, null ) );
		assertArrayEquals( new String[] { "AS0MARIO", "AS1MARIO" }, token.listObjects( null, TokenSpi.ALL_OBJECT ) );
		// This user requires extended auth, so the session below is opened with OtpCredentials.
		assertTrue( token.requiredExtendedAuth( ) );
		// The returned SessionCredentials are kept and passed to the second token later on.
		SessionCredentials session = token.openSessionWithExtendedAuth( false, "Passw0rd", new OtpCredentials( "123456" ) );
		assertTrue( verifies( token, "AS0MARIO", token.doSign( digestInfo( ), "AS0MARIO", 0 ) ) );
		assertTrue( verifies( token, "AS0MARIO", token.verifiedSignature( DATA, "AS0MARIO" ) ) );
		assertTrue( verifies( token, "AS0MARIO", token.xmlVerifiedSignature( DATA, "AS0MARIO" ) ) );
		Cipher cipher = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
		cipher.init( Cipher.ENCRYPT_MODE, publicKey( token, "AS1MARIO" ) );
		// Decrypts with the second alias, whose certificate key encrypted DATA with PKCS#1 v1.5.
		assertArrayEquals( DATA, token.doDecrypt( cipher.doFinal( DATA ), "AS1MARIO", 0 ) );

		// another token resumes the gateway session, until the first one closes it
		RemoteSignatureTokenV2 resumed = new RemoteSignatureTokenV2( params( "mario@firma", "Passw0rd", gw, null ) );
		// The resumed token passes the first token's credentials where an OTP would go.
		resumed.openSessionWithExtendedAuth( false, "Passw0rd", session );
		assertTrue( verifies( resumed, "AS0MARIO", resumed.doSign( digestInfo( ), "AS0MARIO", 0 ) ) );
		token.closeSession( );
		// Once the first token closes the shared session, the next doSign on the resumed token
		// fails with 2018.
		assertEquals( 2018, assertThrows( CapiException.class, ( ) -> resumed.doSign( digestInfo( ), "AS0MARIO", 0 ) ).getCode( ) );
	}

	@Test
	void doSignThrowsInsteadOfReturningNoSignature( ) throws Exception {
		// doSign signals that it has no signature to return by throwing 10040, the same code the
		// FEA token gives for a signature after suspend.
		RemoteSignatureTokenV2 token = new RemoteSignatureTokenV2( params( "mario@firma", "Passw0rd", gw, null ) );
		token.openSessionWithExtendedAuth( false, "Passw0rd", new OtpCredentials( "123456" ) );
		// not a DigestInfo
		assertEquals( 10040, assertThrows( CapiException.class, ( ) -> token.doSign( DATA, "AS0MARIO", 0 ) ).getCode( ) );
	}

	@Test
	void signsWithTheStaticKeyOfTheCertificateList( ) throws Exception {
		RemoteHsmInitializeParameters p = params( "auto@firma", "Passw0rd", gw, null );
		// With the client store from StubData and its password, this user's token reports that no
		// extended auth is needed.
		p.setStore( StubData.clientStore( ) );
		p.setStorePassword( StubData.CLIENT_STORE_PASSWORD );
		RemoteSignatureTokenV2 token = new RemoteSignatureTokenV2( p );
		assertFalse( token.requiredExtendedAuth( ) );
		// For this user a plain openSession with the password is enough, unlike the OTP users.
		token.openSession( false, "Passw0rd" );
		assertTrue( verifies( token, "AS0AUTO", token.doSign( digestInfo( ), "AS0AUTO", 0 ) ) );
	}

	@Test
	void rejectsWrongCredentialsAndFailsOverFromADownUrl1( ) throws Exception {
		// A wrong password fails with 2012 already in the constructor.
		assertEquals( 2012, assertThrows( CapiException.class,
				( ) -> new RemoteSignatureTokenV2( params( "mario@firma", "Sbagliata", gw, null ) ) ).getCode( ) );
		RemoteSignatureTokenV2 token = new RemoteSignatureTokenV2( params( "mario@firma", "Passw0rd", gw, null ) );
		assertEquals( 2014, assertThrows( CapiException.class,
				( ) -> token.openSessionWithExtendedAuth( false, "Passw0rd", new OtpCredentials( "000000" ) ) ).getCode( ) );

		String down = closedPortUrl( "/gw" );
		// the domain "test" makes the token ask url1 first
		RemoteSignatureTokenV2 failover = new RemoteSignatureTokenV2( params( "rossi@test", "Passw0rd", down, gw ) );
		// url1 gives no answer and url2 does, so the single alias comes from url2.
		assertArrayEquals( new String[] { "AS0ROSSI" }, failover.listObjects( null, TokenSpi.ALL_OBJECT ) );
		// the domain "firma" makes listCerts ask url2 first: the down url1 must add no list
		List<CertListResponse> lists = RemoteSignatureTokenV2.listCerts( params( "mario@firma", "Passw0rd", down, gw ) );
		// Exactly one list comes back: the failing url1 adds neither an entry nor an exception.
		assertEquals( 1, lists.size( ) );
		assertEquals( "AS0MARIO", lists.get( 0 ).getCertlist( )[0].getId( ) );
		// no URL answers: an error, not an empty list
		assertEquals( -2147483136, assertThrows( CapiException.class,
				( ) -> RemoteSignatureTokenV2.listCerts( params( "mario@firma", "Passw0rd", down, null ) ) ).getCode( ) );
	}
}
