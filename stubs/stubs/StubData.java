package stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * STAND-IN data: the users of stubs/users.json, kept in memory (a changed password lasts until
 * the server stops), and one real RSA key pair with a self-signed certificate per certificate id,
 * made when first asked for.
 */
public class StubData {

	/** The client certificate's key store (stubs/client.p12) that decrypts the static credentials. */
	public static final Path CLIENT_STORE = Path.of( "stubs", "client.p12" );
	public static final String CLIENT_STORE_PASSWORD = "changeit";

	/** A user of the data file; see the README for the meaning of each field. */
	public static class User {
		public String user;
		public String domain;
		public String password;
		public String otp;
		public String pin;
		public String staticCredential;
		public String appUser;
		public String appPassword;
		public boolean suspended;
		public List<Delegate> delegates = new ArrayList<>( );
		public List<Cert> certs = new ArrayList<>( );
	}

	/** A delegate allowed to act for a user. */
	public static class Delegate {
		public String user;
		public String domain;
		public String password;
	}

	/** A certificate id of a user, with its usage ("sign" or "cipher"). */
	public static class Cert {
		public String id;
		public String usage = "sign";
	}

	private static class Users {
		public List<User> users = new ArrayList<>( );
	}

	private final List<User> users;
	private final Map<String, KeyPair> keys = new HashMap<>( );
	private final Map<String, X509Certificate> certs = new HashMap<>( );
	private X509Certificate clientCert;

	public StubData( final Path usersFile ) throws Exception {
		ObjectMapper mapper = new ObjectMapper( ).configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false );
		this.users = mapper.readValue( usersFile.toFile( ), Users.class ).users;
	}

	/**
	 * @return the user with that name and domain (a null domain matches any), or null
	 */
	public synchronized User find( final String user, final String domain ) {
		for ( User u : this.users ) {
			if ( u.user.equals( user ) && ( domain == null || domain.equals( u.domain ) ) ) {
				return u;
			}
		}
		return null;
	}

	/**
	 * @return the users, in the order of the data file
	 */
	public synchronized List<User> users( ) {
		return new ArrayList<>( this.users );
	}

	/**
	 * @return the user that holds the certificate id, or null
	 */
	public synchronized User ownerOf( final String certId ) {
		for ( User u : this.users ) {
			for ( Cert c : u.certs ) {
				if ( c.id.equals( certId ) ) {
					return u;
				}
			}
		}
		return null;
	}

	public synchronized X509Certificate certificate( final String certId ) throws GeneralSecurityException {
		X509Certificate cert = this.certs.get( certId );
		if ( cert == null ) {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance( "RSA" );
			kpg.initialize( 2048 );
			KeyPair kp = kpg.generateKeyPair( );
			cert = selfSigned( certId, kp );
			this.keys.put( certId, kp );
			this.certs.put( certId, cert );
		}
		return cert;
	}

	private static X509Certificate selfSigned( final String certId, final KeyPair kp ) throws GeneralSecurityException {
		try {
			X500Name name = new X500Name( "CN=" + certId + ",O=Stand-in" );
			long now = System.currentTimeMillis( );
			JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder( name, BigInteger.valueOf( now ),
					new Date( now - 86400000L ), new Date( now + 365L * 86400000L ), name, kp.getPublic( ) );
			return new JcaX509CertificateConverter( ).getCertificate(
					b.build( new JcaContentSignerBuilder( "SHA256withRSA" ).build( kp.getPrivate( ) ) ) );
		} catch ( Exception e ) {
			throw new GeneralSecurityException( e );
		}
	}

	/**
	 * @return the certificate's DER as Base64 text
	 */
	public String certificateBase64( final String certId ) throws GeneralSecurityException {
		return Base64.getEncoder( ).encodeToString( certificate( certId ).getEncoded( ) );
	}

	/**
	 * Signs with RSA PKCS#1 v1.5: a bare 32-byte hash is wrapped in a SHA-256 DigestInfo, other
	 * data is signed as SHA256withRSA.
	 */
	public byte[] sign( final String certId, final byte[] data ) throws Exception {
		certificate( certId );
		Signature sig;
		byte[] toSign = data;
		if ( data.length == 32 ) {
			sig = Signature.getInstance( "NONEwithRSA" );
			toSign = new DigestInfo( new AlgorithmIdentifier( NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE ), data )
					.getEncoded( );
		} else {
			sig = Signature.getInstance( "SHA256withRSA" );
		}
		synchronized ( this ) {
			sig.initSign( this.keys.get( certId ).getPrivate( ) );
		}
		sig.update( toSign );
		return sig.sign( );
	}

	/**
	 * Decrypts RSA PKCS#1 v1.5 data encrypted with the certificate's public key.
	 */
	public byte[] decrypt( final String certId, final byte[] data ) throws Exception {
		certificate( certId );
		Cipher c = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
		synchronized ( this ) {
			c.init( Cipher.DECRYPT_MODE, this.keys.get( certId ).getPrivate( ) );
		}
		return c.doFinal( data );
	}

	/**
	 * @return the text encrypted (RSA PKCS#1 v1.5) with the client certificate, as Base64
	 */
	public String encryptForClient( final String text ) throws Exception {
		Cipher c = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
		c.init( Cipher.ENCRYPT_MODE, clientCertificate( ).getPublicKey( ) );
		return Base64.getEncoder( ).encodeToString( c.doFinal( text.getBytes( "UTF-8" ) ) );
	}

	private synchronized X509Certificate clientCertificate( ) throws Exception {
		if ( this.clientCert == null ) {
			this.clientCert = ( X509Certificate ) clientStore( ).getCertificate( "client" );
		}
		return this.clientCert;
	}

	/**
	 * @return the client key store of stubs/client.p12
	 */
	public static KeyStore clientStore( ) throws Exception {
		KeyStore ks = KeyStore.getInstance( "PKCS12" );
		try ( InputStream in = new FileInputStream( CLIENT_STORE.toFile( ) ) ) {
			ks.load( in, CLIENT_STORE_PASSWORD.toCharArray( ) );
		}
		return ks;
	}
}
