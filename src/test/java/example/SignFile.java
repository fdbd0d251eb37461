/*
 * Opens a session on a remote signing token with the password and OTP from the command line, signs
 * the file through the provider bound to the token's first key, and closes the session. It then
 * verifies the signature locally with the public key of that key's certificate.
 */
package example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.rs.OtpCredentials;
import it.sellatec.ellips.capi.rs.RemoteHsmIdentity;
import it.sellatec.ellips.capi.rs.RemoteHsmInitializeParameters;
import it.sellatec.ellips.capi.rs.RemoteSignatureTokenManagerImpl;
import it.sellatec.ellips.capi.rs.RemoteSignatureTokenV2;

/**
 * README example: signs a file's SHA-256 on the signing gateway and verifies the signature with
 * the certificate. Arguments: gateway URL, user@domain, password, OTP, file.
 */
public class SignFile {

	public static void main( final String[] args ) throws Exception {
		// Exits with status 2 unless exactly five arguments are given, since args[0] to args[4]
		// are all read below.
		if ( args.length != 5 ) {
			System.err.println( "usage: SignFile <gateway url> <user@domain> <password> <otp> <file>" );
			System.exit( 2 );
		}
		RemoteHsmIdentity identity = new RemoteHsmIdentity( );
		identity.setUserid( args[1] );
		identity.setPassword( args[2] );
		RemoteHsmInitializeParameters params = new RemoteHsmInitializeParameters( );
		params.setUrl1( args[0] );
		params.setIdentity( identity );
		params.setEnforceMode( false ); // plain HTTP, accepted only towards localhost / 127.0.0.1
		RemoteSignatureTokenV2 token = new RemoteSignatureTokenV2( params );
		token.openSessionWithExtendedAuth( false, args[2], new OtpCredentials( args[3] ) );

		// Takes the first key object listed; an empty list ends in ArrayIndexOutOfBoundsException.
		String alias = token.listObjects( null, TokenSpi.KEY_OBJECT )[0];
		PrivateKey key = token.getPrivateKey( alias );
		Provider provider = new RemoteSignatureTokenManagerImpl( ).retrieveProviderForKey( key );
		byte[] data = Files.readAllBytes( Path.of( args[4] ) );
		// Uses the provider retrieved for this key, since the key comes from the token and not
		// from a local key store.
		Signature signer = Signature.getInstance( "SHA256withRSA", provider );
		signer.initSign( key );
		signer.update( data );
		byte[] signature = signer.sign( );
		token.closeSession( );

		// getCert returns Base64 text, which is decoded into the certificate bytes that
		// Certificate wraps.
		X509Certificate cert = new Certificate( Base64.getDecoder( ).decode( token.getCert( alias ) ) ).getInternalCert( );
		// Uses the default providers, so the check does not depend on the token.
		Signature verifier = Signature.getInstance( "SHA256withRSA" );
		verifier.initVerify( cert.getPublicKey( ) );
		verifier.update( data );
		System.out.println( "alias: " + alias );
		System.out.println( "signature verifies: " + verifier.verify( signature ) );
	}
}
