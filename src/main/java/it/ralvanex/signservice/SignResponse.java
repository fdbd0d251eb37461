package it.ralvanex.signservice;

/**
 * Reply of a signature request, carrying the signature.
 */
public class SignResponse {
	private String return_code;
	private String status;
	private String description;
	private String cert_id;
	private byte[] signData;

	public String getReturn_code( ) {
		return this.return_code;
	}

	public void setReturn_code( final String return_code ) {
		this.return_code = return_code;
	}

	public String getStatus( ) {
		return this.status;
	}

	public void setStatus( final String status ) {
		this.status = status;
	}

	public String getDescription( ) {
		return this.description;
	}

	public void setDescription( final String description ) {
		this.description = description;
	}

	public String getCert_id( ) {
		return this.cert_id;
	}

	public void setCert_id( final String cert_id ) {
		this.cert_id = cert_id;
	}

	public byte[] getSignData( ) {
		return this.signData;
	}

	public void setSignData( final byte[] signData ) {
		this.signData = signData;
	}
}
