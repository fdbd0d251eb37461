/*
 * Common base for remote-service tokens. Each alias is reported as holding both a certificate and
 * a key, and most operations of a local token throw CapiException 1004. The session is reported
 * closed, and finalizeLib does nothing. initProviders installs the shared Sellatec JCA provider
 * once and registers the token with Token. Keys of a registered token can then be found by alias
 * and signed through that provider.
 */
package it.sellatec.ellips.capi.provider;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.slf4j.Logger;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

/**
 * Base of the tokens of a remote signing service. Every remote alias is a certificate with its
 * key; the operations that a remote service does not offer throw CapiException 1004.
 */
public abstract class RemoteToken extends TokenSpi {

	/**
	 * Static, so every remote token subclass logs through this one logger.
	 */
	protected static Logger logger = EllipsLoggerFactory.getLogger( Constants.CAPI_LOGGER_NAME );

	protected String user;
	protected String domain;
	protected boolean publicSessionOpen;

	/**
	 * @return args[i], or null when i is past the end of args
	 */
	protected String argsResolver( final String[] args, final int i ) {
		// With two args, i = 1 gives args[1] and i = 2 gives null; a negative i still throws
		// ArrayIndexOutOfBoundsException.
		if ( args == null || i >= args.length ) {
			return null;
		}
		return args[i];
	}

	/**
	 * Installs the Sellatec provider, if it is not there yet, and registers the token so that
	 * its aliases can be found.
	 */
	protected void initProviders( final TokenSpi token ) {
		Provider provider = SellatecSingleton.getSellatecProvider( );
		// The provider is looked up by name first, so calling this for several tokens adds it only
		// once; Security.addProvider puts it last in preference order.
		if ( Security.getProvider( provider.getName( ) ) == null ) {
			Security.addProvider( provider );
		}
		// Token holds tokens weakly, so registration lets getTokenSpi find this token by alias
		// only while something else keeps a reference to it.
		Token.register( token );
	}

	public byte getObjectType( final String alias ) throws CapiException {
		// The flags are ORed, so the alias argument is never consulted and every alias answers
		// both kinds.
		return CERT_OBJECT | KEY_OBJECT;
	}

	public String[] getAuth_methods( ) {
		return null;
	}

	/**
	 * Delegates, so a subclass that overrides getAuth_methods changes both methods.
	 */
	public String[] getAuthMethods( ) {
		return getAuth_methods( );
	}

	/**
	 * The single place where the 1004 code and the "<what> not supported" message are built.
	 */
	private CapiException notSupported( final String what ) {
		return new CapiException( what + " not supported", 1004 );
	}

	/**
	 * All three initializeLib overloads fail here unless a subclass overrides them.
	 */
	@Override
	public void initializeLib( final String[] pars ) throws CapiException {
		throw notSupported( "Initialization" );
	}

	@Override
	public void initializeLib( final String[] pars, final boolean initDebug ) throws CapiException {
		throw notSupported( "Initialization" );
	}

	@Override
	public void initializeLib( final TokenParameters parameters ) throws CapiException {
		throw notSupported( "Initialization" );
	}

	@Override
	public void finalizeLib( ) {
	}

	@Override
	public String[] getLibInfo( ) {
		// Returns one entry, the concrete class's simple name, so a subclass reports its own name.
		return new String[] { getClass( ).getSimpleName( ) };
	}

	@Override
	public String getLabel( ) throws CapiException {
		throw notSupported( "Label" );
	}

	@Override
	public void changePIN( final String oldPin, final String newPin ) throws CapiException {
		throw notSupported( "PIN changing" );
	}

	@Override
	public void changePUK( final String oldPuk, final String newPuk ) throws CapiException {
		throw notSupported( "PUK changing" );
	}

	@Override
	public void unblockPIN( final String puk, final String newPin ) throws CapiException {
		throw notSupported( "Unblocking" );
	}

	@Override
	public void openSession( final boolean mode, final String pin ) throws CapiException {
		throw notSupported( "Session" );
	}

	@Override
	public boolean requiredExtendedAuth( ) {
		return false;
	}

	@Override
	public boolean isSessionOpen( ) throws CapiException {
		// Always false at this level, whatever was opened through a subclass, unless overridden.
		return false;
	}

	@Override
	public PublicKey getPublicKey( final String keyLabel ) throws CapiException {
		throw notSupported( "Public key" );
	}

	@Override
	public byte[] doSign( final byte[] data, final String certificate, final int algorithm ) throws CapiException {
		throw notSupported( "Signature" );
	}

	@Override
	public String generateID( final String[] parts ) {
		// Returns null for any parts, including null or empty arrays.
		return null;
	}

	@Override
	public CertificationRequest generatePKCS10CertificationRequest( final X500Name subject, final PublicKey publicKey,
			final PrivateKey csk ) throws Exception {
		throw notSupported( "Certificate request" );
	}

	@Override
	public String certReq( final X500Name subject, final PublicKey publicKey, final PrivateKey csk,
			final String algorithmName ) throws CapiException {
		throw notSupported( "Certificate request" );
	}

	@Override
	public String certReq( final X500Name subject, final PublicKey publicKey, final PrivateKey csk,
			final Provider provider ) throws CapiException {
		throw notSupported( "Certificate request" );
	}

	@Override
	public String certReq( final String privateKeyAlias, final X500Name subject ) throws CapiException {
		throw notSupported( "Certificate request" );
	}

	@Override
	public byte[] generateCertificateRequest( final KeyType kt, final KeyAlgo ka, final int kl, final String i,
			final GeneralNames[] alts, final String sn ) throws CapiException {
		throw notSupported( "Certificate request" );
	}

	@Override
	public void resetToken( final String puk ) throws CapiException {
		// As with the other unsupported operations, the argument is not looked at before throwing.
		throw notSupported( "Token reset" );
	}
}
