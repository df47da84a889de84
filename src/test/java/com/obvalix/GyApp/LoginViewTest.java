/*
 * Tests LoginView's checks, server login and "keep me logged in" behaviour, plus its event banner
 * and find links. Tests enter the login screen through Host.launch and Host.next, fill the id and
 * password through type, and then read AppConfig and the shared "config" preferences. member from
 * MainViewTest changes a password at the server between launches. started pops the next started
 * intent, so null means no screen was opened.
 */
package com.obvalix.GyApp;

import static com.obvalix.GyApp.LoadingViewTest.config;
import static com.obvalix.GyApp.MainViewTest.member;
import static com.obvalix.GyApp.MainViewTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.AppConfig;
import app.media.HttpPostThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class LoginViewTest
{
	@After
	public void stop()
	{
		Host.stop();
	}

	@Test
	public void anEmptyIdOrPasswordGetsItsToastAndFocus() throws Exception
	{
		Host.launch();
		LoginView login = Host.next();
		// Focus starts on the password field, so the check below shows the empty id pulled focus
		// back to its own field.
		login.findViewById(R.id.userpw).requestFocus();
		login.findViewById(R.id.login).performClick();
		assertEquals("아이디를 입력하여 주세요", ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.userid).isFocused());

		((TextView)login.findViewById(R.id.userid)).setText("minsu");
		((TextView)login.findViewById(R.id.userpw)).setText("  ");
		login.findViewById(R.id.login).performClick();
		assertEquals("비밀번호를 입력하여 주세요", ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.userpw).isFocused());
		assertNull(started());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessage() throws Exception
	{
		Host.launch();
		LoginView login = Host.next();
		type(login, "minsu", "wrong1234", false);
		// The server's message arrives asynchronously, so the toast is awaited.
		Host.waitFor(() -> "비밀번호가 일치하지 않습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(started());
		assertFalse(login.isFinishing());
	}

	@Test
	public void theRightPasswordOpensMainWithAppConfigFilledFromTheReply() throws Exception
	{
		// Both are cleared first, so the values asserted below can only come from the login reply.
		AppConfig.userName = null;
		AppConfig.userLevel = null;
		Activity main = Host.login("junho", "junho1234");
		assertTrue(main instanceof MainView);
		assertEquals(HttpPostThread.encrypt("junho"), AppConfig.userId);
		assertEquals("정준호", AppConfig.userName);
		assertEquals("03", AppConfig.userLevel);
		assertEquals("0", AppConfig.recommCount);
		// The keep box was not ticked, so no id is stored.
		assertEquals("", config().getString("my_userid", ""));
		// Opening the navigation shows the name that the reply put into AppConfig.
		main.findViewById(R.id.nav_back).performClick();
		assertEquals("정준호", ((TextView)main.findViewById(R.id.naviNameText)).getText().toString());
	}

	@Test
	public void keepMeLoggedInStoresTheEncryptedLoginAndUntickingForgetsIt() throws Exception
	{
		Host.launch();
		LoginView login = Host.next();
		type(login, "minsu", "minsu1234", true);
		assertTrue(Host.next() instanceof MainView);
		// Ticking the box stores "Y" together with the encrypted id and password.
		assertEquals("Y", config().getString("autologin", ""));
		assertEquals(HttpPostThread.encrypt("minsu"), config().getString("my_userid", ""));
		assertEquals(HttpPostThread.encrypt("minsu1234"), config().getString("my_userpw", ""));

		// the next start logs in by itself; once the password is changed elsewhere it lands on LoginView, still ticked
		Host.launch();
		assertTrue(Host.next() instanceof MainView);
		// A different password at the server makes the next automatic login fail.
		member("minsu").put("PW", "other1234");
		Host.launch();
		login = Host.next();
		CheckBox keep = login.findViewById(R.id.checkbox_autologin);
		// Back on LoginView, the box is still ticked from the stored "autologin".
		assertTrue(keep.isChecked());
		// Unticking clears the stored login, as the empty my_userid at the end shows.
		keep.performClick();
		assertFalse(keep.isChecked());

		// Clearing the toasts first means a null toast below shows that no login with stored
		// values was tried.
		ShadowToast.reset();
		Host.launch();
		assertTrue(Host.next() instanceof LoginView);
		assertNull("no stored login is tried", ShadowToast.getTextOfLatestToast());
		assertEquals("", config().getString("my_userid", ""));
	}

	@Test
	public void theEventBannerShowsTheServersImageAndOpensItsLink() throws Exception
	{
		Host.launch();
		LoginView login = Host.next();
		ImageView banner = login.findViewById(R.id.eventImage);
		// The banner image loads asynchronously; waitFor returns it once it is a bitmap.
		BitmapDrawable image = Host.waitFor(() -> banner.getDrawable() instanceof BitmapDrawable ? (BitmapDrawable)banner.getDrawable() : null);
		assertEquals(120, image.getBitmap().getWidth());
		banner.performClick();
		Intent link = started();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The expected link is built from the url_main2 resource with its "/url_main2" suffix
		// removed, so it follows whatever host that resource names.
		String base = login.getString(R.string.url_main2).replace("/url_main2", "");
		assertEquals(base + "/event/spring?gb=1", link.getDataString());

		// no banner: its part of the screen is hidden
		Host.server.data().getJSONObject("banners").remove("main");
		// A new LoginView is built so it fetches the banner data again, now without "main".
		LoginView bare = Robolectric.buildActivity(LoginView.class).setup().get();
		Host.waitFor(() -> bare.findViewById(R.id.loginviewContainer).getVisibility() == View.GONE);
	}

	@Test
	public void bothFindLinksOpenLoginFindStep1() throws Exception
	{
		Host.launch();
		LoginView login = Host.next();
		login.findViewById(R.id.findid).performClick();
		// The find-id link finishes LoginView and opens step 1, and Back from step 1 brings
		// LoginView back.
		assertTrue(login.isFinishing());
		LoginFindStep1 find = Host.next();
		find.onBackPressed();
		login = Host.next();
		login.findViewById(R.id.findpw).performClick();
		assertTrue(Host.next() instanceof LoginFindStep1);
	}

	private static void type(Activity login, String id, String pw, boolean keep)
	{
		((TextView)login.findViewById(R.id.userid)).setText(id);
		((TextView)login.findViewById(R.id.userpw)).setText(pw);
		// A click toggles the box, so this relies on it being unticked when the screen opens.
		if (keep) login.findViewById(R.id.checkbox_autologin).performClick();
		login.findViewById(R.id.login).performClick();
	}
}
