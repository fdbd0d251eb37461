package it.sellatec.ellips.capi.certdb;

/**
 * Errore del database dei certificati.
 */
public class CertDBException extends Exception {

	private static final long serialVersionUID = 1L;

	public CertDBException( final String message ) {
		super( message );
	}
}
