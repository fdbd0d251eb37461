package it.sellatec.ellips.capi.util.map;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map in access order that drops its eldest entry past the maximum size.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int max;

	public LRUMap( final int max ) {
		super( 16, 0.75f, true );
		this.max = max;
	}

	@Override
	protected boolean removeEldestEntry( final Map.Entry<K, V> eldest ) {
		return size( ) > this.max;
	}
}
