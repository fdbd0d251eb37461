package it.sellatec.ellips.capi.http.bc;

/**
 * Base64 decoding, delegated to BouncyCastle, which skips whitespace such as line breaks.
 */
public class Base64 {

	private Base64( ) {
	}

	/**
	 * Decodes Base64 text. Input that is not Base64 throws BouncyCastle's unchecked
	 * DecoderException.
	 */
	public static byte[] decode( final String data ) {
		return org.bouncycastle.util.encoders.Base64.decode( data );
	}
}
