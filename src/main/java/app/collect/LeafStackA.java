/*
 * Package-private subclass of BaseStackA that inherits everything and adds no members.
 */
package app.collect;

class LeafStackA extends BaseStackA
{
}
