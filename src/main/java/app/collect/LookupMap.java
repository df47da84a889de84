package app.collect;

import java.util.Map;

/**
 * A map that also supports lookup of values by key.
 */
interface LookupMap <K, V> extends Map <K, V>
{
	/**
	 * Finds the value associated with the given {@code key}.
	 *
	 * @param key
	 *               the key to search for.
	 * @return the associated value.
	 */

	V find(K key);
}
