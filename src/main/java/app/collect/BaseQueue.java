/*
 * Package-private subclass of RootQueue that inherits everything and adds nothing.
 */
package app.collect;

class BaseQueue extends RootQueue
{
}
