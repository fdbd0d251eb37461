package it.sellatec.ellips.capi.core;

/**
 * A token whose service also checks the signed data before signing it.
 */
public interface VerifiedSignatureToken {

	byte[] verifiedSignature( byte[] data, String id ) throws CapiException;

	byte[] xmlVerifiedSignature( byte[] data, String id ) throws CapiException;
}
