package it.sellatec.ellips.capi.core;

/**
 * Errore delle operazioni sui token, con il suo codice numerico.
 */
public class CapiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public CapiException( final String message, final int code ) {
		super( message );
		this.code = code;
	}

	public int getCode( ) {
		return this.code;
	}
}
