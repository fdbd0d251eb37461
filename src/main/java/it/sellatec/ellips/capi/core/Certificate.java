/*
 * Wraps an X509Certificate parsed once in the constructor. Parsing first tries the raw bytes with
 * the standard X.509 CertificateFactory, which accepts DER or PEM. If that fails, the bytes are
 * read as US-ASCII, stripped of all whitespace and Base64-decoded before a second parse, and any
 * failure of that second try becomes a CapiException with code 1003.
 */
package it.sellatec.ellips.capi.core;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate read from DER, PEM or bare Base64 text.
 */
public class Certificate {
	private final X509Certificate internalCert;

	public Certificate( final byte[] data ) throws CapiException {
		X509Certificate cert;
		try {
			cert = parse( data );
		} catch ( CertificateException e ) {
			try {
				// Whitespace is removed first so that bare Base64 split over several lines can
				// decode; the basic decoder rejects line breaks with IllegalArgumentException,
				// which the catch below also turns into a CapiException.
				String text = new String( data, StandardCharsets.US_ASCII ).replaceAll( "\\s", "" );
				cert = parse( java.util.Base64.getDecoder( ).decode( text ) );
			} catch ( CertificateException | IllegalArgumentException e2 ) {
				throw new CapiException( "Invalid certificate", 1003 );
			}
		}
		this.internalCert = cert;
	}

	private static X509Certificate parse( final byte[] data ) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
		return ( X509Certificate ) cf.generateCertificate( new ByteArrayInputStream( data ) );
	}

	public X509Certificate getInternalCert( ) {
		return this.internalCert;
	}

	public PublicKey getPublicKey( ) {
		return this.internalCert.getPublicKey( );
	}
}
