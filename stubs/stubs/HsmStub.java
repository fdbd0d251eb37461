package stubs;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN for the HSM back end: the JSON operations HsmLigthwareClient posts under
 * /HsmBEService/webresources/hsmutils/. The user id is "user@domain" or a bare user name.
 * validate_credentials and token_certs check the user's password; open_session checks the PIN
 * and issues a session id; sign, decrypt and close_session check user, PIN and session id (sign
 * also the OTP when one is sent). Sign uses the user's "sign" certificate, decrypt the "cipher"
 * one. Codes: "0000" ok, "0002" bad credentials, "0003" bad OTP, "0017" unknown session.
 */
public class HsmStub implements HttpHandler {

	private final StubData data;
	/** Open sessions: session id to the user that opened it. */
	private final Map<String, StubData.User> sessions = new ConcurrentHashMap<>( );

	public HsmStub( final StubData data ) {
		this.data = data;
	}

	@Override
	public void handle( final HttpExchange ex ) throws IOException {
		String op = StubServer.operation( ex );
		JsonNode req = StubServer.JSON.readTree( StubServer.body( ex ) );
		StubData.User u = user( req.path( "userid" ).asText( null ) );
		String password = req.path( "password" ).asText( null );
		String sessionid = req.path( "sessionid" ).asText( null );
		ObjectNode reply = StubServer.JSON.createObjectNode( );
		try {
			switch ( op ) {
			case "validate_credentials":
				code( reply, u != null && u.password.equals( password ) ? "0000" : "0002" );
				break;
			case "token_certs":
				if ( u == null || !u.password.equals( password ) ) {
					StubServer.reply( ex, 401, "text/plain", new byte[0] );
					return;
				}
				ArrayNode certs = StubServer.JSON.createArrayNode( );
				for ( StubData.Cert c : u.certs ) {
					certs.addObject( ).put( "id", c.id ).put( "certificate", this.data.certificateBase64( c.id ) );
				}
				StubServer.replyJson( ex, certs );
				return;
			case "open_session":
				if ( u != null && password != null && password.equals( u.pin ) ) {
					String id = UUID.randomUUID( ).toString( );
					this.sessions.put( id, u );
					code( reply, "0000" ).put( "sessionid", id );
				} else {
					code( reply, "0002" );
				}
				break;
			case "close_session":
				if ( session( reply, u, password, sessionid ) ) {
					this.sessions.remove( sessionid );
				}
				break;
			case "sign":
				String otp = req.path( "otp" ).asText( null );
				if ( session( reply, u, password, sessionid ) ) {
					if ( otp != null && !otp.equals( u.otp ) ) {
						code( reply, "0003" );
					} else {
						reply.put( "signature", this.data.sign( certId( u, "sign" ), req.get( "byteToSign" ).binaryValue( ) ) );
					}
				}
				break;
			case "decrypt":
				if ( session( reply, u, password, sessionid ) ) {
					reply.put( "decryptedData",
							this.data.decrypt( certId( u, "cipher" ), req.get( "byteToDecrypt" ).binaryValue( ) ) );
				}
				break;
			default:
				StubServer.reply( ex, 404, "text/plain", new byte[0] );
				return;
			}
		} catch ( Exception e ) {
			StubServer.reply( ex, 500, "text/plain", String.valueOf( e ).getBytes( "UTF-8" ) );
			return;
		}
		StubServer.replyJson( ex, reply );
	}

	private StubData.User user( final String userid ) {
		if ( userid == null ) {
			return null;
		}
		int at = userid.lastIndexOf( '@' );
		return at < 0 ? this.data.find( userid, null ) : this.data.find( userid.substring( 0, at ), userid.substring( at + 1 ) );
	}

	/**
	 * Sets "0000" and returns true when the user and PIN are right and the session is the user's;
	 * else sets "0002" or "0017".
	 */
	private boolean session( final ObjectNode reply, final StubData.User u, final String pin, final String sessionid ) {
		if ( u == null || pin == null || !pin.equals( u.pin ) ) {
			code( reply, "0002" );
			return false;
		}
		boolean ok = sessionid != null && this.sessions.get( sessionid ) == u;
		code( reply, ok ? "0000" : "0017" );
		return ok;
	}

	private static ObjectNode code( final ObjectNode reply, final String code ) {
		return reply.put( "code", code ).put( "msg", code.equals( "0000" ) ? "OK" : "KO" );
	}

	private static String certId( final StubData.User u, final String usage ) {
		for ( StubData.Cert c : u.certs ) {
			if ( c.usage.equals( usage ) ) {
				return c.id;
			}
		}
		throw new IllegalStateException( "No " + usage + " certificate" );
	}
}
