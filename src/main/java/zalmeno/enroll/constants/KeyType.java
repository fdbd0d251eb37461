package zalmeno.enroll.constants;

/**
 * Key type of a certificate request.
 */
public enum KeyType {
	RSA
}
