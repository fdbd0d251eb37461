/*
 * Drives ASUtils' account, PIN, session and certificate-list calls against the StubServer that
 * StandInTest starts, checking both return values and the codes carried by ACPException. Helpers
 * build UserData and ConfigParameter with the domain fixed and a server pair set, and code() turns
 * an expected throw into its code. The tests share the server's user data, so the password change
 * is undone within the same test.
 */
package it.ralvanex.ca.provider.remotesign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.PrivateKey;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.UserData;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.CertsListRequestAuth;
import it.ralvanex.signservice.CredentialListQuery;
import it.ralvanex.signservice.RetriveCredential;
import it.ralvanex.signservice.TestCredential;
import it.sellatec.ellips.capi.StandInTest;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import stubs.StubData;

/**
 * ASUtils against the gateway stand-in. Most calls get a first server that is down (a closed
 * port) and the stand-in as the second; the order of the two is picked by the clock.
 */
class ASUtilsTest extends StandInTest {

	/**
	 * Shared by every call; urls() sets its enforce mode to N before any test runs.
	 */
	private static final NetworkConfig CONF = new NetworkConfig( );
	private static String gw;
	private static String down;

	/** Runs after StandInTest has started the stand-in. */
	@BeforeAll
	static void urls( ) throws Exception {
		gw = server.getUrl( ) + "/gw";
		// A closed port, so a call to it cannot connect and can only succeed on gw.
		down = closedPortUrl( "/gw" );
		CONF.setEnforceMode( "N" );
	}

	/**
	 * Server 1 is the caller's choice and server 2 is always gw, so every UserData has a reachable
	 * fallback.
	 */
	private static UserData user( final String name, final String password, final String url1 ) {
		UserData u = new UserData( );
		u.setUsername( name );
		u.setPassword( password );
		u.setDomain( "firma" );
		u.setServerUrl1( url1 );
		u.setServerUrl2( gw );
		return u;
	}

	/**
	 * Mutates and returns the same UserData, so withApp(auto, "wrong") below also changes auto.
	 */
	private static UserData withApp( final UserData u, final String appPassword ) {
		u.setApplicationUsername( "app1" );
		u.setApplicationPassword( appPassword );
		return u;
	}

	/**
	 * Server AS is always down and AS2 is gw, so each call made with these parameters has to fall
	 * back.
	 */
	private static ConfigParameter param( final String name, final String password ) {
		ConfigParameter p = new ConfigParameter( );
		p.setUserNameAS( name );
		p.setPasswordAS( password );
		p.setUserDomainAS( "firma" );
		p.setServerAS( down );
		p.setServerAS2( gw );
		p.setEnforceMode( "N" );
		p.setNetConf( CONF );
		return p;
	}

	/**
	 * Fails the test unless the call throws ACPException, and returns that exception's code for
	 * comparison.
	 */
	private static String code( final ThrowingCall call ) {
		return assertThrows( ACPException.class, call::run ).getCode( );
	}

	private interface ThrowingCall {
		void run( ) throws Exception;
	}

	/** The static credential that the gateway sends encrypted with the client certificate. */
	private static String clientDecrypt( final String base64 ) throws Exception {
		// Decrypts with the private key under alias client in the StubData client store, after
		// decoding the Base64 reply.
		Cipher c = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
		c.init( Cipher.DECRYPT_MODE, ( PrivateKey ) StubData.clientStore( ).getKey( "client", StubData.CLIENT_STORE_PASSWORD.toCharArray( ) ) );
		return new String( c.doFinal( Base64.getDecoder( ).decode( base64 ) ), "UTF-8" );
	}

	@Test
	void accountChecks( ) throws Exception {
		UserData mario = user( "mario", "Passw0rd", down );
		UserData wrong = user( "mario", "wrong", down );
		// checkPassword returns 0 for a match, -1 for a wrong password and -4 for an empty user
		// name.
		assertEquals( 0, ASUtils.checkPassword( param( "mario", "Passw0rd" ), "Passw0rd" ) );
		assertEquals( -1, ASUtils.checkPassword( param( "mario", "Passw0rd" ), "wrong" ) );
		assertEquals( -4, ASUtils.checkPassword( param( "", "Passw0rd" ), "Passw0rd" ) );
		// Passes simply by not throwing; a wrong password throws with code 0002 and a null user
		// name with FFFF.
		ASUtils.userStatus( mario, CONF );
		assertEquals( "0002", code( ( ) -> ASUtils.userStatus( wrong, CONF ) ) );
		assertEquals( "FFFF", code( ( ) -> ASUtils.userStatus( user( null, "Passw0rd", down ), CONF ) ) );

		// Here server 1 is gw itself; retrievePin gives the encrypted credential only for the
		// right password and null otherwise.
		assertEquals( "STATIC-CRED-1", clientDecrypt( ASUtils.retrievePin( "auto", user( "auto", "Passw0rd", gw ), CONF, "Passw0rd" ) ) );
		assertNull( ASUtils.retrievePin( "auto", user( "auto", "Passw0rd", gw ), CONF, "wrong" ) );
		// A good OTP gives a 32-character temporary PIN, while OTP 000000 gives the string KO-3
		// instead of a throw.
		assertEquals( 32, ASUtils.retrieveTempPin( mario, CONF, "123456" ).length( ) );
		assertEquals( "KO-3", ASUtils.retrieveTempPin( mario, CONF, "000000" ) );
		// sendCred and verifyPin return the raw JSON reply, so the checks look for the quoted
		// return code inside it.
		assertTrue( ASUtils.sendCred( mario, CONF, "SMS" ).contains( "\"0000\"" ) );
		assertTrue( ASUtils.sendCred( wrong, CONF, "SMS" ).contains( "\"0002\"" ) );
		assertTrue( ASUtils.verifyPin( mario, CONF, "123456" ).contains( "\"0000\"" ) );
		assertTrue( ASUtils.verifyPin( mario, CONF, "000000" ).contains( "\"0003\"" ) );
		// An empty user name gives KO rather than a JSON reply.
		assertEquals( "KO", ASUtils.verifyPin( user( "", "Passw0rd", down ), CONF, "123456" ) );

		// The user password is null, and the call still succeeds with the right application
		// password; a wrong one throws with 0015.
		UserData auto = withApp( user( "auto", null, down ), "AppPassw0rd" );
		assertEquals( "STATIC-CRED-1", clientDecrypt( ASUtils.userAuthenticationInfo( auto, CONF, null ) ) );
		assertEquals( "0015", code( ( ) -> ASUtils.userAuthenticationInfo( withApp( auto, "wrong" ), CONF, null ) ) );
	}

	@Test
	void changePasswordChangesTheStoredOne( ) throws Exception {
		// Changes the stored password with OTP 123456; after that the old password throws 0002 and
		// the new one passes.
		ASUtils.changePassword( user( "mario", "Passw0rd", down ), CONF, "Nuova0Passw", "123456" );
		assertEquals( "0002", code( ( ) -> ASUtils.userStatus( user( "mario", "Passw0rd", down ), CONF ) ) );
		UserData changed = user( "mario", "Nuova0Passw", down );
		ASUtils.userStatus( changed, CONF );
		// A wrong OTP gives 0003 and a wrong current password gives 0002; neither changes the
		// password, which the change back with the new password confirms.
		assertEquals( "0003", code( ( ) -> ASUtils.changePassword( changed, CONF, "Passw0rd", "000000" ) ) );
		assertEquals( "0002", code( ( ) -> ASUtils.changePassword( user( "mario", "wrong", down ), CONF, "Passw0rd", "123456" ) ) );
		// Restores the original password so the other tests, which log in with it, still work.
		ASUtils.changePassword( changed, CONF, "Passw0rd", "123456" );
		ASUtils.userStatus( user( "mario", "Passw0rd", down ), CONF );
	}

	@Test
	void sessions( ) throws Exception {
		UserData mario = user( "mario", "Passw0rd", gw );
		// Session ids are 32 characters long. Closing one twice gives OK, then KO-0017, and
		// failures come back as KO- strings rather than exceptions.
		String session = ASUtils.createSession( "mario", mario, "Passw0rd", "123456", CONF );
		assertEquals( 32, session.length( ) );
		assertEquals( "OK", ASUtils.closeSession( "mario", mario, "Passw0rd", session, CONF ) );
		assertEquals( "KO-0017", ASUtils.closeSession( "mario", mario, "Passw0rd", session, CONF ) );
		assertEquals( "KO-0003", ASUtils.createSession( "mario", mario, "Passw0rd", "000000", CONF ) );
		assertEquals( "KO-0002", ASUtils.createSession( "mario", mario, "wrong", "123456", CONF ) );

		// No password is set. The Base64-certificate form returns error code 0 and the owner's
		// user name for that user's certificate, and 1 for another user's.
		ConfigParameter p = param( "mario", null );
		CNSSession cns = ASUtils.openCNSSession( p, server.getData( ).certificateBase64( "AS0MARIO" ) );
		assertEquals( 0, cns.getError_code( ) );
		assertEquals( "mario", cns.getUser_name( ) );
		assertEquals( 1, ASUtils.openCNSSession( p, server.getData( ).certificateBase64( "AS0AUTO" ) ).getError_code( ) );
		// The form taking user, domain and encoded certificate bytes also returns a 32-character
		// temporary OTP.
		cns = ASUtils.openCNSSession( p, "mario", "firma", server.getData( ).certificate( "AS1MARIO" ).getEncoded( ) );
		assertEquals( 0, cns.getError_code( ) );
		assertEquals( 32, cns.getTmp_otp( ).length( ) );
	}

	@Test
	void certListsAndQueries( ) throws Exception {
		Auth id = new Auth( );
		id.setUser( "mario" );
		id.setDomain( "firma" );
		id.setUserPWD( "Passw0rd" );
		CertsListRequest req = new CertsListRequest( );
		req.setIdentity( id );
		// Server AS is down, and the reply's service URL is gw.
		CertListResponseInfo list = ASUtils.certList( param( "mario", "Passw0rd" ), req );
		assertEquals( "AS1MARIO", list.getCertlist( )[1].getId( ) );
		assertEquals( gw, list.getServiceurl( ) );
		// With no user name or password, certList returns null instead of throwing.
		assertNull( ASUtils.certList( param( null, null ), req ) );

		UserData mario = withApp( user( "mario", "Passw0rd", down ), "AppPassw0rd" );
		CertsListRequestAuth byApp = new CertsListRequestAuth( );
		byApp.setUsername( "mario" );
		// Authenticates with the application credentials from withApp; a wrong application
		// password gives null.
		assertEquals( 2, ASUtils.certListAuth( mario, CONF, null, byApp ).getCertlist( ).length );
		assertNull( ASUtils.certListAuth( withApp( user( "mario", "Passw0rd", down ), "wrong" ), CONF, null, byApp ) );
		assertArrayEquals( new String[] { "OTP" }, ASUtils.auth_methods( mario, CONF, null ) );

		RetriveCredential retrieve = new RetriveCredential( );
		retrieve.setIdentity( id );
		// Each query returns a bean whose return code is 0000 on success; the last check switches
		// to a wrong application password and gets 0015 rather than an exception.
		assertEquals( "0000", ASUtils.retrieve_credential( mario, CONF, null, retrieve ).getReturn_code( ) );
		assertEquals( "0000", ASUtils.test_otp( mario, CONF, null, new TestCredential( ) ).getReturn_code( ) );
		CredentialListQuery query = new CredentialListQuery( );
		query.setDomain( "firma" );
		assertEquals( "0000", ASUtils.credentials_query( mario, CONF, null, query ).getReturn_code( ) );
		assertEquals( "0015", ASUtils.test_otp( withApp( mario, "wrong" ), CONF, null, new TestCredential( ) ).getReturn_code( ) );
	}
}
