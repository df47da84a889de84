/*
 * Declares RootStack as an empty package-private class without members.
 */
package app.collect;

class RootStack
{
}
