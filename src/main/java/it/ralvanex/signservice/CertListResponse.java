package it.ralvanex.signservice;

/**
 * Reply of certlistop and certlistopauth: the user's certificates and how they may be used.
 */
public class CertListResponse {
	private String return_code;
	private String status;
	private String description;
	private Certificato[] certlist;
	private String key;
	private String usage;
	private boolean requireExtendedAuth;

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

	public Certificato[] getCertlist( ) {
		return this.certlist;
	}

	public void setCertlist( final Certificato[] certlist ) {
		this.certlist = certlist;
	}

	public String getKey( ) {
		return this.key;
	}

	public void setKey( final String key ) {
		this.key = key;
	}

	public String getUsage( ) {
		return this.usage;
	}

	public void setUsage( final String usage ) {
		this.usage = usage;
	}

	public boolean isRequireExtendedAuth( ) {
		return this.requireExtendedAuth;
	}

	public void setRequireExtendedAuth( final boolean requireExtendedAuth ) {
		this.requireExtendedAuth = requireExtendedAuth;
	}
}
