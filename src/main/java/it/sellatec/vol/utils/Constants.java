package it.sellatec.vol.utils;

/**
 * Shared constants of the library.
 */
public class Constants {

	public static final String SHA256 = "SHA256";
	public static final String CAPI_LOGGER_NAME = "it.sellatec.ellips.capi";

	private Constants( ) {
	}
}
