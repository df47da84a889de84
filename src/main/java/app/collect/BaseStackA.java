/*
 * Package-private subclass of RootStack that inherits everything and adds nothing.
 */
package app.collect;

class BaseStackA extends RootStack
{
}
