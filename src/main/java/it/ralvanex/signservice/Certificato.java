package it.ralvanex.signservice;

/**
 * One certificate of a certificate list: its id and its encoded bytes.
 */
public class Certificato {
	private String id;
	private byte[] content;

	public String getId( ) {
		return this.id;
	}

	public void setId( final String id ) {
		this.id = id;
	}

	public byte[] getContent( ) {
		return this.content;
	}

	public void setContent( final byte[] content ) {
		this.content = content;
	}
}
