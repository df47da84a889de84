/*
 * Robolectric tests for the counsel screen opened from MainView's nav_menu button, run against the
 * data in Host.server. They check the manager spinner and the call line, the history list with its
 * status colours, dialling, submitting a new counsel with its validation, opening a history row,
 * and back to MainView. Helpers log in, reach the screen and wait until its loading dialog has
 * closed, and Host.stop runs after each test.
 */
package com.obvalix.GyApp;

import static com.obvalix.GyApp.MainViewTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class CounselViewTest
{
	@After
	public void stop()
	{
		Host.stop();
	}

	// Logs in, taps the main screen's counsel button and waits for the managers to load.
	static CounselView counsel(String id) throws Exception
	{
		// Every test member's password is its id followed by 1234.
		Activity main = Host.login(id, id + "1234");
		// This clears the activities recorded as started so far, so the next one recorded is the
		// screen the tap opens.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		main.findViewById(R.id.nav_menu).performClick();
		return loaded(Host.next());
	}

	static CounselView loaded(CounselView screen)
	{
		Spinner spinner = screen.findViewById(R.id.counsel_select_spinner);
		// The screen counts as loaded when the spinner has at least one manager and the loading
		// dialog is closed. With no managers this condition is never met, so the no-manager test
		// waits on the dialog alone.
		Host.waitFor(() -> spinner.getCount() > 0 && !screen.loadingDialog.isShowing());
		return screen;
	}

	static ListView history(Activity screen)
	{
		ListView list = screen.findViewById(R.id.counsel_history_listview);
		// populateItems lays out the adapter's rows so that getChildAt returns them.
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void managersHistoryAndTheManagersPhone() throws Exception
	{
		CounselView screen = counsel("minsu");
		Spinner spinner = screen.findViewById(R.id.counsel_select_spinner);
		assertEquals(2, spinner.getCount());
		assertEquals("박서연", spinner.getItemAtPosition(0));
		assertEquals("최지훈", spinner.getItemAtPosition(1));
		assertEquals(0, spinner.getSelectedItemPosition());
		// The first manager is selected, and callName shows the name, "매니저" and that manager's
		// phone number.
		assertEquals("박서연 매니저 02-555-0101", ((TextView)screen.findViewById(R.id.callName)).getText().toString());

		ListView list = history(screen);
		assertEquals(2, list.getCount());
		assertEquals("프로필 사진 교체 요청\n답변대기\n", Host.read(list.getChildAt(0)));
		assertEquals("미팅 일정 변경 문의\n답변완료\n", Host.read(list.getChildAt(1)));
		// The status colour follows the answer: #ed3b3b for 답변대기 and #3b8bed for 답변완료.
		assertEquals(Color.parseColor("#ed3b3b"), ((TextView)list.getChildAt(0).findViewById(R.id.counsel_item_comment)).getCurrentTextColor());
		assertEquals(Color.parseColor("#3b8bed"), ((TextView)list.getChildAt(1).findViewById(R.id.counsel_item_comment)).getCurrentTextColor());
		assertEquals(View.GONE, screen.findViewById(R.id.noImgLayout).getVisibility());

		screen.findViewById(R.id.counsel_head_call).performClick();
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent uses the selected manager's number with a tel: scheme. ACTION_DIAL opens
		// the dialer without placing the call.
		assertEquals("tel:02-555-0101", dial.getDataString());
	}

	@Test
	public void theServersChoiceOfManagerAndTheEmptyHistory() throws Exception
	{
		CounselView screen = counsel("jiyoung");
		Spinner spinner = screen.findViewById(R.id.counsel_select_spinner);
		// The server's data for jiyoung picks the second manager, so the spinner starts at 1
		// rather than 0.
		assertEquals(1, spinner.getSelectedItemPosition());
		assertEquals("최지훈 매니저 02-555-0102", ((TextView)screen.findViewById(R.id.callName)).getText().toString());
		// An empty history hides the list and shows noImgLayout's message instead.
		assertEquals(View.GONE, screen.findViewById(R.id.counsel_history_listview).getVisibility());
		assertEquals("상담내역이 없습니다.\n", Host.read(screen.findViewById(R.id.noImgLayout)));
	}

	@Test
	public void noManagerKeepsTheFirstChoiceAndOpensNoDialer() throws Exception
	{
		CounselView screen = counsel("junho");
		assertEquals(0, ((Spinner)screen.findViewById(R.id.counsel_select_spinner)).getSelectedItemPosition());
		// When the server chooses no manager, the first entry stays selected, callName stays empty
		// and tapping call starts nothing.
		assertEquals("", ((TextView)screen.findViewById(R.id.callName)).getText().toString());
		screen.findViewById(R.id.counsel_head_call).performClick();
		assertNull(started());
	}

	@Test
	public void aNewCounselNeedsTitleAndContentAndGoesToTheChosenManager() throws Exception
	{
		CounselView screen = counsel("minsu");
		int before = Host.server.data().getJSONArray("counsels").length();
		TextView title = screen.findViewById(R.id.edit_counsel_title);
		TextView content = screen.findViewById(R.id.edit_counsel_content);

		// The title is checked before the content, and neither failed submit adds to counsels.
		screen.findViewById(R.id.counsel_submit_button).performClick();
		assertEquals("제목을 입력해 주세요", ShadowToast.getTextOfLatestToast());
		title.setText("소개 일정 & 장소 문의");
		screen.findViewById(R.id.counsel_submit_button).performClick();
		assertEquals("내용을 입력해 주세요", ShadowToast.getTextOfLatestToast());
		assertEquals(before, Host.server.data().getJSONArray("counsels").length());

		content.setText("다음 소개는 100% 주말로 부탁드립니다.");
		((Spinner)screen.findViewById(R.id.counsel_select_spinner)).setSelection(1);
		screen.findViewById(R.id.counsel_submit_button).performClick();
		// A successful submit finishes this screen and starts a fresh CounselView, which reloads
		// the history.
		CounselView again = loaded(Host.next());
		assertTrue(screen.isFinishing());

		JSONArray counsels = Host.server.data().getJSONArray("counsels");
		JSONObject sent = counsels.getJSONObject(counsels.length() - 1);
		assertEquals(before + 1, counsels.length());
		assertEquals("minsu", sent.getString("MEMBER"));
		assertEquals("jihun", sent.getString("ADMINID"));
		assertEquals("소개 일정 & 장소 문의", sent.getString("TITLE"));
		assertEquals("다음 소개는 100% 주말로 부탁드립니다.", sent.getString("CONTENTS"));

		ListView list = history(again);
		// The new counsel is listed first and is still unanswered.
		assertEquals(3, list.getCount());
		assertEquals("소개 일정 & 장소 문의\n답변대기\n", Host.read(list.getChildAt(0)));
	}

	@Test
	public void withNoManagerLoadedACounselIsNotSentAndTheScreenStays() throws Exception
	{
		Activity main = Host.login("minsu", "minsu1234");
		// Emptying managers before the screen opens leaves the spinner empty.
		Host.server.data().put("managers", new JSONArray());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		main.findViewById(R.id.nav_menu).performClick();
		CounselView screen = Host.next();
		// Only the dialog is waited on here, because loaded() needs a manager in the spinner.
		Host.waitFor(() -> !screen.loadingDialog.isShowing());
		int before = Host.server.data().getJSONArray("counsels").length();
		((TextView)screen.findViewById(R.id.edit_counsel_title)).setText("일정 문의");
		((TextView)screen.findViewById(R.id.edit_counsel_content)).setText("다음 소개 일정이 궁금합니다.");
		screen.findViewById(R.id.counsel_submit_button).performClick();
		assertEquals("상담 받으실 담당자가 없습니다", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals(before, Host.server.data().getJSONArray("counsels").length());
	}

	@Test
	public void aHistoryRowOpensTheCounselWithItsAnswer() throws Exception
	{
		ListView list = history(counsel("minsu"));
		// Row 1 is the answered counsel, so its content screen shows the question, the answer time
		// and the reply.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Activity content = Host.next();
		assertTrue(content instanceof CounselContentView);
		Host.waitFor(() -> ((TextView)content.findViewById(R.id.counselComment)).length() > 0);
		assertEquals("상담내역 보기\n미팅 일정 변경 문의\n다음 주 미팅을 토요일 오후로 옮길 수 있을까요?\n답변\n2024-05-21 14:10:00\n"
				+ "안녕하세요 김민수님, 상대 회원님과 조율하여 토요일 오후 3시로 변경해 드렸습니다.\n",
				Host.read(content.getWindow().getDecorView()));
	}

	@Test
	public void backOpensMain() throws Exception
	{
		CounselView screen = counsel("minsu");
		screen.onBackPressed();
		// Back explicitly starts MainView and finishes this screen.
		assertEquals(MainView.class.getName(), started().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
