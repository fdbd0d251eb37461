package it.sellatec.ellips.capi.rs.util;

/**
 * Reply of the REST signhash call; the signature is Base64 text.
 */
public class SignHashReturn {
	private String return_code;
	private String status;
	private String description;
	private String certID;
	private String signature;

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

	public String getCertID( ) {
		return this.certID;
	}

	public void setCertID( final String certID ) {
		this.certID = certID;
	}

	public String getSignature( ) {
		return this.signature;
	}

	public void setSignature( final String signature ) {
		this.signature = signature;
	}
}
