// Stands in for the phone that hosts the app: starts it under Robolectric as the launcher does, with the
// stand-ins it needs (the device's key store, the app's server), and takes the user from screen to screen.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.media.HttpPostThread;
import com.obvalix.GyApp.LoadingView;
import com.obvalix.GyApp.R;

import java.net.URL;
import java.time.Duration;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public final class Host
{
	public static StandInServer server;

	// The phone's key store, and the user granting what the splash asks.
	public static void device()
	{
		AndroidKeyStoreProvider.install();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
				Manifest.permission.POST_NOTIFICATIONS);
	}

	// The launcher opens LoadingView on that device. Returns the splash screen.
	public static LoadingView launch() throws Exception
	{
		device();
		// buildActivity gives LoadingView an intent that names only its class. It lacks the
		// ACTION_MAIN action and CATEGORY_LAUNCHER category that a real launcher sends.
		LoadingView splash = Robolectric.buildActivity(LoadingView.class).setup().get();
		if(server == null)
		{
			// the server's key is the one the splash has just stored in the app's own store
			int port = new URL(splash.getString(R.string.rest_user)).getPort();
			server = StandInServer.start(port, HttpPostThread.getSecureValue("keyss"));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return splash;
	}

	public static void stop()
	{
		if(server != null) server.stop();
		server = null;
	}

	// Runs the main thread until probe gives a value (not null, not false), for at most ten seconds.
	public static <T> T waitFor(Supplier<T> probe)
	{
		long end = System.currentTimeMillis() + 10000;
		while(true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			T value = probe.get();
			if(value != null && !Boolean.FALSE.equals(value)) return value;
			if(System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try { Thread.sleep(20); } catch(InterruptedException e) { throw new AssertionError(e); }
		}
	}

	// Opens the screen that the app starts next, as the system would.
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() throws Exception
	{
		Intent intent = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Class<? extends Activity> screen = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
		// The new screen is created and resumed beside the old one. The earlier activity is not
		// paused or finished, and the intent's flags are not applied, though the system would do
		// both.
		return (T)Robolectric.buildActivity(screen, intent).setup().get();
	}

	// The splash, then LoginView with id and password typed and the login button tapped; returns the next screen,
	// or LoginView itself when the app answers with a toast instead (a refused login).
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T login(String id, String pw) throws Exception
	{
		launch();
		Activity login = next();
		((TextView)login.findViewById(R.id.userid)).setText(id);
		((TextView)login.findViewById(R.id.userpw)).setText(pw);
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.login).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return ShadowToast.shownToastCount() > toasts ? (T)login : next();
	}

	// What a person reads on the screen: the texts of its shown views, one a line.
	public static String read(View view)
	{
		if(view.getVisibility() != View.VISIBLE) return "";
		if(view instanceof TextView) return ((TextView)view).getText().toString().trim().isEmpty() ? "" : ((TextView)view).getText() + "\n";
		StringBuilder text = new StringBuilder();
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++) text.append(read(((ViewGroup)view).getChildAt(i)));
		return text.toString();
	}
}
