/*
 * Public final subclass of RootDeque that adds nothing and permits no further subclasses.
 */
package app.collect;

public final class ConcreteStack extends RootDeque
{
}
