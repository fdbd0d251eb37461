/*
 * Pairs the client credentials with a transaction id; both stay null until set, and null ones are
 * left out of the JSON when OSSFERestProxy.listCerts sends it.
 */
package zalmeno.oss.bean;

/**
 * Body of the FEA listCerts request.
 */
public class ListFeaCertificateRequest {
	private ClientCredentials credentials;
	private String transactionid;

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
}
