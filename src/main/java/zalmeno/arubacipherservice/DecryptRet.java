package zalmeno.arubacipherservice;

/**
 * Reply of the gateway decrypt call; the decrypted value is Base64 text.
 */
public class DecryptRet {
	private String return_code;
	private String decryptedValue;

	public String getReturn_code( ) {
		return this.return_code;
	}

	public void setReturn_code( final String return_code ) {
		this.return_code = return_code;
	}

	public String getDecryptedValue( ) {
		return this.decryptedValue;
	}

	public void setDecryptedValue( final String decryptedValue ) {
		this.decryptedValue = decryptedValue;
	}
}
