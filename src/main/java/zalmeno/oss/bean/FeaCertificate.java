package zalmeno.oss.bean;

/**
 * One certificate of a FEA listCerts reply: its alias and DER bytes.
 */
public class FeaCertificate {
	private String alias;
	private byte[] certificate;

	public String getAlias( ) {
		return this.alias;
	}

	public void setAlias( final String alias ) {
		this.alias = alias;
	}

	public byte[] getCertificate( ) {
		return this.certificate;
	}

	public void setCertificate( final byte[] certificate ) {
		this.certificate = certificate;
	}
}
