/*
 * Declares a package-private subclass of BaseListA with no members of its own.
 */
package app.collect;

class BaseListB extends BaseListA
{
}
