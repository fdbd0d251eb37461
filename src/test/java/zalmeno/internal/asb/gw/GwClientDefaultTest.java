package zalmeno.internal.asb.gw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.RetriveCredential;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdResponse;
import it.sellatec.ellips.capi.StandInTest;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import zalmeno.arubacipherservice.DecryptReq;

class GwClientDefaultTest extends StandInTest {

	/**
	 * Builds mario's identity in domain firma with the stored password; otp fills otpPwd and is
	 * null where only the password is checked.
	 */
	private static Auth mario( final String otp ) {
		Auth a = new Auth( );
		a.setUser( "mario" );
		a.setDomain( "firma" );
		a.setUserPWD( "Passw0rd" );
		a.setOtpPwd( otp );
		return a;
	}

	@Test
	void gatewayOperations( ) throws Exception {
		String url = server.getUrl( ) + "/gw";
		GwClientDefault gw = new GwClientDefault( new UrlClient( new NetworkConfig( ), null ), null, null, null, false, false );

		CertsListRequest list = new CertsListRequest( );
		list.setIdentity( mario( null ) );
		CertListResponse certs = gw.certlistop( url, list );
		CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
		// The first entry of the certificate list is taken as the signing certificate and the
		// second as the cipher one.
		X509Certificate signCert = ( X509Certificate ) cf.generateCertificate( new ByteArrayInputStream( certs.getCertlist( )[0].getContent( ) ) );
		X509Certificate cipherCert = ( X509Certificate ) cf.generateCertificate( new ByteArrayInputStream( certs.getCertlist( )[1].getContent( ) ) );

		TempPwdRequest temp = new TempPwdRequest( );
		temp.setIdentity( mario( "123456" ) );
		// GatewayStub answers "OK" only when otpPwd is the user's OTP, and its tmppwd is then
		// accepted as otpPwd by signop.
		TempPwdResponse tmp = gw.temppwd( url, temp );
		assertEquals( "OK", tmp.getStatus( ) );

		byte[] data = "documento".getBytes( "UTF-8" );
		SignRequest sign = new SignRequest( );
		sign.setIdentity( mario( tmp.getTmppwd( ) ) );
		sign.setCertID( "AS0MARIO" );
		// Only the SHA-256 digest is sent; verifies is handed the original bytes along with the
		// returned signature.
		sign.setDataToSign( MessageDigest.getInstance( "SHA-256" ).digest( data ) );
		assertTrue( verifies( signCert, data, gw.signop( url, sign ).getSignData( ) ) );

		RetriveCredential retrieve = new RetriveCredential( );
		retrieve.setIdentity( mario( null ) );
		assertEquals( "0000", gw.retrieve_credential( url, retrieve ).getReturn_code( ) );

		Cipher rsa = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
		rsa.init( Cipher.ENCRYPT_MODE, cipherCert.getPublicKey( ) );
		DecryptReq decrypt = new DecryptReq( );
		decrypt.setIdentity( mario( null ) );
		decrypt.setKeyId( "AS1MARIO" );
		// No session id is sent, so GatewayStub decrypts only with a key marked "cipher", which
		// AS1MARIO must be.
		decrypt.setEncryptedValue( rsa.doFinal( data ) );
		// decryptedValue comes back as Base64 text, hence the decode before comparing with the
		// plaintext.
		assertArrayEquals( data, Base64.getDecoder( ).decode( gw.decrypt( url, decrypt ).getDecryptedValue( ) ) );
	}
}
