/*
 * Sign reply: the inherited code and message plus the signature bytes, decoded from Base64.
 */
package zalmeno.capi.hsmservice.beans;

public class HsmSignReturn extends HsmUtilsReturn {
	private byte[] signature;

	public byte[] getSignature( ) {
		return this.signature;
	}

	public void setSignature( final byte[] signature ) {
		this.signature = signature;
	}
}
