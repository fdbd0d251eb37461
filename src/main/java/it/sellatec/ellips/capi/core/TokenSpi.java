/*
 * Abstract base declaring the token operations, with no behaviour of its own: library setup and
 * teardown, PIN and PUK management, sessions opened by PIN or by extended credentials, certificate
 * and key lookup, signing and decryption, object listing and certificate request generation. Most
 * methods declare CapiException; finalizeLib, getLibInfo, requiredExtendedAuth and generateID
 * declare none, and generatePKCS10CertificationRequest declares plain Exception.
 */
package it.sellatec.ellips.capi.core;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;

import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

/**
 * The operations every token offers. Objects are certificates and keys, selected in
 * listObjects by the bit mask of their types.
 */
public abstract class TokenSpi {

	/**
	 * Bit flags for the dataType mask of listObjects: CERT_OBJECT is bit 0 and KEY_OBJECT is bit
	 * 1, so ALL_OBJECT, 3, equals CERT_OBJECT | KEY_OBJECT and selects both kinds.
	 */
	public static final byte CERT_OBJECT = 1;
	public static final byte KEY_OBJECT = 2;
	public static final byte ALL_OBJECT = 3;

	public abstract void initializeLib( String[] pars ) throws CapiException;

	public abstract void initializeLib( String[] pars, boolean initDebug ) throws CapiException;

	public abstract void initializeLib( TokenParameters parameters ) throws CapiException;

	public abstract void finalizeLib( );

	public abstract String[] getLibInfo( );

	public abstract String getLabel( ) throws CapiException;

	public abstract void changePIN( String oldPin, String newPin ) throws CapiException;

	public abstract void changePUK( String oldPuk, String newPuk ) throws CapiException;

	public abstract void unblockPIN( String puk, String newPin ) throws CapiException;

	public abstract void openSession( boolean mode, String pin ) throws CapiException;

	/**
	 * The result type SessionCredentials extends ExtendedCredentials, so a returned value such as
	 * a RecoverySessionCredential is type-compatible with the credentials parameter of a later
	 * call.
	 */
	public abstract SessionCredentials openSessionWithExtendedAuth( boolean mode, String authMethod,
			ExtendedCredentials credentials ) throws CapiException;

	public abstract boolean requiredExtendedAuth( );

	public abstract void closeSession( ) throws CapiException;

	public abstract boolean isSessionOpen( ) throws CapiException;

	public abstract String getCert( String label ) throws CapiException;

	public abstract void setCert( String cert, byte[] sn, int quota, boolean trusted ) throws CapiException;

	public abstract String installCertificate( Certificate cert ) throws CapiException;

	public abstract PublicKey getPublicKey( String keyLabel ) throws CapiException;

	public abstract PrivateKey getPrivateKey( String certId ) throws CapiException;

	public abstract byte[] doSign( byte[] data, String certificate, int algorithm ) throws CapiException;

	public abstract byte[] doDecrypt( byte[] data, String certificate, int algorithm ) throws CapiException;

	/**
	 * dataType takes the CERT_OBJECT, KEY_OBJECT or ALL_OBJECT mask defined above.
	 */
	public abstract String[] listObjects( String filter, byte dataType ) throws CapiException;

	public abstract String generateID( String[] parts );

	public abstract CertificationRequest generatePKCS10CertificationRequest( X500Name subject, PublicKey publicKey,
			PrivateKey csk ) throws Exception;

	/**
	 * Three certReq overloads: one takes a subject, public key, PrivateKey and algorithm name, one
	 * takes the same with a Provider in place of the name, and one takes only a private key alias
	 * and a subject.
	 */
	public abstract String certReq( X500Name subject, PublicKey publicKey, PrivateKey csk, String algorithmName )
			throws CapiException;

	public abstract String certReq( X500Name subject, PublicKey publicKey, PrivateKey csk, Provider provider )
			throws CapiException;

	public abstract String certReq( String privateKeyAlias, X500Name subject ) throws CapiException;

	public abstract byte[] generateCertificateRequest( KeyType kt, KeyAlgo ka, int kl, String i, GeneralNames[] alts,
			String sn ) throws CapiException;

	public abstract void resetToken( String puk ) throws CapiException;
}
