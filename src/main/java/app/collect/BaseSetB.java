/*
 * Package-private subclass of BaseSetA that inherits everything and adds nothing.
 */
package app.collect;

class BaseSetB extends BaseSetA
{
}
