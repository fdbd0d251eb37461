package it.sellatec.ellips.capi.core;

/**
 * Marker of the credentials of an open session, returned by TokenSpi.openSessionWithExtendedAuth.
 */
public interface SessionCredentials extends ExtendedCredentials {
}
