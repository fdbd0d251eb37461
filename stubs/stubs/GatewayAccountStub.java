package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * STAND-IN for the account operations of the signing gateway (JSON), written from what ASUtils,
 * CSUtils and the gateway clients send and read: certlistopauth, temppwd_ext (CNS sessions, and
 * the automatic signature control, which sends no certificate), send_credential, verify_otp,
 * verify_credential, arssaudit, retrive_credential, credentials_query, test_otp, change_password
 * and user_authentication_info. Identities are checked as GatewayStub checks them;
 * change_password changes the stored password in memory.
 */
public class GatewayAccountStub {

	private final StubData data;
	private final GatewayStub gateway;

	public GatewayAccountStub( final StubData data, final GatewayStub gateway ) {
		this.data = data;
		this.gateway = gateway;
	}

	/**
	 * @return the reply to serialize as JSON, or null for an operation not served here
	 */
	Object handle( final String op, final byte[] request ) throws IOException {
		JsonNode req = GatewayStub.json( request );
		JsonNode identity = req.path( "identity" );
		switch ( op ) {
		case "certlistopauth":
			return certListAuth( req );
		case "temppwd_ext":
			return req.hasNonNull( "blobvalue" ) ? cnsSession( req ) : GatewayStub.gwReturn( this.gateway.checkIdentity( identity ) );
		case "send_credential":
		case "arssaudit":
		case "retrive_credential":
			return GatewayStub.gwReturn( this.gateway.checkIdentity( identity ) );
		case "verify_otp":
			return GatewayStub.gwReturn( checkOtp( identity, GatewayStub.text( identity, "otpPwd" ) ) );
		case "verify_credential":
			return GatewayStub.gwReturn( checkOtp( identity, GatewayStub.text( req, "value" ) ) );
		case "credentials_query":
			String domain = GatewayStub.text( req, "domain" );
			return GatewayStub.gwReturn( application( req.path( "appidentity" ), domain ) ? "0000" : "0015" );
		case "test_otp":
			return GatewayStub.gwReturn( application( req.path( "appidentity" ), null ) ? "0000" : "0015" );
		case "change_password":
			return changePassword( req );
		case "user_authentication_info":
			return authenticationInfo( req );
		default:
			return null;
		}
	}

	/**
	 * @return true when these are the application credentials of some user (of the domain, if
	 *         one is given)
	 */
	private boolean application( final JsonNode app, final String domain ) {
		return this.data.users( ).stream( )
				.anyMatch( u -> ( domain == null || domain.equals( u.domain ) ) && ownApp( u, app ) );
	}

	private static boolean ownApp( final StubData.User u, final JsonNode app ) {
		return u.appUser != null && u.appUser.equals( GatewayStub.text( app, "applicationuser" ) )
				&& u.appPassword.equals( GatewayStub.text( app, "applicationpassword" ) );
	}

	/** The identity's check, then "0003" for an OTP that is not the user's. */
	private String checkOtp( final JsonNode identity, final String otp ) {
		String code = this.gateway.checkIdentity( identity );
		return "0000".equals( code ) && ( otp == null || !otp.equals( this.gateway.owner( identity ).otp ) ) ? "0003" : code;
	}

	/** "0024" for a new password shorter than 8 characters, "0023" for one equal to the current. */
	private ObjectNode changePassword( final JsonNode req ) {
		JsonNode credential = req.path( "credential" );
		String code = checkOtp( credential.path( "identity" ), GatewayStub.text( credential, "value" ) );
		String pwd = GatewayStub.text( req, "newpassword" );
		if ( "0000".equals( code ) ) {
			StubData.User u = this.gateway.owner( credential.path( "identity" ) );
			if ( pwd == null || pwd.length( ) < 8 ) {
				code = "0024";
			} else if ( pwd.equals( u.password ) ) {
				code = "0023";
			} else {
				u.password = pwd;
			}
		}
		return GatewayStub.gwReturn( code );
	}

	/** The user's static credential encrypted for the client; "0026" for a user without one. */
	private ObjectNode authenticationInfo( final JsonNode req ) throws IOException {
		StubData.User u = this.data.find( GatewayStub.text( req, "username" ), GatewayStub.text( req, "domain" ) );
		String code = u == null ? "0002" : !ownApp( u, req.path( "appidentity" ) ) ? "0015"
				: u.staticCredential == null ? "0026" : "0000";
		ObjectNode r = StubServer.JSON.createObjectNode( ).put( "return_code", code );
		if ( "0000".equals( code ) ) {
			try {
				r.put( "credentialKey", this.data.encryptForClient( u.staticCredential ) );
			} catch ( Exception e ) {
				throw new IOException( e );
			}
		}
		return r;
	}

	/** The certificates of a user, asked for by an application with the user's application credentials. */
	private ObjectNode certListAuth( final JsonNode req ) throws IOException {
		StubData.User u = this.data.find( GatewayStub.text( req, "username" ), null );
		if ( u == null || !ownApp( u, req.path( "identity" ) ) ) {
			return GatewayStub.gwReturn( u == null ? "0002" : "0015" );
		}
		try {
			// listed as certlistop lists them for the user
			return this.gateway.certlistop( StubServer.JSON.createObjectNode( ).put( "user", u.user ).put( "domain", u.domain )
					.put( "userPWD", u.password ) );
		} catch ( Exception e ) {
			throw new IOException( e );
		}
	}

	/**
	 * Opens a CNS session when the certificate sent ("CNS": Base64 text, "CNS2": DER) is one the
	 * stand-in issued to the identity's user, "KO-0001" otherwise. The temporary password is then
	 * good as an OTP of the user's, and the session id as a gateway session.
	 */
	private ObjectNode cnsSession( final JsonNode req ) throws IOException {
		JsonNode identity = req.path( "identity" );
		StubData.User u = this.gateway.owner( identity );
		JsonNode app = identity.path( "appidentity" );
		boolean ok = false;
		if ( u != null && ( app.isMissingNode( ) || ownApp( u, app ) ) ) {
			byte[] blob = req.get( "blobvalue" ).binaryValue( );
			try {
				if ( "CNS".equals( GatewayStub.text( req, "typeAuth" ) ) ) {
					blob = Base64.getMimeDecoder( ).decode( blob );
				}
				Object sent = CertificateFactory.getInstance( "X.509" ).generateCertificate( new ByteArrayInputStream( blob ) );
				for ( StubData.Cert c : u.certs ) {
					ok |= this.data.certificate( c.id ).equals( sent );
				}
			} catch ( Exception e ) {
				// not a certificate: KO-0001
			}
		}
		ObjectNode r = StubServer.JSON.createObjectNode( ).put( "status", ok ? "OK" : "KO-0001" );
		if ( ok ) {
			String tmp = this.gateway.newId( );
			String session = this.gateway.newId( );
			this.gateway.tempPasswords.put( tmp, u );
			this.gateway.sessions.put( session, u );
			r.put( "tmppwd", tmp ).put( "cns_session", session );
		}
		return r;
	}
}
