package it.sellatec.ellips.capi.http.arubautils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client on HttpURLConnection. Requests never throw: every outcome, failures included, is
 * reported in the returned UrlReturn.
 */
public class UrlClient {
	private static final int TIMEOUT_MS = 30000;

	private final Logger logger;
	private KeyStore trustStore;
	private boolean trustAllRoot;
	private boolean allHostVerified;

	/**
	 * The configuration is accepted for the callers, which read its enforce mode themselves;
	 * nothing in it changes the requests. A null logger falls back to this class's logger.
	 */
	public UrlClient( final NetworkConfig config, final Logger logger ) {
		this.logger = logger != null ? logger : LoggerFactory.getLogger( UrlClient.class );
	}

	/**
	 * Sets the trust anchors for HTTPS. Null keeps the JVM's default trust.
	 */
	public void setTrustStore( final KeyStore trustStore ) {
		this.trustStore = trustStore;
	}

	/**
	 * When true, HTTPS accepts any server certificate chain.
	 */
	public void setSSLTrustAllRoot( final boolean trustAllRoot ) {
		this.trustAllRoot = trustAllRoot;
	}

	/**
	 * When true, HTTPS accepts any host name.
	 */
	public void setSSLHallHostVerified( final boolean allHostVerified ) {
		this.allHostVerified = allHostVerified;
	}

	/**
	 * Posts the request: the same as urlRequest with method "POST".
	 */
	public UrlReturn downloadUrl( final String url, final RequestData rd, final URLCredentials cred ) {
		return urlRequest( url, "POST", rd, cred );
	}

	/**
	 * Sends the request and returns status "OK" with the body for a 2xx reply, else "KO" with the
	 * status code, the status message and the error body. When no reply comes, the status code
	 * is -1 and the message is the error's.
	 */
	public UrlReturn urlRequest( final String url, final String method, final RequestData rd,
		final URLCredentials cred ) {
		final UrlReturn ur = new UrlReturn( );
		ur.setStatus( "KO" );
		ur.setStatus_code( -1 );
		HttpURLConnection conn = null;
		try {
			conn = ( HttpURLConnection ) URI.create( url ).toURL( ).openConnection( );
			if( conn instanceof HttpsURLConnection ) {
				applyTls( ( HttpsURLConnection ) conn );
			}
			conn.setConnectTimeout( TIMEOUT_MS );
			conn.setReadTimeout( TIMEOUT_MS );
			conn.setUseCaches( false );
			conn.setRequestMethod( method );
			if( cred != null ) {
				final String userPass = cred.getUser( ) + ":" + cred.getPassword( );
				conn.setRequestProperty( "Authorization", "Basic "
					+ Base64.getEncoder( ).encodeToString( userPass.getBytes( StandardCharsets.UTF_8 ) ) );
			}
			final byte[] body = rd != null ? rd.getPostdata( ) : null;
			if( rd != null && "SOAP".equals( rd.getType( ) ) ) {
				conn.setRequestProperty( "Content-Type", "text/xml; charset=utf-8" );
				if( rd.getSoapAction( ) != null ) {
					conn.setRequestProperty( "SOAPAction", rd.getSoapAction( ) );
				}
			}
			else if( rd != null && "JSON".equals( rd.getType( ) ) ) {
				conn.setRequestProperty( "Content-Type", "application/json" );
			}
			if( body != null ) {
				conn.setDoOutput( true );
				try( OutputStream out = conn.getOutputStream( ) ) {
					out.write( body );
				}
			}

			final int code = conn.getResponseCode( );
			ur.setStatus_code( code );
			ur.setStatusMessage( conn.getResponseMessage( ) );
			this.logger.debug( "{} {}: {} {}", method, url, code, conn.getResponseMessage( ) );
			if( code >= 200 && code < 300 ) {
				ur.setData( readAll( conn.getInputStream( ) ) );
				ur.setStatus( "OK" );
			}
			else {
				final byte[] err = readAll( conn.getErrorStream( ) );
				ur.setErrordata( err != null && err.length > 0 ? err : null );
			}
		}
		catch( final Exception e ) {
			ur.setStatusMessage( e.getMessage( ) != null ? e.getMessage( ) : e.toString( ) );
			this.logger.debug( "{} {} failed: {}", method, url, ur.getStatusMessage( ), e );
		}
		finally {
			if( conn != null ) {
				conn.disconnect( );
			}
		}
		return ur;
	}

	/**
	 * Applies the trust-all switch, or else the trust store, and the host name switch.
	 */
	private void applyTls( final HttpsURLConnection conn ) throws GeneralSecurityException {
		TrustManager[] trustManagers = null;
		if( this.trustAllRoot ) {
			trustManagers = new TrustManager[] { new X509TrustManager( ) {
				@Override
				public void checkClientTrusted( final X509Certificate[] chain, final String authType ) {
				}

				@Override
				public void checkServerTrusted( final X509Certificate[] chain, final String authType ) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers( ) {
					return new X509Certificate[0];
				}
			} };
		}
		else if( this.trustStore != null ) {
			final TrustManagerFactory tmf = TrustManagerFactory
				.getInstance( TrustManagerFactory.getDefaultAlgorithm( ) );
			tmf.init( this.trustStore );
			trustManagers = tmf.getTrustManagers( );
		}
		if( trustManagers != null ) {
			final SSLContext ctx = SSLContext.getInstance( "TLS" );
			ctx.init( null, trustManagers, null );
			conn.setSSLSocketFactory( ctx.getSocketFactory( ) );
		}
		if( this.allHostVerified ) {
			conn.setHostnameVerifier( ( host, session ) -> true );
		}
	}

	private static byte[] readAll( final InputStream in ) throws IOException {
		if( in == null ) {
			return null;
		}
		try( InputStream is = in ) {
			return is.readAllBytes( );
		}
	}
}
