/*
 * Pulls values lazily from computeNext() and tracks progress in an integer state. State 0 means no
 * value is buffered, 1 means a value from setNext is waiting, 2 means endOfData was called, and 3
 * means computeNext is running. hasNext computes only from state 0; next computes from state 0 or
 * 3, returns the buffered value and resets the state to 0, so each computed value is delivered
 * once.
 */
package app.collect;

import java.util.Iterator;

/**
 * An {@link Iterator Iterator.java} whose values are produced on demand.
 * <p>The {@link #computeNext()} method is responsible for assigning the next value with {@link #setNext}, or signalling
 * with {@link #endOfData()} that there are no more values.</p>
 *
 * @param <T>
 *               iterator data type.
 */

public abstract class StateIterator <T>
		implements Iterator <T>
{
	protected abstract void computeNext();

	/**
	 * Sets state 3 before calling computeNext, so the result is true only if setNext ran inside
	 * it. If computeNext calls neither hook, the state stays 3 and the next hasNext throws
	 * IllegalArgumentException.
	 */
	private final boolean tryAdvance()
	{
		state = 3;
		computeNext();
		return state == 1;
	}

	/**
	 * Marks the iterator as done, whereby calls to {@link #hasNext hasNext()} return {@code false} and calls to {@link #next next()} throw an exception.
	 * This method should be invoked only when there are no further values.
	 */

	protected final void endOfData()
	{
		state = 2;
	}

	/**
	 * Sets the next object to be delivered by the {@link Iterator Iterator.java}.
	 *
	 * @param object
	 *               the next object.
	 */

	protected final void setNext(// the next object to deliver.
								 final T object)
	{
		value = object;
		state = 1;
	}

	@Override
	public boolean hasNext()
	{
		switch(state)
		{
			case 1:
				return true;

			case 0:
				return tryAdvance();

			case 2:
				return false;

			default:
				throw new IllegalArgumentException("hasNext called when the iterator is in the FAILED state.");
		}
	}

	/**
	 * Attains the next object in the iteration.
	 *
	 * @return the next object.
	 */

	@Override
	public T next()
	{
		if((state == 1 || (state != 2 && tryAdvance())))
		{
			// Going back to 0 empties the slot, so the following hasNext or next computes a fresh
			// value.
			state = 0;
			return value;
		}

		throw new java.util.NoSuchElementException();
	}

	/**
	 * Always throws an exception, as removal is not supported by this read-only iterator.
	 */

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException("Operation is not supported for read-only collection");
	}

	private int state;
	private T value;
}
