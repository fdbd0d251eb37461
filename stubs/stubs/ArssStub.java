package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN for the ARSS signing service, in its two forms. SOAP: the envelopes ARSSToken posts to
 * any path under /arss without /rest/ (signhash, listCert, auth_methods, opensession,
 * sendCredential). REST: JSON posted to a path containing /rest/, the operation being its last
 * segment (signhash, listCert, authMethods, opensession, sendCredential). Both identities carry
 * the domain in typeOtpAuth.
 * listCert and auth methods check the password (or the delegate's), opensession also the OTP
 * and issues a session id, signhash the session id it issued or else the OTP. Codes: "0000" ok,
 * "0002" bad user or password, "0003" bad OTP, "0005" bad delegated credentials, "0017" unknown
 * session, "0025" suspended user; opensession answers "KO-" and the code. Replies carry only what
 * ARSSToken reads.
 */
public class ArssStub implements HttpHandler {

	private static final String OK = "0000";

	private final StubData data;
	/** Open sessions: session id to the user that opened it. */
	private final Map<String, StubData.User> sessions = new ConcurrentHashMap<>( );

	public ArssStub( final StubData data ) {
		this.data = data;
	}

	/** The identity of a request; owner is set by check once its credentials are right. */
	private static final class Identity {
		final String user, domain, password, otp, delegatedUser, delegatedDomain, delegatedPassword;
		StubData.User owner;

		Identity( final UnaryOperator<String> field ) {
			this.user = field.apply( "user" );
			this.domain = field.apply( "typeOtpAuth" );
			this.password = field.apply( "userPWD" );
			this.otp = field.apply( "otpPwd" );
			this.delegatedUser = field.apply( "delegated_user" );
			this.delegatedDomain = field.apply( "delegated_domain" );
			this.delegatedPassword = field.apply( "delegated_password" );
		}
	}

	@Override
	public void handle( final HttpExchange ex ) throws IOException {
		byte[] body = StubServer.body( ex );
		try {
			if ( ex.getRequestURI( ).getPath( ).contains( "/rest/" ) ) {
				Object reply = rest( StubServer.operation( ex ), StubServer.JSON.readTree( body ) );
				if ( reply instanceof String ) {
					StubServer.reply( ex, 200, "text/plain; charset=utf-8", ( ( String ) reply ).getBytes( StandardCharsets.UTF_8 ) );
				} else if ( reply != null ) {
					StubServer.replyJson( ex, reply );
				} else {
					StubServer.reply( ex, 404, "text/plain", new byte[0] );
				}
				return;
			}
			String reply = soap( body );
			if ( reply == null ) {
				StubServer.reply( ex, 404, "text/plain", new byte[0] );
			} else {
				StubServer.reply( ex, 200, "text/xml; charset=utf-8", reply.getBytes( StandardCharsets.UTF_8 ) );
			}
		} catch ( Exception e ) {
			StubServer.reply( ex, 400, "text/plain", String.valueOf( e ).getBytes( StandardCharsets.UTF_8 ) );
		}
	}

	private Object rest( final String op, final JsonNode req ) throws Exception {
		ObjectNode r = StubServer.JSON.createObjectNode( );
		switch ( op ) {
		case "listCert": {
			Identity id = identity( req.path( "identity" ) );
			if ( OK.equals( check( id ) ) ) {
				ArrayNode app1 = r.putArray( "app1" );
				for ( StubData.Cert c : signCerts( id ) ) {
					app1.addObject( ).put( "id", c.id ).put( "value", this.data.certificateBase64( c.id ) );
				}
			}
			return r;
		}
		case "authMethods": {
			Identity id = identity( req.path( "identity" ) );
			String code = check( id );
			r.put( "return_code", code );
			if ( OK.equals( code ) && id.owner.otp != null ) {
				r.putArray( "methods" ).add( "OTP" );
			}
			return r;
		}
		case "opensession":
			return openSession( identity( req.path( "identity" ) ) );
		case "sendCredential": {
			String code = sendCredential( identity( req.path( "identity" ) ), req.path( "type" ).asText( null ) );
			return r.put( "return_code", code ).put( "status", OK.equals( code ) ? "OK" : "KO" );
		}
		case "signhash": {
			JsonNode in = req.path( "request" );
			Identity id = identity( in.path( "identity" ) );
			String certId = in.path( "certID" ).asText( null );
			String code = signCode( id, certId, in.path( "session_id" ).asText( null ) );
			r.put( "return_code", code ).put( "status", OK.equals( code ) ? "OK" : "KO" ).put( "description", describe( code ) );
			return OK.equals( code ) ? r.put( "certID", certId ).put( "signature", sign( certId, in.path( "hashtype" ).asText( ), in.path( "hash" ).asText( ) ) ) : r;
		}
		default:
			return null;
		}
	}

	private String soap( final byte[] body ) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance( );
		f.setNamespaceAware( true );
		f.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
		Element bodyElement = ( Element ) f.newDocumentBuilder( ).parse( new ByteArrayInputStream( body ) )
				.getElementsByTagNameNS( "*", "Body" ).item( 0 );
		Element op = child( bodyElement, null );
		Identity id = identity( child( op, "identity" ) );
		String ret;
		switch ( op.getLocalName( ) ) {
		case "listCert": {
			StringBuilder sb = new StringBuilder( );
			if ( OK.equals( check( id ) ) ) {
				for ( StubData.Cert c : signCerts( id ) ) {
					sb.append( "<app1><id>" ).append( xml( c.id ) ).append( "</id><value>" )
							.append( xml( this.data.certificateBase64( c.id ) ) ).append( "</value></app1>" );
				}
			}
			ret = sb.toString( );
			break;
		}
		case "auth_methods": {
			String code = check( id );
			ret = "<return_code>" + xml( code ) + "</return_code>"
					+ ( OK.equals( code ) && id.owner.otp != null ? "<methods>OTP</methods>" : "" );
			break;
		}
		case "opensession":
			ret = xml( openSession( id ) );
			break;
		case "sendCredential":
			ret = "<return_code>" + xml( sendCredential( id, text( op, "type" ) ) ) + "</return_code>";
			break;
		case "signhash": {
			String certId = text( op, "certID" );
			ret = "";
			if ( OK.equals( signCode( id, certId, text( op, "session_id" ) ) ) ) {
				ret = "<signature>" + xml( sign( certId, text( op, "hashtype" ), text( op, "hash" ) ) )
						+ "</signature><ide>" + xml( certId ) + "</ide>";
			}
			break;
		}
		default:
			return null;
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><ns2:" + op.getLocalName( ) + "Response xmlns:ns2=\"" + xml( op.getNamespaceURI( ) ) + "\"><return>"
				+ ret + "</return></ns2:" + op.getLocalName( ) + "Response></soap:Body></soap:Envelope>";
	}

	/**
	 * @return "0000" and the owner set when the user exists and the password, or else the
	 *         delegate's credentials, are right; else the code of the fault
	 */
	private String check( final Identity id ) {
		StubData.User u = this.data.find( id.user, id.domain );
		if ( u == null || ( id.password == null && id.delegatedPassword == null )
				|| ( id.password != null && !id.password.equals( u.password ) ) ) {
			return "0002";
		}
		if ( id.password == null && u.delegates.stream( ).noneMatch( d -> d.user.equals( id.delegatedUser )
				&& d.domain.equals( id.delegatedDomain ) && d.password.equals( id.delegatedPassword ) ) ) {
			return "0005";
		}
		if ( u.suspended ) {
			return "0025";
		}
		id.owner = u;
		return OK;
	}

	private String openSession( final Identity id ) {
		String code = check( id );
		if ( OK.equals( code ) && !otpOk( id ) ) {
			code = "0003";
		}
		if ( !OK.equals( code ) ) {
			return "KO-" + code;
		}
		String session = UUID.randomUUID( ).toString( );
		this.sessions.put( session, id.owner );
		return session;
	}

	private static boolean otpOk( final Identity id ) {
		return id.otp != null && id.otp.equals( id.owner.otp );
	}

	private String sendCredential( final Identity id, final String type ) {
		if ( type == null ) {
			throw new IllegalArgumentException( "no credential type" );
		}
		return check( id );
	}

	/**
	 * @return the code of a signature: credentials, then the session id when one is sent, else
	 *         the OTP, then the certificate's owner
	 */
	private String signCode( final Identity id, final String certId, final String session ) {
		String code = check( id );
		if ( !OK.equals( code ) ) {
			return code;
		}
		if ( session != null && this.sessions.get( session ) != id.owner ) {
			return "0017";
		}
		if ( session == null && !otpOk( id ) ) {
			return "0003";
		}
		return this.data.ownerOf( certId ) == id.owner ? OK : "0002";
	}

	private String sign( final String certId, final String hashType, final String hash ) throws Exception {
		byte[] digest = Base64.getDecoder( ).decode( hash );
		if ( !"SHA256".equals( hashType ) || digest.length != 32 ) {
			throw new IllegalArgumentException( "not a SHA256 hash" );
		}
		return Base64.getEncoder( ).encodeToString( this.data.sign( certId, digest ) );
	}

	private static List<StubData.Cert> signCerts( final Identity id ) {
		return id.owner.certs.stream( ).filter( c -> "sign".equals( c.usage ) ).toList( );
	}

	private static String describe( final String code ) {
		switch ( code ) {
		case OK:
			return "OK";
		case "0003":
			return "Invalid OTP";
		case "0005":
			return "Invalid delegated credentials";
		case "0017":
			return "Invalid session";
		case "0025":
			return "User suspended";
		default:
			return "Invalid credentials";
		}
	}

	private static Identity identity( final JsonNode node ) {
		return new Identity( name -> node.hasNonNull( name ) ? node.get( name ).asText( ) : null );
	}

	private static Identity identity( final Element element ) {
		return new Identity( name -> text( element, name ) );
	}

	/**
	 * @return the first element under the parent with that local name (any case), or the parent's
	 *         first child element when name is null
	 */
	private static Element child( final Element parent, final String name ) {
		NodeList nodes = parent.getElementsByTagNameNS( "*", "*" );
		for ( int i = 0; i < nodes.getLength( ); i++ ) {
			Node n = nodes.item( i );
			if ( name == null ? n.getParentNode( ) == parent : n.getLocalName( ).equalsIgnoreCase( name ) ) {
				return ( Element ) n;
			}
		}
		return null;
	}

	private static String text( final Element parent, final String name ) {
		Element e = parent == null ? null : child( parent, name );
		return e == null ? null : e.getTextContent( );
	}

	private static String xml( final String s ) {
		return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" )
				.replace( "'", "&apos;" );
	}
}
