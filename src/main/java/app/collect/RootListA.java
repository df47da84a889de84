/*
 * Declares RootListA as an empty package-private class without members.
 */
package app.collect;

class RootListA
{
}
