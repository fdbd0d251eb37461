package it.sellatec.ellips.capi.core;

/**
 * Marker of the credentials handed to TokenSpi.openSessionWithExtendedAuth.
 */
public interface ExtendedCredentials {
}
