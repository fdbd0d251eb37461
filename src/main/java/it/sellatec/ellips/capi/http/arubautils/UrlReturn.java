package it.sellatec.ellips.capi.http.arubautils;

/**
 * Outcome of a UrlClient request. Status "OK" comes with the body of a 2xx reply in data;
 * status "KO" comes with the HTTP status code (-1 when no reply was received), the status
 * message (or the error) and the error body, if there is one.
 */
public class UrlReturn {
	private String status;
	private byte[] data;
	private byte[] errordata;
	private int status_code;
	private String statusMessage;

	public String getStatus( ) {
		return this.status;
	}

	void setStatus( final String status ) {
		this.status = status;
	}

	public byte[] getData( ) {
		return this.data;
	}

	void setData( final byte[] data ) {
		this.data = data;
	}

	public byte[] getErrordata( ) {
		return this.errordata;
	}

	void setErrordata( final byte[] errordata ) {
		this.errordata = errordata;
	}

	public int getStatus_code( ) {
		return this.status_code;
	}

	void setStatus_code( final int status_code ) {
		this.status_code = status_code;
	}

	public String getStatusMessage( ) {
		return this.statusMessage;
	}

	void setStatusMessage( final String statusMessage ) {
		this.statusMessage = statusMessage;
	}
}
