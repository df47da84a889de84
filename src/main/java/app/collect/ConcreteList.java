/*
 * Public final end of the BaseListB chain; it adds no members and allows no subclasses.
 */
package app.collect;

public final class ConcreteList extends BaseListB
{
}
