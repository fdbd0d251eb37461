/*
 * Covers a user of the info middleware. RemoteSignatureTokenV2 and RemoteSignatureToken open a
 * session with PIN and OTP and sign through the JCA provider. GwClientInfo creates a session and
 * signs on its own, and server faults map to CapiException codes or response return codes.
 * setProperties must run before GwClient or GwClientInfo is loaded, and clearProperties removes
 * the properties afterwards. The gateway URL gw is also built in setProperties, so each helper
 * that uses it depends on that method having run.
 */
package it.sellatec.ellips.capi.rs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.SessionSignRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.sellatec.ellips.capi.StandInTest;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import zalmeno.internal.asb.gw.GwClient;
import zalmeno.internal.asb.gw.GwClientI;
import zalmeno.internal.asb.gw.GwClientInfo;

/**
 * The tokens and GwClientInfo for an info middleware user, against the stand-in. GwClient and
 * GwClientInfo read the properties once, at class load, so they are set before either is used
 * and every test that needs them is here.
 */
class InfoMiddlewareTokenTest extends StandInTest {

	/**
	 * USER is the bare id. v2 appends the domain with @, while rst and auth pass the domain as a
	 * separate value.
	 */
	private static final String USER = "I0123456789ABCDEF";
	/**
	 * PIN is both the identity password in v2 and auth and the signing password in rst.
	 */
	private static final String PIN = "24680";
	/**
	 * The OTP the server accepts, while 000000 is used throughout as one it rejects.
	 */
	private static final String OTP = "222222";
	private static final byte[] DATA = "documento".getBytes( StandardCharsets.UTF_8 );
	/**
	 * The three property keys are kept in one array, so clearProperties removes exactly the keys
	 * setProperties sets.
	 */
	private static final String[] PROPS = { "zalmeno.asb.infomiddleware.url", "zalmeno.asb.infomiddleware.user",
			"zalmeno.asb.infomiddleware.pwd" };
	private static String gw;

	/** Runs after StandInTest has started the stand-in, before anything else. */
	@BeforeAll
	static void setProperties( ) {
		gw = server.getUrl( ) + "/gw";
		// The middleware URL property gets its own /info path, separate from the /gw path kept in
		// gw.
		System.setProperty( PROPS[0], server.getUrl( ) + "/info" );
		System.setProperty( PROPS[1], "infoapp" );
		System.setProperty( PROPS[2], "InfoAppPwd1" );
	}

	/** Runs before StandInTest stops the stand-in. */
	@AfterAll
	static void clearProperties( ) {
		for ( String p : PROPS ) {
			System.clearProperty( p );
		}
	}

	@Test
	void remoteSignatureTokenV2SignsWithPinAndOtp( ) throws Exception {
		RemoteSignatureTokenV2 token = v2( USER );
		assertArrayEquals( new String[] { "AS0INFO" }, token.listObjects( null, TokenSpi.ALL_OBJECT ) );
		// A wrong OTP fails with 2014 and leaves the token usable: the next call, with the right
		// OTP, succeeds.
		assertCode( 2014, ( ) -> token.openSessionWithExtendedAuth( false, PIN, new OtpCredentials( "000000" ) ) );
		token.openSessionWithExtendedAuth( false, PIN, new OtpCredentials( OTP ) );
		assertTrue( signsAndVerifies( token ) );
	}

	@Test
	void remoteSignatureTokenSignsWithPinAndOtp( ) throws Exception {
		RemoteSignatureToken token = rst( PIN );
		// For RemoteSignatureToken the OTP goes in openSession's second argument, because rst has
		// already given the PIN to initializeLib.
		assertCode( 2014, ( ) -> token.openSession( false, "000000" ) );
		token.openSession( false, OTP );
		assertTrue( signsAndVerifies( token ) );
	}

	@Test
	void gwClientInfoCreatesSessionAndSigns( ) throws Exception {
		// Given the user id, getInstance must return the GwClientInfo subtype. That class reads
		// the properties that setProperties has already set.
		GwClientI client = GwClient.getInstance( new UrlClient( null, null ), null, null, null, false, true, USER );
		assertTrue( client instanceof GwClientInfo );
		CertsListRequest list = new CertsListRequest( );
		list.setIdentity( auth( ) );
		// The first certificate in the list is kept, to verify the signature at the end.
		byte[] cert = client.certlistop( gw, list ).getCertlist( )[0].getContent( );
		TempPwdRequestEx req = new TempPwdRequestEx( );
		req.setIdentity( auth( ) );
		req.setValue( "000000" );
		// create_session reports a wrong OTP as return code 0003 in the response, not as an
		// exception.
		assertEquals( "0003", client.create_session( gw, req ).getReturn_code( ) );
		req.setValue( OTP );
		String session = client.create_session( gw, req ).getSessionId( );
		SignRequest sign = new SignRequest( );
		sign.setIdentity( auth( ) );
		// The gateway signs a bare SHA-256 hash of DATA, inside the session created with the right
		// OTP.
		sign.setDataToSign( MessageDigest.getInstance( "SHA-256" ).digest( DATA ) );
		SessionSignRequest ssr = new SessionSignRequest( );
		ssr.setRequest( sign );
		ssr.setSession( session );
		SignResponse signed = client.signop2( gw, ssr );
		assertEquals( "0000", signed.getReturn_code( ) );
		assertTrue( verifies( new Certificate( cert ).getInternalCert( ), signed.getSignData( ) ) );
	}

	@Test
	void faultsMapToTokenErrors( ) throws Exception {
		// "Nessun certificato trovato" for an unknown user
		assertCode( 2012, ( ) -> v2( "I0000000000000000" ) );
		// "AccessDenied" for wrong Basic credentials
		GwClientInfo client = new GwClientInfo( new UrlClient( null, null ), null,
				new URLCredentials( "infoapp", "wrong", null, null ), null, false, true );
		CertsListRequest list = new CertsListRequest( );
		list.setIdentity( auth( ) );
		// Wrong Basic credentials show up as return code 0002 in the response, not as an
		// exception.
		assertEquals( "0002", client.certlistop( gw, list ).getReturn_code( ) );
		// RemoteSignatureToken.doSign: "Invalid PIN" with a good transaction password, "Invalid OTP"
		// with a bad one
		String tx = ( ( RecoverySessionCredential ) v2( USER ).openSessionWithExtendedAuth( false, PIN,
				new OtpCredentials( OTP ) ) ).getSessionid( );
		// tx is a real session id from a V2 token opened with PIN and OTP. Setting it on a token
		// with the wrong PIN still gives 2012, so the PIN is checked even with a valid session.
		RemoteSignatureToken wrongPin = rst( "13579" );
		wrongPin.overrideSessionPin( tx );
		assertCode( 2012, ( ) -> wrongPin.doSign( digestInfo( ), "AS0INFO", 0 ) );
		RemoteSignatureToken wrongTx = rst( PIN );
		// The right PIN with an invalid session value gives 2014, the same code as a wrong OTP.
		wrongTx.overrideSessionPin( "0000" );
		assertCode( 2014, ( ) -> wrongTx.doSign( digestInfo( ), "AS0INFO", 0 ) );
	}

	private static RemoteSignatureTokenV2 v2( final String user ) throws CapiException {
		RemoteHsmIdentity id = new RemoteHsmIdentity( );
		// The identity user is id@domain, unlike rst and auth, which take the domain as a field of
		// its own.
		id.setUserid( user + "@info" );
		id.setPassword( PIN );
		RemoteHsmInitializeParameters p = new RemoteHsmInitializeParameters( );
		p.setUrl1( gw );
		p.setIdentity( id );
		// The constructor initializes the token, so an unknown user fails here with 2012, as
		// faultsMapToTokenErrors expects.
		return new RemoteSignatureTokenV2( p );
	}

	private static RemoteSignatureToken rst( final String pin ) throws CapiException {
		RemoteSignatureToken token = new RemoteSignatureToken( );
		// The slots are url1, an empty url2, a null forced URL, user, domain and PIN. The array
		// stops there, leaving out the OTP, delegation and enforce mode slots.
		token.initializeLib( new String[] { gw, "", null, USER, "info", pin } );
		return token;
	}

	private static Auth auth( ) {
		Auth a = new Auth( );
		a.setUser( USER );
		a.setDomain( "info" );
		a.setUserPWD( PIN );
		return a;
	}

	private static byte[] digestInfo( ) throws Exception {
		return new DigestInfo( new AlgorithmIdentifier( NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE ),
				MessageDigest.getInstance( "SHA-256" ).digest( DATA ) ).getEncoded( );
	}

	/** Signs DATA with the token's key through the Sellatec provider and verifies it with the certificate. */
	private static boolean signsAndVerifies( final TokenSpi token ) throws Exception {
		Signature s = Signature.getInstance( "SHA256withRSA", SellatecSingleton.getSellatecProvider( ) );
		s.initSign( token.getPrivateKey( "AS0INFO" ) );
		s.update( DATA );
		// getCert returns Base64 text, which is decoded before the certificate is parsed.
		return verifies( new Certificate( Base64.decode( token.getCert( "AS0INFO" ) ) ).getInternalCert( ), s.sign( ) );
	}

	private static boolean verifies( final X509Certificate cert, final byte[] signature ) throws Exception {
		return verifies( cert, DATA, signature );
	}

	private static void assertCode( final int code, final Executable call ) {
		// The call must throw CapiException, and its getCode must equal code.
		assertEquals( code, assertThrows( CapiException.class, call ).getCode( ) );
	}
}
