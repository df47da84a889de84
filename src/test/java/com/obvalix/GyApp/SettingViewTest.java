/*
 * Opens SettingView from the main screen's side menu and checks the version line, the five push
 * switches, the store link and logout. drawn turns the switch images into a Y/N string in SWITCHES
 * order, and atServer joins the member's server-side PUSH flags in the same order, so the two can
 * be compared directly. The version tests log in again with MainViewTest.login and a server
 * version, after Host.stop ends the previous run.
 */
package com.obvalix.GyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import app.media.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingViewTest
{
	/**
	 * The order has to match atServer: PROFILE, MEETING, COUNSEL, PARTY, EVENT.
	 */
	static final int[] SWITCHES = { R.id.push_profile_icon, R.id.push_meeting_icon, R.id.push_counsel_icon, R.id.push_party_icon,
			R.id.push_event_icon };

	@After
	public void stop()
	{
		Host.stop();
	}

	// MainView, the side menu, its settings icon.
	static SettingView open(Activity main) throws Exception
	{
		// The side menu must be opened before its settings button is clicked.
		main.findViewById(R.id.nav_back).performClick();
		main.findViewById(R.id.naviSettingButton).performClick();
		return Host.next();
	}

	// The five switches as drawn, "Y" for on.
	static String drawn(SettingView s)
	{
		StringBuilder flags = new StringBuilder();
		for(int id : SWITCHES)
		{
			int res = shadowOf(((ImageView)s.findViewById(id)).getDrawable()).getCreatedFromResId();
			// Any other image gives "?", so a wrong drawable shows up in the compared string.
			flags.append(res == R.drawable.switch_on ? "Y" : res == R.drawable.switch_off ? "N" : "?");
		}
		return flags.toString();
	}

	static String atServer(String id)
	{
		JSONObject push = MainViewTest.member(id).optJSONObject("PUSH");
		return push.optString("PROFILE") + push.optString("MEETING") + push.optString("COUNSEL") + push.optString("PARTY") + push.optString("EVENT");
	}

	@Test
	public void versionLineSaysUpToDateOrUpdateNeeded() throws Exception
	{
		SettingView s = open(Host.login("minsu", "minsu1234"));
		assertEquals("버전 정보 - 현재 최신 버전입니다.", MainViewTest.text(s, R.id.current_version));
		assertEquals("V 1.0.0", MainViewTest.text(s, R.id.latest_version));

		Host.stop();
		// The server reports 1.0.1, above the app's 1.0.0, so an update is asked for.
		s = open(MainViewTest.login("minsu", "1.0.1", false));
		assertEquals("업데이트 필요! 최신버전  V 1.0.1", MainViewTest.text(s, R.id.current_version));
		assertEquals("V 1.0.0", MainViewTest.text(s, R.id.latest_version));

		// the parts count as numbers, whatever their number
		Host.stop();
		// Compared part by part, 1.1 is above 1.0.0 because the second part is 1 against 0, even
		// though it has fewer parts.
		s = open(MainViewTest.login("minsu", "1.1", false));
		assertEquals("업데이트 필요! 최신버전  V 1.1", MainViewTest.text(s, R.id.current_version));

		// a server with no version asks for no update
		Host.stop();
		s = open(MainViewTest.login("minsu", "", false));
		assertEquals("버전 정보 - 현재 최신 버전입니다.", MainViewTest.text(s, R.id.current_version));
		assertEquals("V 1.0.0", MainViewTest.text(s, R.id.latest_version));
	}

	@Test
	public void eachSwitchGoesToTheServerAndIsDrawnAsItAnswersOrStaysWhenRefused() throws Exception
	{
		SettingView s = open(Host.login("minsu", "minsu1234"));
		assertEquals("YYYNN", drawn(s));
		String expected = "YYYNN";
		for(int i = 0; i < SWITCHES.length; i++)
		{
			s.findViewById(SWITCHES[i]).performClick();
			// Flips flag i. Starting from YYYNN, step 0 gives NYYNN, and after all five steps the
			// result is NNNYY.
			expected = expected.substring(0, i) + (expected.charAt(i) == 'Y' ? "N" : "Y") + expected.substring(i + 1);
			String want = expected;
			Host.waitFor(() -> want.equals(drawn(s)));
			assertEquals(want, atServer("minsu"));
		}
		// the answer carries all five flags: one changed elsewhere is drawn too
		MainViewTest.member("minsu").optJSONObject("PUSH").put("PROFILE", "Y");
		// From NNNYY, the party switch turns off locally, giving NNNNY. The server's answer also
		// carries PROFILE=Y, so the drawn result is YNNNY.
		s.findViewById(R.id.push_party_icon).performClick();
		Host.waitFor(() -> "YNNNY".equals(drawn(s)));
		assertEquals("Y", AppConfig.pushProfile);
		// a refused change leaves the switch as it was and shows the server's message
		MainViewTest.member("minsu").put("PW", "changed");
		s.findViewById(R.id.push_event_icon).performClick();
		Host.waitFor(() -> "회원 정보가 확인되지 않습니다. 다시 로그인하여 주세요.".equals(ShadowToast.getTextOfLatestToast()));
		// The event switch stays on, both as drawn and in AppConfig.
		assertEquals("YNNNY", drawn(s));
		assertEquals("Y", AppConfig.pushEvent);
	}

	@Test
	public void storeLinkOpensTheMarketPage() throws Exception
	{
		SettingView s = open(Host.login("minsu", "minsu1234"));
		s.findViewById(R.id.direct_market).performClick();
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.obvalix.GyApp", market.getDataString());
		// Opening the store also finishes the settings screen.
		assertTrue(s.isFinishing());
	}

	@Test
	public void logoutClearsTheStoredLoginSoTheNextStartShowsLogin() throws Exception
	{
		// Logging in with autologin on stores "Y" in "config" first.
		SettingView s = open(MainViewTest.login("minsu", null, true));
		SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
		assertEquals("Y", config.getString("autologin", ""));
		s.findViewById(R.id.logout_button).performClick();
		assertTrue(s.isFinishing());
		assertTrue(Host.next() instanceof LoginView);
		// The joined string is empty only if all three keys are "", because a missing key would
		// add the text "null".
		assertEquals("", config.getString("my_userid", null) + config.getString("my_userpw", null) + config.getString("autologin", null));
		// After a fresh launch the login screen appears again, since autologin was cleared.
		Host.launch();
		assertTrue(Host.next() instanceof LoginView);
	}
}
