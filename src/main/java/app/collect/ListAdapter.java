/*
 * Wraps an array in a fixed-size List view that writes through to the array.
 */
package app.collect;

import java.util.Arrays;
import java.util.List;

class ListAdapter
{
	static <T> List <T> asList(T[] array)
	{
		return Arrays.asList(array);
	}
}
