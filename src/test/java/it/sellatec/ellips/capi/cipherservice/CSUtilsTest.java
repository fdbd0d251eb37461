/*
 * Checks that CSUtils.credentials_query falls back when a service is down. With a closed port
 * first and the StubServer second it returns 0000, and with both down it reports status KO. A
 * wrong application password yields return code 0015 from the first service.
 */
package it.sellatec.ellips.capi.cipherservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import it.ralvanex.signservice.ApplicationAuth;
import it.ralvanex.signservice.CredentialListQuery;
import it.sellatec.ellips.capi.StandInTest;

class CSUtilsTest extends StandInTest {

	@Test
	void credentialsQueryFallsBackToTheSecondService( ) throws Exception {
		String down = closedPortUrl( "/gw" );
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
