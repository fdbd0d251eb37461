package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN. One small HTTP server on 127.0.0.1 that replaces, for tests and tries, the remote
 * services the library talks to (signing gateway, ARSS signing service, info middleware, HSM back
 * end, FEA service), each under its own path. It does the real work on the users of
 * stubs/users.json and on real RSA keys.
 *
 * Run alone: mvn -B -q test-compile exec:java -Dstub.port=8099
 */
public class StubServer {

	public static final ObjectMapper JSON = new ObjectMapper( ).setSerializationInclusion( JsonInclude.Include.NON_NULL );

	private final HttpServer server;
	private final StubData data;

	private StubServer( final HttpServer server, final StubData data ) {
		this.server = server;
		this.data = data;
	}

	/**
	 * Starts the server on 127.0.0.1 and the given port (0 for a free one), with the users of
	 * the data file.
	 */
	public static StubServer start( final int port, final Path usersFile ) throws Exception {
		StubData data = new StubData( usersFile );
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		server.createContext( "/gw", new GatewayStub( data ) );
		server.createContext( "/arss", new ArssStub( data ) );
		server.createContext( "/info", new InfoStub( data ) );
		server.createContext( "/HsmBEService/webresources/hsmutils", new HsmStub( data ) );
		server.createContext( "/fea", new FeaStub( data ) );
		server.start( );
		return new StubServer( server, data );
	}

	public static StubServer start( final int port ) throws Exception {
		return start( port, Path.of( "stubs", "users.json" ) );
	}

	public int getPort( ) {
		return this.server.getAddress( ).getPort( );
	}

	/**
	 * @return the base URL of the server, e.g. http://127.0.0.1:8099
	 */
	public String getUrl( ) {
		return "http://127.0.0.1:" + getPort( );
	}

	public StubData getData( ) {
		return this.data;
	}

	public void stop( ) {
		this.server.stop( 0 );
	}

	static byte[] body( final HttpExchange ex ) throws IOException {
		try ( InputStream in = ex.getRequestBody( ) ) {
			return in.readAllBytes( );
		}
	}

	static void reply( final HttpExchange ex, final int status, final String contentType, final byte[] body )
			throws IOException {
		ex.getResponseHeaders( ).set( "Content-Type", contentType );
		ex.sendResponseHeaders( status, body.length == 0 ? -1 : body.length );
		try ( OutputStream out = ex.getResponseBody( ) ) {
			out.write( body );
		}
	}

	static void replyJson( final HttpExchange ex, final Object value ) throws IOException {
		reply( ex, 200, "application/json", JSON.writeValueAsBytes( value ) );
	}

	/**
	 * @return the last segment of the request path, the operation's name
	 */
	static String operation( final HttpExchange ex ) {
		String path = ex.getRequestURI( ).getPath( );
		return path.substring( path.lastIndexOf( '/' ) + 1 );
	}

	public static void main( final String[] args ) throws Exception {
		int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8099;
		Path users = args.length > 1 ? Path.of( args[1] ) : Path.of( "stubs", "users.json" );
		StubServer s = start( port, users );
		System.out.println( "Stand-in server on " + s.getUrl( ) + " (gateway " + s.getUrl( ) + "/gw)" );
	}
}
