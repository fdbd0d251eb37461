package it.sellatec.ellips.capi.http.arubautils.rest;

import java.security.KeyStore;

import org.slf4j.Logger;

import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

/**
 * Posts raw JSON through a UrlClient.
 */
public class RestClient {
	private final UrlClient urlClient;

	public RestClient( final UrlClient urlClient, final KeyStore trustStore, final boolean trustAll ) {
		this( urlClient, trustStore, trustAll, null );
	}

	/**
	 * A non-null trust store is set on the UrlClient, and trustAll makes it accept any server
	 * certificate chain. The logger is not used: the UrlClient logs every request.
	 */
	public RestClient( final UrlClient urlClient, final KeyStore trustStore, final boolean trustAll,
		final Logger logger ) {
		this.urlClient = urlClient;
		if( trustStore != null ) {
			urlClient.setTrustStore( trustStore );
		}
		if( trustAll ) {
			urlClient.setSSLTrustAllRoot( true );
		}
	}

	/**
	 * POSTs the JSON bytes. The response carries the body of a 2xx reply, else null, and the
	 * status code with its message (or the error).
	 */
	public RestResponse sendRawJson( final String url, final byte[] json, final URLCredentials cred ) {
		final RequestData rd = new RequestData( );
		rd.setPostdata( json );
		rd.setType( "JSON" );
		final UrlReturn ur = this.urlClient.urlRequest( url, "POST", rd, cred );
		final String message = ur.getStatus_code( ) + " " + ur.getStatusMessage( );
		return new RestResponse( "OK".equals( ur.getStatus( ) ) ? ur.getData( ) : null, message );
	}
}
