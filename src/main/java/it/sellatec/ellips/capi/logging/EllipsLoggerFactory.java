package it.sellatec.ellips.capi.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the slf4j loggers of the library.
 */
public class EllipsLoggerFactory {

	private EllipsLoggerFactory( ) {
	}

	public static Logger getLogger( final String name ) {
		return LoggerFactory.getLogger( name );
	}
}
