package zalmeno.oss.bean;

/**
 * User name and password sent to the FEA service.
 */
public class ClientCredentials {
	private String clientuser;
	private String clientpwd;

	public String getClientuser( ) {
		return this.clientuser;
	}

	public void setClientuser( final String clientuser ) {
		this.clientuser = clientuser;
	}

	public String getClientpwd( ) {
		return this.clientpwd;
	}

	public void setClientpwd( final String clientpwd ) {
		this.clientpwd = clientpwd;
	}
}
