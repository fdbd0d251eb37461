package zalmeno.oss.client;

import java.io.IOException;
import java.security.KeyStore;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.rest.RestClient;
import it.sellatec.ellips.capi.http.arubautils.rest.RestResponse;

import org.slf4j.Logger;

import zalmeno.oss.bean.ListFeaCertificateRequest;
import zalmeno.oss.bean.ListFeaCertificateResponse;
import zalmeno.oss.bean.SignDocRequest;
import zalmeno.oss.bean.SignDocResult;

/**
 * JSON client of the FEA signing service: each operation POSTs its request to
 * {@code <service url>/<operation>} and maps the reply.
 */
public class OSSFERestProxy {
	private final URLCredentials credentials;
	private final RestClient restClient;
	private final ObjectMapper mapper;

	/**
	 * The trust store and trustAll are handed to RestClient: a non-null trust store replaces the
	 * JVM's default trust, and trustAll accepts any server certificate chain. The logger goes to
	 * RestClient too; the UrlClient logs every request.
	 */
	public OSSFERestProxy( final Logger logger, final UrlClient urlClient,
		final URLCredentials credentials, final KeyStore trustStore, final boolean trustAll ) {
		this.credentials = credentials;
		this.restClient = new RestClient( urlClient, trustStore, trustAll, logger );
		this.mapper = new ObjectMapper( );
		// Null bean properties are left out of the request JSON.
		this.mapper.setDefaultPropertyInclusion(
			JsonInclude.Value.construct( JsonInclude.Include.NON_NULL, JsonInclude.Include.USE_DEFAULTS ) );
	}

	/**
	 * Lists the certificates (operation listCerts).
	 *
	 * @throws IOException when no reply comes or it cannot be mapped
	 */
	public ListFeaCertificateResponse listCerts( final String url, final ListFeaCertificateRequest req )
		throws IOException {
		return call( url + "/listCerts", req, ListFeaCertificateResponse.class );
	}

	/**
	 * Signs a document hash (operation signDoc).
	 *
	 * @throws IOException when no reply comes or it cannot be mapped
	 */
	public SignDocResult signDoc( final String url, final SignDocRequest req ) throws IOException {
		return call( url + "/signDoc", req, SignDocResult.class );
	}

	private <T> T call( final String url, final Object req, final Class<T> cls ) throws IOException {
		final RestResponse resp = this.restClient.sendRawJson( url, this.mapper.writeValueAsBytes( req ),
			this.credentials );
		final byte[] data = resp.getResponseData( );
		if( data == null || data.length == 0 ) {
			throw new IOException( "No reply from " + url + ": " + resp.getMessage( ) );
		}
		final T result = this.mapper.readValue( data, cls );
		if( result == null ) {
			throw new IOException( "Null reply from " + url );
		}
		return result;
	}
}
