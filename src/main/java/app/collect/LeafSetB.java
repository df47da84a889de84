/*
 * Package-private subclass of BaseSetB that inherits everything and adds no members.
 */
package app.collect;

class LeafSetB extends BaseSetB
{
}
