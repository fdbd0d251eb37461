package zalmeno.oss.bean;

/**
 * Reply of the FEA signDoc call: a code and the signed hash.
 */
public class SignDocResult {
	private String code;
	private byte[] signedhash;

	public String getCode( ) {
		return this.code;
	}

	public void setCode( final String code ) {
		this.code = code;
	}

	public byte[] getSignedhash( ) {
		return this.signedhash;
	}

	public void setSignedhash( final byte[] signedhash ) {
		this.signedhash = signedhash;
	}
}
