package it.ralvanex.ca.provider.remotesign;

/**
 * Checked failure of an ASUtils call, carrying the gateway's return code (for example "0002" or
 * "FFFF").
 */
public class ACPException extends Exception {
	private final String code;

	public ACPException( final String message, final String code ) {
		super(message);
		this.code = code;
	}

	public String getCode( ) {
		return this.code;
	}
}
