/*
 * Public final subclass of RootSet that adds nothing and cannot be extended.
 */
package app.collect;

public final class ConcreteSet extends RootSet
{
}
