/*
 * Sends AbstractList's size() and remove(int) to the abstract hooks computeSize() and
 * removeAt(int), so subclasses change counting and removal by index only through those two
 * methods.
 */
package app.collect;

import java.util.AbstractList;
import java.util.List;

/**
 * An abstract {@link List List.java} base type whose size and removal by index are supplied by subclasses.
 */
public abstract class SizedList <E> extends AbstractList <E> implements List <E>
{
	public abstract E removeAt(int index);

	public abstract int computeSize();

	/**
	 * This method is final, and AbstractList's iterator remove and clear both call remove(int), so
	 * those calls always end up in removeAt.
	 */
	@Override
	public final E remove(int index)
	{
		return removeAt(index);
	}

	@Override
	public final int size()
	{
		return computeSize();
	}

	protected SizedList()
	{
	}
}
