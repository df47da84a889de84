/*
 * Routes the final size() to the abstract computeSize(), so AbstractSet's size-based logic, such
 * as equals, uses the subclass's count.
 */
package app.collect;

import java.util.AbstractSet;
import java.util.Set;

/**
 * An abstract {@link Set Set.java} base type whose size is supplied by {@link #computeSize()}.
 */
public abstract class SizedSet <E> extends AbstractSet <E> implements Set <E>
{
	public abstract int computeSize();

	public final int size()
	{
		return computeSize();
	}

	protected SizedSet()
	{
	}
}
