package it.sellatec.ellips.capi.http.arubautils.rest;

/**
 * Outcome of RestClient.sendRawJson: the body of a 2xx reply, or null, and the status message.
 */
public class RestResponse {
	private final byte[] responseData;
	private final String message;

	RestResponse( final byte[] responseData, final String message ) {
		this.responseData = responseData;
		this.message = message;
	}

	/**
	 * Returns the body of a 2xx reply, or null when the request failed.
	 */
	public byte[] getResponseData( ) {
		return this.responseData;
	}

	/**
	 * Returns the HTTP status code and message, or the error when no reply came.
	 */
	public String getMessage( ) {
		return this.message;
	}
}
