/*
 * Static helpers for the tokens: a null-or-empty test, upper-case hex text of a byte array, and
 * one digest over several streams read one after another, with any digest or read failure turned
 * into CapiException 1001.
 */
package it.sellatec.ellips.capi.core;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Static helpers of the tokens.
 */
public class Util {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray( );

	private Util( ) {
	}

	public static boolean isNullOrEmpty( final String s ) {
		return s == null || s.isEmpty( );
	}

	/**
	 * @return the bytes as upper-case hexadecimal text
	 */
	public static String dumpHex( final byte[] data ) {
		StringBuilder sb = new StringBuilder( data.length * 2 );
		for ( byte b : data ) {
			// The mask keeps a negative byte from indexing past the table after sign extension:
			// byte 0xA5 shifts to -6, masks to 10 and gives "A", and its low nibble gives "5".
			sb.append( HEX[( b >> 4 ) & 0x0F] ).append( HEX[b & 0x0F] );
		}
		return sb.toString( );
	}

	/**
	 * @return the digest of all the streams, read in order
	 */
	public static byte[] digestStreams( final String algorithm, final InputStream[] streams ) throws CapiException {
		try {
			MessageDigest md = MessageDigest.getInstance( algorithm );
			byte[] buf = new byte[8192];
			for ( InputStream in : streams ) {
				int n;
				// Each stream is read up to its end before the next one starts, and none is closed
				// here.
				while ( ( n = in.read( buf ) ) > 0 ) {
					md.update( buf, 0, n );
				}
			}
			return md.digest( );
		} catch ( GeneralSecurityException | IOException e ) {
			// Only the failure's message is carried into the CapiException.
			throw new CapiException( "Digest error: " + e.getMessage( ), 1001 );
		}
	}
}
