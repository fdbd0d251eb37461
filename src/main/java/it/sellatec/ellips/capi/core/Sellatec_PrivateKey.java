package it.sellatec.ellips.capi.core;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Handle of a private key kept by a token: the key never leaves the service, so every operation
 * goes back to the token (the crypto device) under the key's alias.
 */
public class Sellatec_PrivateKey implements PrivateKey {

	private static final long serialVersionUID = 1L;

	private final String alias;
	private PublicKey publicInfo;
	private transient TokenSpi cryptoDev;

	public Sellatec_PrivateKey( final String alias ) {
		this.alias = alias;
	}

	public String getAlias( ) {
		return this.alias;
	}

	public PublicKey getPublicInfo( ) {
		return this.publicInfo;
	}

	public void setPublicInfo( final PublicKey publicInfo ) {
		this.publicInfo = publicInfo;
	}

	public TokenSpi getCryptoDev( ) {
		return this.cryptoDev;
	}

	public void setCryptoDev( final TokenSpi cryptoDev ) {
		this.cryptoDev = cryptoDev;
	}

	@Override
	public String getAlgorithm( ) {
		return "RSA";
	}

	@Override
	public String getFormat( ) {
		return null;
	}

	@Override
	public byte[] getEncoded( ) {
		return null;
	}
}
