/*
 * Declares a package-private subclass of RootListA that adds no members.
 */
package app.collect;

class BaseListA extends RootListA
{
}
