// The start command (README): runs the app on its stand-in host as its user would and prints the screen it reaches.
// Run by hand with -Dtest=AppStart; it is not one of the tests.
package standin;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		String id = System.getProperty("login.id");
		Activity screen;
		if(id == null)
		{
			Host.launch();
			screen = Host.next();
		}
		else
		{
			screen = Host.login(id, System.getProperty("login.pw", ""));
		}
		// the screen's own loading (banner, main message) arrives before it is read
		long settled = System.currentTimeMillis() + 1500;
		Host.waitFor(() -> System.currentTimeMillis() > settled);
		System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + Host.read(screen.getWindow().getDecorView()));
		// the message the app showed last, such as a refused login's
		if(ShadowToast.getLatestToast() != null) System.out.println(ShadowToast.getTextOfLatestToast());
	}

	@After
	public void stop()
	{
		Host.stop();
	}
}
