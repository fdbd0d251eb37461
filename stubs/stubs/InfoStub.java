package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN for the info middleware: the SOAP operations GwClientInfo posts to the middleware URL.
 * Every call must carry the HTTP Basic credentials of a user of domain "infomw" (the library's
 * account). The user is named by identificativo, "[domain]_user".
 * <ul>
 * <li>getCertificate: the user's first "sign" certificate (resultCertificate, Base64 DER);</li>
 * <li>startTransactionSign: checks the signing PIN (pinFirma) and the OTP (numeroOtp) and hands
 * out a transaction password (startTransactionSignResult), valid until the server stops;</li>
 * <li>sighHash: checks the PIN and the transaction password, which comes in numeroOtp, and signs
 * the Base64 hash (hashs) with that certificate (resultSignedHash).</li>
 * </ul>
 * Errors are env:Fault replies (HTTP 500) whose code and message GwClientInfo.parseError maps:
 * GENE-0201 "AccessDenied" for bad Basic credentials, GENE-0102 "Nessun certificato trovato" for
 * an unknown user or one without a sign certificate, GENE-0201 "Invalid PIN", GENE-0201 "Invalid
 * OTP" for a wrong OTP or transaction password; anything else is a fault with no code.
 */
public class InfoStub implements HttpHandler {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final Pattern IDENTIFICATIVO = Pattern.compile( "\\[(.*)\\]_(.*)" );

	private final StubData data;
	private final SecureRandom random = new SecureRandom( );
	/** Transaction passwords, each with the identificativo it was handed to. */
	private final Map<String, String> transactions = new ConcurrentHashMap<>( );

	public InfoStub( final StubData data ) {
		this.data = data;
	}

	@Override
	public void handle( final HttpExchange ex ) throws IOException {
		byte[] request = StubServer.body( ex );
		if ( !authorized( ex.getRequestHeaders( ).getFirst( "Authorization" ) ) ) {
			fault( ex, "GENE-0201", "AccessDenied" );
			return;
		}
		Element op;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance( );
			f.setNamespaceAware( true );
			f.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			Document doc = f.newDocumentBuilder( ).parse( new ByteArrayInputStream( request ) );
			op = firstElement( doc.getElementsByTagNameNS( ENV, "Body" ).item( 0 ) );
		} catch ( Exception e ) {
			fault( ex, null, "Richiesta non valida" );
			return;
		}
		String name = op == null ? "" : op.getLocalName( );
		if ( !name.equals( "getCertificate" ) && !name.equals( "startTransactionSign" ) && !name.equals( "sighHash" ) ) {
			fault( ex, null, "Operazione non supportata: " + name );
			return;
		}
		String id = text( op, "identificativo" );
		Matcher m = IDENTIFICATIVO.matcher( id == null ? "" : id );
		StubData.User u = m.matches( ) ? this.data.find( m.group( 2 ), m.group( 1 ) ) : null;
		String certId = u == null ? null : signCertificate( u );
		if ( certId == null ) {
			fault( ex, "GENE-0102", "Nessun certificato trovato per l'identificativo" );
			return;
		}
		try {
			if ( name.equals( "getCertificate" ) ) {
				result( ex, name, "resultCertificate", this.data.certificateBase64( certId ) );
				return;
			}
			if ( u.pin == null || !u.pin.equals( text( op, "pinFirma" ) ) ) {
				fault( ex, "GENE-0201", "Invalid PIN" );
				return;
			}
			String otp = text( op, "numeroOtp" );
			if ( name.equals( "startTransactionSign" ) ) {
				if ( u.otp == null || !u.otp.equals( otp ) ) {
					fault( ex, "GENE-0201", "Invalid OTP" );
					return;
				}
				byte[] b = new byte[12];
				this.random.nextBytes( b );
				String tx = HexFormat.of( ).formatHex( b );
				this.transactions.put( tx, id );
				result( ex, name, "startTransactionSignResult", tx );
				return;
			}
			if ( otp == null || !id.equals( this.transactions.get( otp ) ) ) {
				fault( ex, "GENE-0201", "Invalid OTP" );
				return;
			}
			byte[] hash = Base64.getMimeDecoder( ).decode( text( op, "hashs" ) );
			result( ex, name, "resultSignedHash", Base64.getEncoder( ).encodeToString( this.data.sign( certId, hash ) ) );
		} catch ( Exception e ) {
			fault( ex, null, String.valueOf( e ) );
		}
	}

	/**
	 * @return whether the Basic credentials name a user of domain "infomw" with its password
	 */
	private boolean authorized( final String header ) {
		if ( header == null || !header.startsWith( "Basic " ) ) {
			return false;
		}
		String pair;
		try {
			pair = new String( Base64.getDecoder( ).decode( header.substring( 6 ).trim( ) ), StandardCharsets.UTF_8 );
		} catch ( IllegalArgumentException e ) {
			return false;
		}
		int colon = pair.indexOf( ':' );
		StubData.User account = colon < 0 ? null : this.data.find( pair.substring( 0, colon ), "infomw" );
		return account != null && account.password != null && account.password.equals( pair.substring( colon + 1 ) );
	}

	private static String signCertificate( final StubData.User u ) {
		for ( StubData.Cert c : u.certs ) {
			if ( c.usage.equals( "sign" ) ) {
				return c.id;
			}
		}
		return null;
	}

	private static Element firstElement( final Node parent ) {
		for ( Node n = parent == null ? null : parent.getFirstChild( ); n != null; n = n.getNextSibling( ) ) {
			if ( n instanceof Element ) {
				return ( Element ) n;
			}
		}
		return null;
	}

	private static String text( final Element op, final String name ) {
		NodeList l = op.getElementsByTagNameNS( "*", name );
		return l.getLength( ) == 0 ? null : l.item( 0 ).getTextContent( ).trim( );
	}

	private static void result( final HttpExchange ex, final String op, final String element, final String value )
			throws IOException {
		envelope( ex, 200, "<" + op + "Response><" + element + ">" + escape( value ) + "</" + element + "></" + op
				+ "Response>" );
	}

	private static void fault( final HttpExchange ex, final String code, final String message ) throws IOException {
		envelope( ex, 500, "<env:Fault><faultcode>env:Server</faultcode><faultstring>" + escape( message )
				+ "</faultstring>" + ( code == null ? ""
						: "<detail><code>" + code + "</code><message>" + escape( message ) + "</message></detail>" )
				+ "</env:Fault>" );
	}

	private static void envelope( final HttpExchange ex, final int status, final String body ) throws IOException {
		String xml = "<env:Envelope xmlns:env=\"" + ENV + "\"><env:Body>" + body + "</env:Body></env:Envelope>";
		StubServer.reply( ex, status, "text/xml; charset=utf-8", xml.getBytes( StandardCharsets.UTF_8 ) );
	}

	private static String escape( final String s ) {
		return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
	}
}
