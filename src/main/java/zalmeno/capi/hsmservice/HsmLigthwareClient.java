/*
 * Sends JSON requests to an HSM back-end service and maps its JSON replies into result beans. Each
 * public method turns its request bean into JSON, leaving out null fields. It builds the endpoint
 * by joining the caller's base URL with a fixed path under HsmBEService/webresources/hsmutils,
 * sends the request through the UrlClient with the given credentials, and parses the reply body.
 * Every method except tokenCert returns a preset failure bean with code 0001 instead of throwing,
 * so callers must check the code. tokenCert returns null on failure. One ObjectMapper is
 * configured in the constructor and reused by every call.
 */
package zalmeno.capi.hsmservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmeno.capi.hsmservice.beans.HsmCertificate;
import zalmeno.capi.hsmservice.beans.HsmCloseSession;
import zalmeno.capi.hsmservice.beans.HsmDecrypt;
import zalmeno.capi.hsmservice.beans.HsmDecryptReturn;
import zalmeno.capi.hsmservice.beans.HsmOpenSession;
import zalmeno.capi.hsmservice.beans.HsmOpenSessionReturn;
import zalmeno.capi.hsmservice.beans.HsmSign;
import zalmeno.capi.hsmservice.beans.HsmSignReturn;
import zalmeno.capi.hsmservice.beans.HsmTokenCert;
import zalmeno.capi.hsmservice.beans.HsmUtilsReturn;
import zalmeno.capi.hsmservice.beans.HsmValidateCredentials;

import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import org.slf4j.Logger;

public class HsmLigthwareClient {
	private UrlClient urlClient;
	private Logger logger;
	private ObjectMapper mapper;

	public HsmLigthwareClient( UrlClient urlClient, Logger logger ) {
		this.mapper = new ObjectMapper( );
		this.urlClient = urlClient;
		this.logger = logger;
		// NON_NULL keeps unset bean fields out of the request body, so an HsmSign with no otp
		// sends no otp key at all. Primitive fields such as hash_type are still always written.
		this.mapper.setSerializationInclusion( JsonInclude.Include.NON_NULL );
	}

	/**
	 * Returns the certificates parsed from the token_certs reply, or null when anything fails:
	 * serialization, the request, a missing body (new String on null data throws), or a body that
	 * is not a JSON array of certificate objects. The cause is only logged.
	 */
	public HsmCertificate[] tokenCert( final URLCredentials urlCredentials, final String url,
		final HsmTokenCert tc ) {
		try {
			final RequestData reqdata = new RequestData( );
			reqdata.setPostdata( this.mapper.writeValueAsBytes( tc ) );
			reqdata.setType( "JSON" );

			final UrlReturn ur = this.urlClient.urlRequest(
				joinUrl( url, "HsmBEService/webresources/hsmutils/token_certs" ), "POST", reqdata,
				urlCredentials );

			return this.mapper.readValue( new String( ur.getData( ) ), HsmCertificate[].class );
		}
		catch( final Exception e ) {
			this.logger.error( e.getMessage( ), e );
			return null;
		}
	}

	/**
	 * Starts from a fallback with code 0001 and message General Error. The caller gets that
	 * fallback if serialization, the request or parsing throws. The server's reply replaces it
	 * only when a body is present and parses.
	 */
	public HsmUtilsReturn validateCredentials( final URLCredentials urlCredentials, final String url,
		final HsmValidateCredentials vc ) {
		final HsmUtilsReturn hur = new HsmUtilsReturn( );
		hur.setCode( "0001" );
		hur.setMsg( "General Error" );

		try {
			final RequestData reqdata = new RequestData( );
			reqdata.setPostdata( this.mapper.writeValueAsBytes( vc ) );
			reqdata.setType( "JSON" );

			final UrlReturn ur = this.urlClient.urlRequest(
				joinUrl( url, "HsmBEService/webresources/hsmutils/validate_credentials" ), "POST", reqdata,
				urlCredentials );
			if( ur.getData( ) != null ) {
				return this.mapper.readValue( new String( ur.getData( ) ), HsmUtilsReturn.class );
			}
			else {
				// A missing body keeps code 0001, so callers can tell it apart from other failures
				// only by the message.
				hur.setMsg( "Network Error" );
			}
		}
		catch( final Exception e ) {
			this.logger.error( e.getMessage( ), e );
		}

		return hur;
	}

	/**
	 * Uses the same fallback pattern as validateCredentials. On every failure path the returned
	 * bean has a null sessionid.
	 */
	public HsmOpenSessionReturn openSession( final URLCredentials urlCredentials, final String url,
		final HsmOpenSession uc ) {
		final HsmOpenSessionReturn hosr = new HsmOpenSessionReturn( );
		hosr.setCode( "0001" );
		hosr.setMsg( "General Error" );

		try {
			final RequestData reqdata = new RequestData( );
			reqdata.setPostdata( this.mapper.writeValueAsBytes( uc ) );
			reqdata.setType( "JSON" );

			final UrlReturn ur = this.urlClient.urlRequest(
				joinUrl( url, "HsmBEService/webresources/hsmutils/open_session" ), "POST", reqdata,
				urlCredentials );
			if( ur.getData( ) != null ) {
				return this.mapper.readValue( new String( ur.getData( ) ),
					HsmOpenSessionReturn.class );
			}
			else {
				hosr.setMsg( "Network Error" );
			}
		}
		catch( final Exception e ) {
			this.logger.error( e.getMessage( ), e );
		}

		return hosr;
	}

	/**
	 * A failed close is reported only through the returned code and message, never by an
	 * exception.
	 */
	public HsmUtilsReturn closeSession( final URLCredentials urlCredentials, final String url,
		final HsmCloseSession cs ) {
		final HsmUtilsReturn hur = new HsmUtilsReturn( );
		hur.setCode( "0001" );
		hur.setMsg( "General Error" );

		try {
			final RequestData reqdata = new RequestData( );
			reqdata.setPostdata( this.mapper.writeValueAsBytes( cs ) );
			reqdata.setType( "JSON" );

			final UrlReturn ur = this.urlClient.urlRequest(
				joinUrl( url, "HsmBEService/webresources/hsmutils/close_session" ), "POST", reqdata,
				urlCredentials );
			if( ur.getData( ) != null ) {
				return this.mapper.readValue( new String( ur.getData( ) ), HsmUtilsReturn.class );
			}
			else {
				hur.setMsg( "Network Error" );
			}
		}
		catch( final Exception e ) {
			this.logger.error( e.getMessage( ), e );
		}

		return hur;
	}

	/**
	 * The fallback bean carries no signature, so callers must check the code before reading
	 * getSignature.
	 */
	public HsmSignReturn sign( final URLCredentials urlCredentials, final String url,
		final HsmSign sign ) {
		final HsmSignReturn hsr = new HsmSignReturn( );
		hsr.setCode( "0001" );
		hsr.setMsg( "General Error" );

		try {
			final RequestData reqdata = new RequestData( );
			reqdata.setPostdata( this.mapper.writeValueAsBytes( sign ) );
			reqdata.setType( "JSON" );

			final UrlReturn ur = this.urlClient.urlRequest(
				joinUrl( url, "HsmBEService/webresources/hsmutils/sign" ), "POST", reqdata,
				urlCredentials );
			if( ur.getData( ) != null ) {
				return this.mapper.readValue( new String( ur.getData( ) ), HsmSignReturn.class );
			}
			else {
				hsr.setMsg( "Network Error" );
			}
		}
		catch( final Exception e ) {
			this.logger.error( e.getMessage( ), e );
		}

		return hsr;
	}

	/**
	 * Mirrors sign for the decrypt path. On failure decryptedData stays null and the code is 0001.
	 */
	public HsmDecryptReturn decrypt( final URLCredentials urlCredentials, final String url,
		final HsmDecrypt dec ) {
		final HsmDecryptReturn hdr = new HsmDecryptReturn( );
		hdr.setCode( "0001" );
		hdr.setMsg( "General Error" );

		try {
			final RequestData reqdata = new RequestData( );
			reqdata.setPostdata( this.mapper.writeValueAsBytes( dec ) );
			reqdata.setType( "JSON" );

			final UrlReturn ur = this.urlClient.urlRequest(
				joinUrl( url, "HsmBEService/webresources/hsmutils/decrypt" ), "POST", reqdata,
				urlCredentials );
			if( ur.getData( ) != null ) {
				return this.mapper.readValue( new String( ur.getData( ) ), HsmDecryptReturn.class );
			}
			else {
				hdr.setMsg( "Network Error" );
			}
		}
		catch( final Exception e ) {
			this.logger.error( e.getMessage( ), e );
		}

		return hdr;
	}

	private static String joinUrl( final String base, final String path ) {
		if( base.endsWith( "/" ) ) {
			return base + path;
		}
		return base + "/" + path;
	}
}
