package it.sellatec.ellips.capi.rs.util;

/**
 * One certificate of a REST listCert reply: its id and its Base64 text.
 */
public class Cert {
	private String id;
	private String value;

	public String getId( ) {
		return this.id;
	}

	public void setId( final String id ) {
		this.id = id;
	}

	public String getValue( ) {
		return this.value;
	}

	public void setValue( final String value ) {
		this.value = value;
	}
}
