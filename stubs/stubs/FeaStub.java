package stubs;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN for the FEA signing service: the JSON operations OSSFERestProxy posts to
 * <service url>/listCerts and /signDoc. Both check the client user ("user@domain" or a bare user
 * name) and password. listCerts lists the user's "sign" certificates; signDoc signs the hash with
 * the first of them once the OTP, or a verified session, is right. A verified session is the id
 * of a transaction in which the user has already signed with the OTP. A transaction that has
 * signed with suspendAfterSign refuses further signatures. Codes: "0000" ok, "0002" bad
 * credentials, "0003" bad OTP or verified session, "1030" transaction suspended after signing.
 */
public class FeaStub implements HttpHandler {

	private final StubData data;
	/** Transactions ("user@domain/transaction id") verified with the OTP. */
	private final Set<String> verified = ConcurrentHashMap.newKeySet( );
	/** Transactions that signed with suspendAfterSign. */
	private final Set<String> suspended = ConcurrentHashMap.newKeySet( );

	public FeaStub( final StubData data ) {
		this.data = data;
	}

	@Override
	public void handle( final HttpExchange ex ) throws IOException {
		String op = StubServer.operation( ex );
		if ( !op.equals( "listCerts" ) && !op.equals( "signDoc" ) ) {
			StubServer.reply( ex, 404, "text/plain", new byte[0] );
			return;
		}
		JsonNode req = StubServer.JSON.readTree( StubServer.body( ex ) );
		JsonNode cred = req.path( "credentials" );
		StubData.User u = user( cred.path( "clientuser" ).asText( null ) );
		ObjectNode reply = StubServer.JSON.createObjectNode( );
		if ( u == null || !u.password.equals( cred.path( "clientpwd" ).asText( null ) ) ) {
			StubServer.replyJson( ex, reply.put( "code", "0002" ) );
			return;
		}
		try {
			if ( op.equals( "listCerts" ) ) {
				ArrayNode certs = reply.put( "code", "0000" ).putArray( "feaCerts" );
				for ( StubData.Cert c : u.certs ) {
					if ( c.usage.equals( "sign" ) ) {
						certs.addObject( ).put( "alias", c.id ).put( "certificate", this.data.certificateBase64( c.id ) );
					}
				}
			} else {
				reply.put( "code", signDoc( u, req, reply ) );
			}
		} catch ( Exception e ) {
			StubServer.reply( ex, 500, "text/plain", String.valueOf( e ).getBytes( "UTF-8" ) );
			return;
		}
		StubServer.replyJson( ex, reply );
	}

	/**
	 * Checks the authentication parameter and the transaction, signs into the reply and returns
	 * the code.
	 */
	private String signDoc( final StubData.User u, final JsonNode req, final ObjectNode reply ) throws Exception {
		JsonNode param = req.path( "params" ).path( 0 );
		String value = param.path( "value" ).asText( null );
		boolean otp = param.path( "name" ).asText( ).equals( "OTP" );
		boolean ok = otp ? value != null && value.equals( u.otp )
				: param.path( "name" ).asText( ).equals( "VERIFIEDSESSION" ) && value != null
						&& this.verified.contains( key( u, value ) );
		if ( !ok ) {
			return "0003";
		}
		String tx = req.hasNonNull( "transactionid" ) ? key( u, req.get( "transactionid" ).asText( ) ) : null;
		if ( tx != null && this.suspended.contains( tx ) ) {
			return "1030";
		}
		String certId = null;
		for ( StubData.Cert c : u.certs ) {
			if ( certId == null && c.usage.equals( "sign" ) ) {
				certId = c.id;
			}
		}
		if ( certId == null ) {
			throw new IllegalStateException( "No sign certificate" );
		}
		reply.put( "signedhash", this.data.sign( certId, req.get( "documenthash" ).binaryValue( ) ) );
		if ( tx != null && otp ) {
			this.verified.add( tx );
		}
		if ( tx != null && req.path( "suspendAfterSign" ).asBoolean( ) ) {
			this.suspended.add( tx );
		}
		return "0000";
	}

	private StubData.User user( final String clientuser ) {
		if ( clientuser == null ) {
			return null;
		}
		int at = clientuser.lastIndexOf( '@' );
		return at < 0 ? this.data.find( clientuser, null )
				: this.data.find( clientuser.substring( 0, at ), clientuser.substring( at + 1 ) );
	}

	private static String key( final StubData.User u, final String transactionId ) {
		return u.user + "@" + u.domain + "/" + transactionId;
	}
}
