/*
 * Tests MainView's figures, update dialog, push token, info popup and double Back exit. It also
 * holds helpers the other tests share. member finds and changes a member record in the server
 * data. login runs the splash and LoginView with a chosen server VERSION and keep setting. text
 * reads a TextView, and started pops the next started intent. Each test logs in through Host.login
 * or login and reads the screen that comes next.
 */
package com.obvalix.GyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.media.ConfirmDialog;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainViewTest
{
	@After
	public void stop()
	{
		Host.stop();
	}

	static JSONObject member(String id)
	{
		JSONArray members = Host.server.data().optJSONArray("members");
		// The search is linear over "members"; an unknown id fails the test with an AssertionError
		// naming that id.
		for(int i = 0; i < members.length(); i++) if(members.optJSONObject(i).optString("ID").equals(id)) return members.optJSONObject(i);
		throw new AssertionError(id);
	}

	// Splash, then LoginView: the server's VERSION for this member set (when given), "keep me logged in" as told.
	static <T extends Activity> T login(String id, String version, boolean keep) throws Exception
	{
		Host.launch();
		// VERSION is set after the launch but before the login tap, so the login reply carries it.
		if(version != null) member(id).put("VERSION", version);
		Activity login = Host.next();
		((TextView)login.findViewById(R.id.userid)).setText(id);
		((TextView)login.findViewById(R.id.userpw)).setText(id + "1234");
		((CheckBox)login.findViewById(R.id.checkbox_autologin)).setChecked(keep);
		login.findViewById(R.id.login).performClick();
		return Host.next();
	}

	static String text(Activity a, int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	static Intent started()
	{
		// Robolectric removes the intent it returns, so each call consumes one started screen and
		// returns null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void showsCountsNextMeetingMainMessageAndTip() throws Exception
	{
		MainView main = Host.login("minsu", "minsu1234");
		// These values come from minsu's server data: 4 recommendations, 2 meetings, and the next
		// one 3 days away.
		assertEquals("4", text(main, R.id.recomm_count));
		assertEquals("2", text(main, R.id.meeting_count));
		assertEquals("다음 미팅일", text(main, R.id.textView5));
		assertEquals("D-3", text(main, R.id.notice_text));
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_noticetext).getVisibility());
		assertEquals("6월 14일 (금)", text(main, R.id.detail_text));
		assertEquals("오후 7시 30분", text(main, R.id.summary_text));
		assertTrue(text(main, R.id.tip_text).startsWith("Tip: "));
		String message = member("minsu").getString("MAINTEXT");
		// The main message arrives after the screen is shown, so it is awaited.
		Host.waitFor(() -> text(main, R.id.result_meeting).equals(message));
		// the server's version equals the app's, MAIN_POP is "N": no update dialog, no notice popup
		assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
		assertNull(started());
	}

	@Test
	public void updateDialogOnlyForANewerServerVersionWithItsTwoButtons() throws Exception
	{
		// 1.1 is newer than the app's 1.0.0
		MainView main = login("minsu", "1.1", false);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog appears only because 1.1 is newer than the app's version.
		assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
		assertTrue(Host.read(dialog.getWindow().getDecorView()).contains("최신버전이 업데이트되었습니다."));
		// "확인" opens the store page and closes the app
		dialog.findViewById(R.id.cancelButton).performClick();
		assertFalse(dialog.isShowing());
		Intent market = started();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The store link names the app's own package.
		assertEquals("market://details?id=com.obvalix.GyApp", market.getDataString());
		assertTrue(main.isFinishing());

		// "취소" only closes it
		MainView again = Robolectric.buildActivity(MainView.class).setup().get();
		// The server still reports 1.1, so the new MainView shows the dialog again.
		Dialog second = ShadowDialog.getLatestDialog();
		second.findViewById(R.id.okButton).performClick();
		assertFalse(second.isShowing());
		// The screen finishes with either button; only the other one opened the store.
		assertTrue(again.isFinishing());
		assertNull(started());
	}

	@Test
	public void pushTokenGoesToTheServer() throws Exception
	{
		// with "keep me logged in" unticked too
		login("minsu", null, false);
		// The token is read once from the Firebase messaging preferences; the wait passes only
		// when the server member's PUSHTOKEN equals it.
		String token = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.firebase.messaging", 0).getString("token", null);
		Host.waitFor(() -> token != null && token.equals(member("minsu").optString("PUSHTOKEN")));
	}

	@Test
	public void lastMeetingLabelWhenDdayIsXAndInfoPopupOnlyAfterTheFirstLogin() throws Exception
	{
		MainView main = Host.login("jiyoung", "jiyoung1234");
		// jiyoung's meeting data makes the label read as the last meeting and hides the D-day
		// notice.
		assertEquals("마지막 미팅일", text(main, R.id.textView5));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_noticetext).getVisibility());
		// The info popup opens after a delay, so the looper is advanced by one second first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		PopUpInfoView popup = Host.next();
		// The popup's WebView loads a page whose URL ends in /img/main/pop.
		assertTrue(shadowOf(popup.webView).getLastLoadedUrl().endsWith("/img/main/pop"));
		popup.findViewById(R.id.btnInfoClose).performClick();
		assertTrue(popup.isFinishing());

		// Coming home by nav_home starts a new MainView; after the same delay no popup opens, so
		// it appears only after the first login.
		main.findViewById(R.id.nav_home).performClick();
		Host.next();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(started());
	}

	@Test
	public void oneBackShowsTheToastTwoWithinTwoSecondsCloseTheApp() throws Exception
	{
		MainView main = Host.login("minsu", "minsu1234");
		// The first Back only shows the toast. A second one right away finishes the screen and
		// kills the process, as ShadowProcess records.
		main.onBackPressed();
		assertEquals("'뒤로'버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
