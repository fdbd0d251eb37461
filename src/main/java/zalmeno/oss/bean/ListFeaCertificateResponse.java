package zalmeno.oss.bean;

/**
 * Reply of the FEA listCerts call: a code and the certificates.
 */
public class ListFeaCertificateResponse {
	private String code;
	private FeaCertificate[] feaCerts;

	public String getCode( ) {
		return this.code;
	}

	public void setCode( final String code ) {
		this.code = code;
	}

	public FeaCertificate[] getFeaCerts( ) {
		return this.feaCerts;
	}

	public void setFeaCerts( final FeaCertificate[] feaCerts ) {
		this.feaCerts = feaCerts;
	}
}
