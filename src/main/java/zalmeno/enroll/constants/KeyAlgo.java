package zalmeno.enroll.constants;

/**
 * Key algorithm of a key pair to generate.
 */
public enum KeyAlgo {
	RSA
}
