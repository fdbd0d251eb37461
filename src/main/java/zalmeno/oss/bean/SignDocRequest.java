/*
 * Gathers what OSSFERestProxy.signDoc posts as JSON: credentials, transaction id, a suspend flag,
 * the named authentication parameters and the hash bytes. Reference properties stay null until set
 * and are then left out of the JSON.
 */
package zalmeno.oss.bean;

/**
 * Body of the FEA signDoc request.
 */
public class SignDocRequest {
	private ClientCredentials credentials;
	private String transactionid;
	/**
	 * A primitive, so it defaults to false and is always written, unlike the reference properties
	 * that are skipped when null.
	 */
	private boolean suspendAfterSign;
	private InputParams[] params;
	private byte[] documenthash;

	public ClientCredentials getCredentials( ) {
		return this.credentials;
	}

	public void setCredentials( final ClientCredentials credentials ) {
		this.credentials = credentials;
	}

	public String getTransactionid( ) {
		return this.transactionid;
	}

	public void setTransactionid( final String transactionid ) {
		this.transactionid = transactionid;
	}

	public boolean isSuspendAfterSign( ) {
		return this.suspendAfterSign;
	}

	public void setSuspendAfterSign( final boolean suspendAfterSign ) {
		this.suspendAfterSign = suspendAfterSign;
	}

	public InputParams[] getParams( ) {
		return this.params;
	}

	public void setParams( final InputParams[] params ) {
		this.params = params;
	}

	public byte[] getDocumenthash( ) {
		return this.documenthash;
	}

	public void setDocumenthash( final byte[] documenthash ) {
		this.documenthash = documenthash;
	}
}
