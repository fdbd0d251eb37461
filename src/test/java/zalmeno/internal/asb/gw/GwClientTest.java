/*
 * Checks the gateway client's credential operations and its refusal of plain HTTP. codes sends one
 * identity to verify_credential, arssaudit and enable_automatic_signature. It does this once with
 * the right password and once with a wrong one. The first two replies are checked as raw JSON
 * text, the third by its parsed return code.
 */
package zalmeno.internal.asb.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import it.ralvanex.signservice.ArssAudit;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.AutomaticSignatureControl;
import it.ralvanex.signservice.StrongCredential;
import it.sellatec.ellips.capi.StandInTest;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;

class GwClientTest extends StandInTest {

	/** verify_credential, arssaudit and enable_automatic_signature: codes of the raw JSON and of the reply. */
	private static String[] codes( final GwClientI gw, final String url, final String password ) throws Exception {
		Auth id = new Auth( );
		id.setUser( "mario" );
		id.setDomain( "firma" );
		id.setUserPWD( password );
		StrongCredential credential = new StrongCredential( );
		credential.setIdentity( id );
		// The OTP value is fixed, so with the right password the outcome hinges on it; with a
		// wrong password the identity check fails first.
		credential.setTypeAuth( "OTP" );
		credential.setValue( "123456" );
		ArssAudit audit = new ArssAudit( );
		audit.setIdentity( id );
		AutomaticSignatureControl control = new AutomaticSignatureControl( );
		control.setIdentity( id );
		return new String[] { gw.verify_credential( url, credential ), gw.arssaudit( url, audit ),
				gw.enable_automatic_signature( url, control ).getReturn_code( ) };
	}

	@Test
	void verifyCredentialAuditAndAutomaticSignature( ) throws Exception {
		String url = server.getUrl( ) + "/gw";
		GwClientI gw = GwClient.getInstance( new UrlClient( null, null ), null, null, null, false, false );
		String[] good = codes( gw, url, "Passw0rd" );
		assertTrue( good[0].contains( "\"return_code\":\"0000\"" ), good[0] );
		assertTrue( good[1].contains( "\"return_code\":\"0000\"" ), good[1] );
		assertEquals( "0000", good[2] );
		// "Sbagliata1" is not the stored password, so each operation must report "0002" rather
		// than an OTP code.
		String[] wrong = codes( gw, url, "Sbagliata1" );
		assertTrue( wrong[0].contains( "\"return_code\":\"0002\"" ), wrong[0] );
		assertTrue( wrong[1].contains( "\"return_code\":\"0002\"" ), wrong[1] );
		assertEquals( "0002", wrong[2] );
	}

	@Test
	void plainHttpOnlyToLocalHost( ) {
		GwClientI gw = GwClient.getInstance( new UrlClient( null, null ), null, null, null, false, false );
		IOException e = assertThrows( IOException.class,
				( ) -> gw.auth_methods( "http://gw.invalid/gw?back=http://localhost", new Auth( ) ) );
		assertEquals( "Remote signature Must Be Secure...", e.getMessage( ) );
	}
}
