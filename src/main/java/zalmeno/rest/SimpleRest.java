package zalmeno.rest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import org.slf4j.Logger;

/**
 * Small fluent JSON client: {@code post(url).body(bean, "application/json").auth(cred)
 * .asObject(Reply.class)}.
 */
public class SimpleRest {
	private final UrlClient urlClient;
	private final ObjectMapper mapper;

	/**
	 * The logger is not used: the UrlClient logs every request.
	 */
	public SimpleRest( final UrlClient urlClient, final Logger logger ) {
		this.urlClient = urlClient;
		this.mapper = new ObjectMapper( );
		// Null bean properties are left out of the request JSON.
		this.mapper.setDefaultPropertyInclusion(
			JsonInclude.Value.construct( JsonInclude.Include.NON_NULL, JsonInclude.Include.USE_DEFAULTS ) );
	}

	/**
	 * Starts a POST to the URL.
	 */
	public Request post( final String url ) {
		return new Request( this, url );
	}

	/**
	 * A POST being built; asObject sends it.
	 */
	public static final class Request {
		private final SimpleRest rest;
		private final String url;
		private Object body;
		private URLCredentials cred;

		private Request( final SimpleRest rest, final String url ) {
			this.rest = rest;
			this.url = url;
		}

		/**
		 * Sets the object to send. It is always sent as JSON, whatever the content type says.
		 */
		public Request body( final Object body, final String contentType ) {
			this.body = body;
			return this;
		}

		/**
		 * Sets the Basic authentication credentials; null sends none.
		 */
		public Request auth( final URLCredentials cred ) {
			this.cred = cred;
			return this;
		}

		/**
		 * Sends the body as JSON and returns the reply: the raw body (UTF-8) for String, else the
		 * body mapped with Jackson, or null for an empty body.
		 *
		 * @throws RestException when no 2xx reply comes, with the HTTP status code (-1 without a
		 *         reply)
		 * @throws IOException when the body cannot be written or the reply cannot be mapped
		 */
		public <T> T asObject( final Class<T> cls ) throws RestException, IOException {
			final RequestData rd = new RequestData( );
			rd.setPostdata( this.rest.mapper.writeValueAsBytes( this.body ) );
			rd.setType( "JSON" );
			final UrlReturn ur = this.rest.urlClient.urlRequest( this.url, "POST", rd, this.cred );
			if( !"OK".equals( ur.getStatus( ) ) ) {
				throw new RestException( "POST " + this.url + ": " + ur.getStatus_code( ) + " "
					+ ur.getStatusMessage( ), ur.getStatus_code( ) );
			}
			if( String.class.equals( cls ) ) {
				return cls.cast( new String( ur.getData( ), StandardCharsets.UTF_8 ) );
			}
			if( ur.getData( ).length == 0 ) {
				return null;
			}
			return this.rest.mapper.readValue( ur.getData( ), cls );
		}
	}
}
