package stubs;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN for the signing gateway (JSON, POST to <base>/<operation>), written from what the
 * library's gateway clients send and its tokens read. It serves certlistop, auth_methods, temppwd,
 * create_session, close_session, signop, signop2 and decrypt on the users of stubs/users.json and
 * their real keys; the operations it does not serve itself go to GatewayAccountStub.
 */
public class GatewayStub implements HttpHandler {

	private final StubData data;
	private final GatewayAccountStub account;
	private final SecureRandom random = new SecureRandom( );

	/** Open gateway sessions (create_session): session id to its user. */
	final Map<String, StubData.User> sessions = new ConcurrentHashMap<>( );
	/** Temporary passwords issued by temppwd: temporary password to its user. */
	final Map<String, StubData.User> tempPasswords = new ConcurrentHashMap<>( );

	public GatewayStub( final StubData data ) {
		this.data = data;
		this.account = new GatewayAccountStub( data, this );
	}

	@Override
	public void handle( final HttpExchange ex ) throws IOException {
		String op = StubServer.operation( ex );
		byte[] request = StubServer.body( ex );
		Object reply;
		try {
			reply = serve( op, request );
			if ( reply == null ) {
				reply = this.account.handle( op, request );
			}
		} catch ( IOException e ) {
			StubServer.reply( ex, 400, "text/plain", String.valueOf( e.getMessage( ) ).getBytes( "UTF-8" ) );
			return;
		} catch ( Exception e ) {
			StubServer.reply( ex, 500, "text/plain", String.valueOf( e ).getBytes( "UTF-8" ) );
			return;
		}
		if ( reply == null ) {
			StubServer.reply( ex, 404, "text/plain", new byte[0] );
			return;
		}
		StubServer.replyJson( ex, reply );
	}

	/**
	 * @return the reply of an operation served here, or null
	 */
	private Object serve( final String op, final byte[] request ) throws Exception {
		switch ( op ) {
		case "certlistop":
			return certlistop( json( request ).get( "identity" ) );
		case "auth_methods":
			return authMethods( json( request ) );
		case "temppwd":
			return temppwd( json( request ).get( "identity" ) );
		case "create_session":
			return createSession( json( request ) );
		case "close_session":
			return closeSession( json( request ) );
		case "signop":
			return sign( json( request ), null );
		case "signop2": {
			JsonNode req = json( request );
			return sign( req.path( "request" ), text( req, "session" ) );
		}
		case "decrypt":
			return decrypt( json( request ) );
		default:
			return null;
		}
	}

	/** The certificate list of the identity's user (also used by GatewayAccountStub). */
	ObjectNode certlistop( final JsonNode identity ) throws Exception {
		String code = checkIdentity( identity );
		ObjectNode r = gwReturn( code );
		if ( !"0000".equals( code ) ) {
			return r;
		}
		StubData.User u = owner( identity );
		ArrayNode list = r.putArray( "certlist" );
		boolean cipherOnly = !u.certs.isEmpty( );
		for ( StubData.Cert c : u.certs ) {
			list.addObject( ).put( "id", c.id ).put( "content", this.data.certificate( c.id ).getEncoded( ) );
			cipherOnly &= "cipher".equals( c.usage );
		}
		if ( u.staticCredential != null ) {
			r.put( "key", this.data.encryptForClient( u.staticCredential ) );
		}
		// one usage for the whole list: "cipher" when every certificate of the user is so marked
		r.put( "usage", cipherOnly ? "cipher" : "sign" );
		return r;
	}

	/** The methods a user may open a session with: none for wrong credentials. */
	private ArrayNode authMethods( final JsonNode identity ) {
		ArrayNode r = StubServer.JSON.createArrayNode( );
		if ( "0000".equals( checkIdentity( identity ) ) && owner( identity ).otp != null ) {
			r.add( "OTP" );
		}
		return r;
	}

	/** Statuses: KO-1 unknown or suspended user, KO-2 wrong credentials, KO-3 wrong OTP. */
	private ObjectNode temppwd( final JsonNode identity ) {
		ObjectNode r = StubServer.JSON.createObjectNode( );
		String code = checkIdentity( identity );
		StubData.User u = owner( identity );
		String status;
		if ( u == null || "0025".equals( code ) ) {
			status = "KO-1";
		} else if ( !"0000".equals( code ) ) {
			status = "KO-2";
		} else if ( u.otp == null || !u.otp.equals( text( identity, "otpPwd" ) ) ) {
			status = "KO-3";
		} else {
			status = "OK";
			String tmp = newId( );
			this.tempPasswords.put( tmp, u );
			r.put( "tmppwd", tmp );
		}
		r.put( "status", status );
		r.put( "description", "OK".equals( status ) ? "Success" : "Failure" );
		return r;
	}

	private ObjectNode createSession( final JsonNode req ) {
		JsonNode identity = req.get( "identity" );
		String code = checkIdentity( identity );
		StubData.User u = owner( identity );
		if ( "0000".equals( code ) && !"OTP".equals( text( req, "typeAuth" ) ) ) {
			code = "0016";
		} else if ( "0000".equals( code ) && ( u.otp == null || !u.otp.equals( text( req, "value" ) ) ) ) {
			code = "0003";
		}
		ObjectNode r = gwReturn( code );
		if ( "0000".equals( code ) ) {
			String id = newId( );
			this.sessions.put( id, u );
			r.put( "sessionId", id );
		}
		return r;
	}

	private ObjectNode closeSession( final JsonNode req ) {
		JsonNode identity = req.get( "identity" );
		String code = checkSession( identity, text( req, "session_id" ) );
		if ( "0000".equals( code ) ) {
			this.sessions.remove( text( req, "session_id" ) );
		}
		return gwReturn( code );
	}

	/**
	 * signop (session null: the identity's otpPwd must be the user's OTP, a temporary password
	 * of theirs or their static credential) and signop2 (within an open session).
	 */
	private ObjectNode sign( final JsonNode req, final String session ) throws Exception {
		JsonNode identity = req.get( "identity" );
		String code;
		if ( session != null ) {
			code = checkSession( identity, session );
		} else {
			code = checkIdentity( identity );
			if ( "0000".equals( code ) && !validOtp( owner( identity ), text( identity, "otpPwd" ) ) ) {
				code = "0003";
			}
		}
		String certId = text( req, "certID" );
		String mech = text( req, "signMech" );
		if ( "0000".equals( code ) && ( !holds( owner( identity ), certId ) || !req.hasNonNull( "dataToSign" ) ) ) {
			code = "0016";
		} else if ( "0000".equals( code ) && mech != null && !mech.equals( "P7M_SINFO" ) && !mech.equals( "XML_SINFO" ) ) {
			code = "0013";
		}
		ObjectNode r = gwReturn( code );
		if ( "0000".equals( code ) ) {
			r.put( "cert_id", certId );
			r.put( "signData", this.data.sign( certId, req.get( "dataToSign" ).binaryValue( ) ) );
		}
		return r;
	}

	/** Within a session any key of the user; without one, only a key marked "cipher". */
	private ObjectNode decrypt( final JsonNode req ) throws Exception {
		JsonNode identity = req.get( "identity" );
		String keyId = text( req, "keyId" );
		String session = text( req, "sessionId" );
		String code = session != null ? checkSession( identity, session ) : checkIdentity( identity );
		StubData.User u = owner( identity );
		if ( "0000".equals( code ) && ( !holds( u, keyId ) || !req.hasNonNull( "encryptedValue" ) ) ) {
			code = "0016";
		} else if ( "0000".equals( code ) && session == null && !isCipher( u, keyId ) ) {
			code = "0017";
		}
		ObjectNode r = StubServer.JSON.createObjectNode( );
		if ( "0000".equals( code ) ) {
			try {
				r.put( "decryptedValue", Base64.getEncoder( ).encodeToString(
						this.data.decrypt( keyId, req.get( "encryptedValue" ).binaryValue( ) ) ) );
			} catch ( GeneralSecurityException e ) {
				code = "0016";
			}
		}
		r.put( "return_code", code );
		return r;
	}

	/**
	 * @return the user named by the identity (user, domain), or null
	 */
	StubData.User owner( final JsonNode identity ) {
		String user = text( identity, "user" );
		return user == null ? null : this.data.find( user, text( identity, "domain" ) );
	}

	/**
	 * Checks an identity (Auth): "0000" ok, "0002" unknown user or wrong password, "0005" wrong
	 * delegated credentials, "0015" wrong application credentials (checked when sent), "0025"
	 * suspended user.
	 */
	String checkIdentity( final JsonNode identity ) {
		StubData.User u = owner( identity );
		if ( u == null ) {
			return "0002";
		}
		JsonNode app = identity.get( "appidentity" );
		if ( app != null && !app.isNull( )
				&& ( u.appUser == null || !u.appUser.equals( text( app, "applicationuser" ) )
						|| !u.appPassword.equals( text( app, "applicationpassword" ) ) ) ) {
			return "0015";
		}
		String delegate = text( identity, "delegated_user" );
		if ( delegate != null ) {
			boolean found = false;
			for ( StubData.Delegate d : u.delegates ) {
				found |= d.user.equals( delegate ) && d.domain.equals( text( identity, "delegated_domain" ) )
						&& d.password.equals( text( identity, "delegated_password" ) );
			}
			if ( !found ) {
				return "0005";
			}
		} else if ( !u.password.equals( text( identity, "userPWD" ) ) ) {
			return "0002";
		}
		return u.suspended ? "0025" : "0000";
	}

	/**
	 * Checks the identity and that the session is open and belongs to its user ("0017" if not).
	 */
	String checkSession( final JsonNode identity, final String sessionId ) {
		String code = checkIdentity( identity );
		if ( "0000".equals( code ) && ( sessionId == null || this.sessions.get( sessionId ) != owner( identity ) ) ) {
			return "0017";
		}
		return code;
	}

	private boolean validOtp( final StubData.User u, final String otp ) {
		return otp != null && ( otp.equals( u.otp ) || otp.equals( u.staticCredential ) || this.tempPasswords.get( otp ) == u );
	}

	private static boolean holds( final StubData.User u, final String certId ) {
		return u.certs.stream( ).anyMatch( c -> c.id.equals( certId ) );
	}

	private static boolean isCipher( final StubData.User u, final String certId ) {
		return u.certs.stream( ).anyMatch( c -> c.id.equals( certId ) && "cipher".equals( c.usage ) );
	}

	/**
	 * @return a reply with return_code, status and description
	 */
	static ObjectNode gwReturn( final String code ) {
		ObjectNode r = StubServer.JSON.createObjectNode( );
		r.put( "return_code", code );
		r.put( "status", "0000".equals( code ) ? "OK" : "KO" );
		r.put( "description", describe( code ) );
		return r;
	}

	private static String describe( final String code ) {
		switch ( code ) {
		case "0000": return "Success";
		case "0002": return "Invalid credentials";
		case "0003": return "Invalid OTP";
		case "0005": return "Invalid delegated credentials";
		case "0013": return "Invalid signature type";
		case "0015": return "Invalid application credentials";
		case "0016": return "Invalid query";
		case "0017": return "Invalid session";
		case "0025": return "User temporarily suspended";
		default: return "Error";
		}
	}

	/**
	 * @return a new random id, for sessions and temporary passwords
	 */
	String newId( ) {
		byte[] b = new byte[16];
		this.random.nextBytes( b );
		return HexFormat.of( ).formatHex( b );
	}

	static JsonNode json( final byte[] request ) throws IOException {
		JsonNode node = StubServer.JSON.readTree( request );
		if ( node == null || !node.isObject( ) ) {
			throw new IOException( "JSON object expected" );
		}
		return node;
	}

	/**
	 * @return the text of the field, or null when the node or the field is missing or null
	 */
	static String text( final JsonNode node, final String field ) {
		JsonNode v = node == null ? null : node.get( field );
		return v == null || v.isNull( ) ? null : v.asText( );
	}
}
