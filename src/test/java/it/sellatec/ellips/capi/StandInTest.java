package it.sellatec.ellips.capi;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.StubServer;

/**
 * Base of the tests against the stand-in: one StubServer per test class, started before the
 * subclass's own @BeforeAll methods and stopped after its @AfterAll methods.
 */
public abstract class StandInTest {

	protected static StubServer server;

	@BeforeAll
	public static void startStandIn( ) throws Exception {
		server = StubServer.start( 0 );
	}

	@AfterAll
	public static void stopStandIn( ) {
		server.stop( );
	}

	/** A URL on 127.0.0.1 to a port that was just opened and closed: a server that is down. */
	protected static String closedPortUrl( final String path ) throws Exception {
		try ( ServerSocket s = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress( ) ) ) {
			return "http://127.0.0.1:" + s.getLocalPort( ) + path;
		}
	}

	/** SHA256withRSA verification of data with a public key. */
	protected static boolean verifies( final PublicKey key, final byte[] data, final byte[] signature ) throws Exception {
		Signature v = Signature.getInstance( "SHA256withRSA" );
		v.initVerify( key );
		v.update( data );
		return v.verify( signature );
	}

	/** SHA256withRSA verification of data with a certificate. */
	protected static boolean verifies( final X509Certificate cert, final byte[] data, final byte[] signature ) throws Exception {
		Signature v = Signature.getInstance( "SHA256withRSA" );
		v.initVerify( cert );
		v.update( data );
		return v.verify( signature );
	}
}
