package it.sellatec.ellips.capi.http.arubautils;

/**
 * Body and kind of a request sent through UrlClient. The type "SOAP" sends the body as
 * text/xml with the SOAPAction header, "JSON" as application/json.
 */
public class RequestData {
	private byte[] postdata;
	private String type;
	private String soapAction;

	public byte[] getPostdata( ) {
		return this.postdata;
	}

	public void setPostdata( final byte[] postdata ) {
		this.postdata = postdata;
	}

	public String getType( ) {
		return this.type;
	}

	public void setType( final String type ) {
		this.type = type;
	}

	public String getSoapAction( ) {
		return this.soapAction;
	}

	public void setSoapAction( final String soapAction ) {
		this.soapAction = soapAction;
	}
}
