/*
 * Public final subclass of BaseQueue that adds nothing and cannot be extended.
 */
package app.collect;

public final class FinalQueue extends BaseQueue
{
}
