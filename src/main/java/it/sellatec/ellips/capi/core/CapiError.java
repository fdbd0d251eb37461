package it.sellatec.ellips.capi.core;

/**
 * Errore restituito dal servizio remoto durante un'operazione gia' avviata.
 */
public class CapiError extends CapiException {

	private static final long serialVersionUID = 1L;

	public CapiError( final String message, final int code ) {
		super( message, code );
	}
}
