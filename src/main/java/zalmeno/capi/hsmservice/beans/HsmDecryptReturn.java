/*
 * Decrypt reply: the inherited code and message plus the decrypted bytes, which are null in the
 * client's fallback bean.
 */
package zalmeno.capi.hsmservice.beans;

public class HsmDecryptReturn extends HsmUtilsReturn {
    private byte[] decryptedData;

    public byte[] getDecryptedData( ) {
        return this.decryptedData;
    }

    public void setDecryptedData( final byte[] decryptedData ) {
        this.decryptedData = decryptedData;
    }
}
