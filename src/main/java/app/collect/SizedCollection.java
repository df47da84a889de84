/*
 * Routes size() to the subclass's computeSize(). Because size() is final, subclasses can supply
 * the count only through that hook, and every AbstractCollection operation that needs a size uses
 * it.
 */
package app.collect;

import java.util.AbstractCollection;
import java.util.Collection;

/**
 * An abstract {@link Collection Collection.java} base type whose size is supplied by {@link #computeSize()}.
 */
public abstract class SizedCollection <E> extends AbstractCollection <E> implements Collection <E>
{
	public abstract int computeSize();

	public final int size()
	{
		return computeSize();
	}

	protected SizedCollection()
	{
	}
}
