package it.sellatec.ellips.capi.cipherservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.ralvanex.signservice.ApplicationAuth;
import it.ralvanex.signservice.CredentialListQuery;
import stubs.StubServer;

class CSUtilsTest {

	private static StubServer server;

	@BeforeAll
	static void start( ) throws Exception {
		server = StubServer.start( 0 );
	}

	@AfterAll
	static void stop( ) {
		server.stop( );
	}

	@Test
	void credentialsQueryFallsBackToTheSecondService( ) throws Exception {
		String down;
		try ( ServerSocket s = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress( ) ) ) {
			down = "http://127.0.0.1:" + s.getLocalPort( ) + "/gw";
		}
		String gw = server.getUrl( ) + "/gw";
		ApplicationAuth app = new ApplicationAuth( );
		app.setApplicationuser( "app1" );
		app.setApplicationpassword( "AppPassw0rd" );
		CredentialListQuery query = new CredentialListQuery( );
		query.setDomain( "firma" );
		query.setAppidentity( app );
		assertEquals( "0000", CSUtils.credentials_query( query, down, gw, null, false ).getReturn_code( ) );
		assertEquals( "KO", CSUtils.credentials_query( query, down, down, null, false ).getStatus( ) );
		app.setApplicationpassword( "wrong" );
		assertEquals( "0015", CSUtils.credentials_query( query, gw, down, null, false ).getReturn_code( ) );
	}
}
