package zalmeno.rest;

/**
 * Thrown by SimpleRest when a request gets no successful HTTP reply. It carries the HTTP status
 * code, or -1 when no reply came.
 */
public class RestException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public RestException( final String message, final int statusCode ) {
		super( message );
		this.statusCode = statusCode;
	}

	public int getStatusCode( ) {
		return this.statusCode;
	}
}
