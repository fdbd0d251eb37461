/*
 * Builds one JCA provider named "Sellatec" that offers a single service, Signature SHA256withRSA.
 * Its engine hashes the data locally with SHA-256 and wraps the hash in a DER DigestInfo. It then
 * has the Sellatec_PrivateKey's token sign that encoding under the key's alias. Initializing for
 * verification, verifying and setting or getting parameters all throw. A Signature must therefore
 * be initialized for signing with a Sellatec_PrivateKey before update and sign.
 */
package it.sellatec.ellips.capi.provider;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.DERNull;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;

/**
 * The one "Sellatec" JCA provider: its Signature SHA256withRSA signs through the token of a
 * Sellatec_PrivateKey. Verification is not offered.
 */
public class SellatecSingleton {

	/**
	 * Created once when the class loads; getSellatecProvider always hands back this same instance.
	 */
	private static final Provider provider = new SellatecProvider( );

	private SellatecSingleton( ) {
	}

	public static Provider getSellatecProvider( ) {
		return provider;
	}

	private static final class SellatecProvider extends Provider {
		private static final long serialVersionUID = 1L;

		SellatecProvider( ) {
			super( "Sellatec", "1.0", "Sellatec remote token provider" );
			// The service names its engine class by name, so the JCA builds it reflectively; this
			// is why Sha256WithRsa is public, static and has a public no-argument constructor.
			putService( new Service( this, "Signature", "SHA256withRSA", Sha256WithRsa.class.getName( ), null, null ) );
		}
	}

	/**
	 * Hashes the data with SHA-256 and has the token sign its DigestInfo.
	 */
	public static final class Sha256WithRsa extends SignatureSpi {
		private Sellatec_PrivateKey key;
		private MessageDigest digest;

		public Sha256WithRsa( ) throws NoSuchAlgorithmException {
			// Each Signature object gets its own digest, reused across sign operations.
			this.digest = MessageDigest.getInstance( "SHA-256" );
		}

		@Override
		protected void engineInitVerify( final PublicKey publicKey ) throws InvalidKeyException {
			throw new InvalidKeyException( "Verification not supported" );
		}

		@Override
		protected void engineInitSign( final PrivateKey privateKey ) throws InvalidKeyException {
			// Any other key type is refused here, before any state changes.
			if ( !( privateKey instanceof Sellatec_PrivateKey ) ) {
				throw new InvalidKeyException( "Not a Sellatec_PrivateKey" );
			}
			this.key = ( Sellatec_PrivateKey ) privateKey;
			// Drops data hashed before a re-initialization, so the next signature covers only what
			// follows.
			this.digest.reset( );
		}

		@Override
		protected void engineUpdate( final byte b ) {
			this.digest.update( b );
		}

		@Override
		protected void engineUpdate( final byte[] b, final int off, final int len ) {
			this.digest.update( b, off, len );
		}

		@Override
		protected byte[] engineSign( ) throws SignatureException {
			try {
				// The SHA-256 identifier with NULL parameters is the DigestInfo layout for RSA
				// PKCS#1 v1.5, so the token receives it ready to sign. Calling digest() also
				// resets the digest for the next signature.
				DigestInfo di = new DigestInfo( new AlgorithmIdentifier( NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE ),
						this.digest.digest( ) );
				// Sending the alias lets the token pick the remote certificate, and the token's
				// reply is returned unchanged as the signature.
				return this.key.getCryptoDev( ).doSign( di.getEncoded( ), this.key.getAlias( ), 0 );
			} catch ( CapiException | IOException e ) {
				// Token and encoding failures both become the SignatureException that JCA callers
				// expect, with the cause attached.
				throw new SignatureException( e.getMessage( ), e );
			}
		}

		@Override
		protected boolean engineVerify( final byte[] sigBytes ) throws SignatureException {
			throw new SignatureException( "Verification not supported" );
		}

		@Override
		@Deprecated
		protected void engineSetParameter( final String param, final Object value ) {
			throw new InvalidParameterException( "No parameters" );
		}

		@Override
		@Deprecated
		protected Object engineGetParameter( final String param ) {
			throw new InvalidParameterException( "No parameters" );
		}
	}
}
