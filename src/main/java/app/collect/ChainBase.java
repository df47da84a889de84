/*
 * Package-private subclass of ChainRoot that inherits everything and adds nothing.
 */
package app.collect;

class ChainBase extends ChainRoot
{
}
