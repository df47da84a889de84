/*
 * Tests MeetingView, the meeting list, and MeetingWriteView, the review form reached from it.
 * meetings logs a member in, opens the list from MainView and waits for it to load. row builds one
 * list row from the adapter and text reads a TextView in a view or screen; MeetingMsgViewTest
 * reuses all three. The tests check each row's fields and icons and the screens its buttons open.
 * They also check that a returned chat reloads the list, and that the review form runs its checks
 * in order before the server stores the review.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MeetingViewTest
{
	@After
	public void stop()
	{
		Host.stop();
	}

	// Logs in, taps the meeting box on the main screen and waits for the list's reply.
	static MeetingView meetings(String id) throws Exception
	{
		// Each member's password follows the id + "1234" pattern.
		Activity main = Host.login(id, id + "1234");
		main.findViewById(R.id.main_meetingButton).performClick();
		MeetingView view = Host.next();
		// The list's progress dialog hides once the server's reply is in.
		Host.waitFor(() -> !view.progressDialog.isShowing());
		return view;
	}

	static View row(MeetingView view, int i)
	{
		ListView list = view.findViewById(R.id.meetList);
		// Passing no recycled view builds the row fresh from position i.
		return list.getAdapter().getView(i, null, list);
	}

	static String text(View v, int id)
	{
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the screen's whole decor view for the id.
	 */
	static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

	@Test
	public void listsTheMembersMeetingsWithTheirDetails() throws Exception
	{
		MeetingView view = meetings("minsu");
		// minsu sees the six-month notice; junho's level 03 gets a different one.
		assertEquals("※ 최근 6개월간의 미팅만 표시됩니다.", text(view, R.id.meetNotice));
		assertEquals(2, ((ListView)view.findViewById(R.id.meetList)).getCount());

		View done = row(view, 0);
		// The ids do not match their contents: nickNameText holds birth year and job, ageText the
		// date and time, and heightText the place.
		assertEquals("1991년생 / 개발자", text(done, R.id.nickNameText));
		assertEquals("2024-05-24 (금) 19:00", text(done, R.id.ageText));
		assertEquals("강남 카페 라운지", text(done, R.id.heightText));
		assertEquals("오늘 만나서 반가웠습니다. 조심히 들어가세요!", text(done, R.id.memName));
		assertEquals(View.GONE, done.findViewById(R.id.vipLayout).getVisibility());
		// A finished meeting shows the pass icon and an in-progress one the retry icon.
		assertEquals(R.drawable.pass, shadowOf(((ImageView)done.findViewById(R.id.meetImage)).getDrawable()).getCreatedFromResId());
		assertEquals("미팅후기 쓰기", text(done, R.id.writeText));

		View ing = row(view, 1);
		assertEquals(View.VISIBLE, ing.findViewById(R.id.vipLayout).getVisibility());
		assertEquals(R.drawable.retry, shadowOf(((ImageView)ing.findViewById(R.id.meetImage)).getDrawable()).getCreatedFromResId());
		assertEquals("미팅 진행중", text(ing, R.id.writeText));
	}

	@Test
	public void rowsOpenProfileAndReviewAndTheMessagesReloadTheListOnce() throws Exception
	{
		MeetingView view = meetings("minsu");
		row(view, 0).findViewById(R.id.profileLayout).performClick();
		Intent profile = started();
		assertEquals(ReCommProfileView.class.getName(), profile.getComponent().getClassName());
		assertEquals("MEET", profile.getStringExtra("FROM"));
		// The profile is opened with IDX "4" while the review below uses "1", so each button
		// passes its own key.
		assertEquals("4", profile.getStringExtra("IDX"));

		row(view, 0).findViewById(R.id.writeText).performClick();
		Intent write = started();
		assertEquals(MeetingWriteView.class.getName(), write.getComponent().getClassName());
		assertEquals("1", write.getStringExtra("IDX"));
		// a row whose review is done shows its state and opens nothing
		row(view, 1).findViewById(R.id.writeText).performClick();
		assertNull(started());
		// and so does a row scrolled back into view that showed the finished meeting before
		ListView list = view.findViewById(R.id.meetList);
		// Row 0's view is passed in as the recycled view for position 1, so the row must drop row
		// 0's click that opened the review form.
		list.getAdapter().getView(1, row(view, 0), list).findViewById(R.id.writeText).performClick();
		assertNull(started());

		row(view, 1).findViewById(R.id.msgBtn).performClick();
		// The for-result intent is kept so the chat's result can be handed back to the list.
		ShadowActivity.IntentForResult chat = shadowOf(view).getNextStartedActivityForResult();
		MeetingMsgView msg = Host.next();
		assertEquals("최다혜", text(msg, R.id.tv_partner_name));
		msg.onBackPressed();
		// Handing back the chat's RESULT_OK reloads the list. The count stays 2, so the reload
		// replaces the rows instead of adding to them.
		shadowOf(view).receiveResult(chat.intent, shadowOf(msg).getResultCode(), shadowOf(msg).getResultIntent());
		Host.waitFor(() -> !view.progressDialog.isShowing());
		assertEquals(2, ((ListView)view.findViewById(R.id.meetList)).getCount());
	}

	@Test
	public void noMeetingsShowsTheEmptyStateAndLevel03ItsOwnNotice() throws Exception
	{
		MeetingView view = meetings("junho");
		assertEquals("※ 최근 미팅만 표시됩니다.", text(view, R.id.meetNotice));
		assertEquals(View.GONE, view.findViewById(R.id.meetList).getVisibility());
		// With no meetings, the list is hidden and the empty layout is shown.
		assertEquals(View.VISIBLE, view.findViewById(R.id.noLayout).getVisibility());
	}

	// Opens the review form of minsu's finished meeting from the list.
	static MeetingWriteView reviewForm() throws Exception
	{
		// Row 0 is minsu's finished meeting, the only one whose review can be written.
		row(meetings("minsu"), 0).findViewById(R.id.writeText).performClick();
		return Host.next();
	}

	@Test
	public void aWrittenReviewIsSentAndTheListShowsItAsWritten() throws Exception
	{
		MeetingWriteView form = reviewForm();
		assertEquals("1991년생 / 개발자", text(form, R.id.nameText));
		((TextView)form.findViewById(R.id.inputEdit)).setText("즐거운 시간이었습니다");
		form.findViewById(R.id.satisfactionHigh).performClick();
		form.findViewById(R.id.placeMid).performClick();
		form.findViewById(R.id.saveButton).performClick();

		// Saving finishes the form and returns to MeetingView, which reloads its list.
		MeetingView view = Host.next();
		assertTrue(form.isFinishing());
		Host.waitFor(() -> !view.progressDialog.isShowing());
		assertEquals("미팅후기 작성 완료", text(row(view, 0), R.id.writeText));
		JSONObject review = Host.server.data().getJSONArray("meetings").getJSONObject(0).getJSONObject("REVIEW");
		assertEquals("즐거운 시간이었습니다", review.getString("TEXT"));
		// The high satisfaction choice is sent as "3" and the middle place choice as "2".
		assertEquals("3", review.getString("SATISFACTION"));
		assertEquals("2", review.getString("PLACE"));
	}

	@Test
	public void theReviewNeedsTextThenSatisfactionThenPlaceAndARefusalKeepsTheForm() throws Exception
	{
		MeetingWriteView form = reviewForm();
		// Each tap reports only the first missing part, in the order text, then satisfaction, then
		// place.
		form.findViewById(R.id.saveButton).performClick();
		assertEquals("후기 내용을 등록해 주세요", ShadowToast.getTextOfLatestToast());
		((TextView)form.findViewById(R.id.inputEdit)).setText("좋았어요");
		form.findViewById(R.id.saveButton).performClick();
		assertEquals("미팅 만족도를 선택해 주세요", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.satisfactionLow).performClick();
		form.findViewById(R.id.saveButton).performClick();
		assertEquals("장소 만족도를 선택해 주세요", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.placeLow).performClick();
		// NOTE_CD "X" at the server makes it refuse the review as already written.
		Host.server.data().getJSONArray("meetings").getJSONObject(0).put("NOTE_CD", "X");
		form.findViewById(R.id.saveButton).performClick();
		Host.waitFor(() -> "이미 후기를 작성하셨습니다.".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the form stays open and no other screen is started.
		assertFalse(form.isFinishing());
		assertNull(started());
	}
}
