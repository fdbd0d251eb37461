package it.sellatec.ellips.capi.core;

/**
 * Marker of the parameter objects accepted by TokenSpi.initializeLib.
 */
public interface TokenParameters {
}
