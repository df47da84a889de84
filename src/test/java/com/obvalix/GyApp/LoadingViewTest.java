/*
 * Exercises the splash screen LoadingView under Robolectric. Each test seeds the "config"
 * preferences through store where needed, starts the app with Host.launch or builds LoadingView
 * directly, and advances the main looper. It then checks which screen follows and what ends up in
 * AppConfig and the preferences. Host.stop runs after every test so one launch never carries into
 * the next. config is also used by LoginViewTest, and started comes from MainViewTest.
 */
package com.obvalix.GyApp;

import static com.obvalix.GyApp.MainViewTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.media.AppConfig;
import app.media.HttpPostThread;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidKeyStoreProvider;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class LoadingViewTest
{
	@After
	public void stop()
	{
		// Runs after every test, so each one starts from a fresh Host without the previous test's
		// server or screens.
		Host.stop();
	}

	@Test
	public void splashStoresTheKeyAndOpensLoginForANewUser() throws Exception
	{
		// No stored login exists here, so the splash must end on LoginView.
		Host.launch();
		// A non-null result shows the launch left a usable key behind.
		assertNotNull(HttpPostThread.encrypt("member"));
		assertTrue(Host.next() instanceof LoginView);
	}

	@Test
	public void aStoredLoginLogsInByItself() throws Exception
	{
		// The provider and key are set up before launch so the encrypted values stored here can be
		// decrypted by the splash with that same key.
		AndroidKeyStoreProvider.install();
		HttpPostThread.storeKey();
		store(HttpPostThread.encrypt("minsu"), HttpPostThread.encrypt("minsu1234"));
		// Cleared so the name checked below can only have come from the automatic login's reply.
		AppConfig.userName = null;
		Host.launch();
		assertTrue(Host.next() instanceof MainView);
		assertEquals("김민수", AppConfig.userName);
		// The stored id stays in encrypted form after a successful automatic login.
		assertEquals(HttpPostThread.encrypt("minsu"), config().getString("my_userid", ""));
	}

	@Test
	public void plainStoredCredentialsAreEncryptedAndStoredAgain() throws Exception
	{
		// Plain values are stored here; the asserts below decrypt what is left afterwards, which
		// shows the splash replaced them with encrypted ones.
		store("minsu", "minsu1234");
		Host.launch();
		assertTrue(Host.next() instanceof MainView);
		assertEquals("minsu", HttpPostThread.decrypt(config().getString("my_userid", "")));
		assertEquals("minsu1234", HttpPostThread.decrypt(config().getString("my_userpw", "")));
		// AppConfig keeps the id in its encrypted form, not the typed text.
		assertEquals(HttpPostThread.encrypt("minsu"), AppConfig.userId);
	}

	@Test
	public void aStoredLoginTheServerRefusesShowsItsMessageAndOpensLogin() throws Exception
	{
		// This password differs from the minsu1234 that other tests log in with, so the server
		// refuses it.
		store("minsu", "oldpw1234");
		Host.launch();
		assertTrue(Host.next() instanceof LoginView);
		assertEquals("비밀번호가 일치하지 않습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStoredLoginThatCannotReachTheServerOpensLogin() throws Exception
	{
		store("minsu", "minsu1234");
		Host.device();
		// no server answers
		LoadingView splash = Robolectric.buildActivity(LoadingView.class).setup().get();
		// Three seconds lets the splash's delayed steps run before the failed connection is
		// awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The failure is awaited with waitFor rather than checked at once, because it does not
		// finish within the idle above.
		Host.waitFor(() -> splash.isFinishing());
		assertEquals(LoginView.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void aRootedPhoneIsToldAndTheAppCloses() throws Exception
	{
		// The test-keys build tag is what makes the splash treat the device as rooted.
		ShadowBuild.setTags("test-keys");
		AndroidKeyStoreProvider.install();
		LoadingView splash = Robolectric.buildActivity(LoadingView.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("루팅된 폰입니다. 어플리케이션을 종료합니다", ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
		// Besides finishing, the splash opened no other screen.
		assertNull(started());
	}

	@Test
	public void refusedPermissionsLeaveTheSplashWaitingAndGrantedOnesGoOn() throws Exception
	{
		AndroidKeyStoreProvider.install();
		LoadingView splash = Robolectric.buildActivity(LoadingView.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Robolectric records the splash's last permission request; the test reuses its list so
		// the results below line up with what was asked.
		String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(asked).contains(Manifest.permission.CAMERA));
		int no = PackageManager.PERMISSION_DENIED, yes = PackageManager.PERMISSION_GRANTED;
		// The request itself appears as a started intent; reading it here consumes it, so the
		// later null check only sees real screens.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().getAction());
		// All denied, and then one granted with two still denied: neither moves the splash on.
		splash.onRequestPermissionsResult(100, asked, new int[] { no, no, no });
		splash.onRequestPermissionsResult(100, asked, new int[] { yes, no, no });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(splash.isFinishing());
		assertNull(started());

		// Only when every permission is granted does the splash carry on, here to LoginView
		// because nothing is stored.
		splash.onRequestPermissionsResult(100, asked, new int[] { yes, yes, yes });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(LoginView.class.getName(), started().getComponent().getClassName());
	}

	/**
	 * Mode 0 is MODE_PRIVATE; the tests read and write the same "config" file the app uses.
	 */
	static SharedPreferences config()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
	}

	// what LoginView's "keep me logged in" leaves behind, written before the splash runs
	private static void store(String id, String pw)
	{
		// commit writes synchronously, so the values are in place before the splash reads them.
		config().edit().putString("autologin", "Y").putString("my_userid", id).putString("my_userpw", pw).commit();
	}
}
