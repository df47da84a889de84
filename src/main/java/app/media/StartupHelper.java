package app.media;

/**
 * Offers a static init() method whose body does no work.
 */
public final class StartupHelper
{
	public static void init()
	{
	}
}
