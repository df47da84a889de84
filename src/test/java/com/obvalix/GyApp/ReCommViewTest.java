/*
 * Holds the helpers the recommendation tests share and the tests of ReCommView itself. list logs
 * in, taps the main screen's recommendation count, waits for the adapter to reach the expected row
 * count and builds the rows so they can be read as children. open and started take screens from
 * the application's queue of started activities, answer returns a popup's result to its caller,
 * and find looks up a row in the server data. The tests cover row text and colours, the
 * fourteen-day refusal, the AI consent popup and the empty list.
 */
package com.obvalix.GyApp;

import static com.obvalix.GyApp.MainViewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ReCommViewTest
{
	@After
	public void stop()
	{
		Host.stop();
	}

	// Logs in, taps the main screen's recommendation count; returns the list once its rows arrived.
	static ReCommView list(String id, int rows) throws Exception
	{
		// The password is always the id followed by "1234" (minsu gives minsu1234).
		return list(Host.login(id, id + "1234"), rows);
	}

	static ReCommView list(Activity main, int rows)
	{
		main.findViewById(R.id.recomm_count).performClick();
		ReCommView list = open(ReCommView.class);
		ListView view = list.findViewById(R.id.recomm_list);
		// Rows arrive from the server later, so the test waits on the adapter count.
		Host.waitFor(() -> view.getAdapter().getCount() == rows);
		// populateItems creates the child views without a layout pass; row() and getChildAt depend
		// on this.
		shadowOf(view).populateItems();
		return list;
	}

	// Opens the next screen of that class the app starts (passing over others, such as the main screen's notice).
	static <T extends Activity> T open(Class<T> screen)
	{
		// setup() runs the activity through create, start and resume, using the intent the app
		// itself started so its extras are present.
		return Robolectric.buildActivity(screen, started(screen)).setup().get();
	}

	static Intent started(Class<?> screen)
	{
		// Implicit intents such as ACTION_VIEW have no component and never match here.
		return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()));
	}

	static Intent started(Predicate<Intent> which)
	{
		// Each poll takes intents off the queue and drops those that don't match. A screen that is
		// still needed must be taken before a later one is searched for. null is returned until a
		// match turns up.
		return Host.waitFor(() -> {
			for(Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if(which.test(i)) return i;
			return null;
		});
	}

	static void nothingStarted() throws Exception
	{
		// The pause lets background work finish before the queue is checked for being empty.
		Thread.sleep(300);
		Host.waitFor(() -> true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	// Hands a finished popup's result to the screen that asked for it, as the system does.
	static void answer(Activity caller, Activity popup)
	{
		// The popup must already have finished itself, through a button or back, before its result
		// is handed over.
		assertTrue(popup.isFinishing());
		// receiveResult uses the popup's own intent to find the request code the caller used, then
		// delivers the code and data to onActivityResult.
		shadowOf(caller).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
	}

	static View row(ReCommView list, int i)
	{
		// The child index equals the position only because every row was populated and the list
		// never scrolled.
		return ((ListView)list.findViewById(R.id.recomm_list)).getChildAt(i);
	}

	/**
	 * Both the position and the id passed are i.
	 */
	static void tap(ReCommView list, int i)
	{
		((ListView)list.findViewById(R.id.recomm_list)).performItemClick(row(list, i), i, i);
	}

	static JSONObject find(String table, String key, String value) throws Exception
	{
		JSONArray rows = Host.server.data().getJSONArray(table);
		// The loop has no bound: a value that isn't there runs past the end, getJSONObject throws
		// and the test fails.
		for(int i = 0; ; i++)
			if(rows.getJSONObject(i).getString(key).equals(value)) return rows.getJSONObject(i);
	}

	@Test
	public void theListShowsEachRecommendationWithItsRowAndStatusColoursAndNewFlag() throws Exception
	{
		ReCommView list = list("minsu", 4);
		String[] status = { "응답 대기", "만남 수락", "상대 거절", "만남 수락" };
		// The rows are 2, 7, 10 and 30 days old. Only row 3 is past fourteen days and is drawn as
		// expired. Each colour goes with its row's status.
		int[] days = { 2, 7, 10, 30 }, colour = { Color.rgb(237, 59, 59), Color.rgb(83, 149, 18), 0xff999999, 0xff999999 };
		for(int i = 0; i < 4; i++)
		{
			View row = row(list, i);
			boolean expired = i == 3;
			// A row reads as its number, date and status, each followed by a newline.
			assertEquals((i + 1) + "\n" + LocalDate.now().minusDays(days[i]) + "\n" + status[i] + "\n", Host.read(row));
			// Backgrounds alternate: even rows are white, odd rows rgb(245,245,245).
			assertEquals(i % 2 == 0 ? Color.WHITE : Color.rgb(245, 245, 245), ((ColorDrawable)row.getBackground()).getColor());
			assertEquals(colour[i], ((TextView)row.findViewById(R.id.region_cell)).getCurrentTextColor());
			assertEquals(expired ? 0xff999999 : 0xff444444, ((TextView)row.findViewById(R.id.nickname_cell)).getCurrentTextColor());
			assertEquals(expired ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.new_flag).getVisibility());
			assertEquals(expired ? R.drawable.profile_off : R.drawable.profile_on,
					shadowOf(((ImageView)row.findViewById(R.id.recomm_img)).getDrawable()).getCreatedFromResId());
		}
		assertEquals(View.GONE, list.findViewById(R.id.aiagree_layout).getVisibility());
	}

	@Test
	public void aRowPastFourteenDaysIsRefusedWithItsToast() throws Exception
	{
		// Row 3 is the one 30 days old.
		tap(list("minsu", 4), 3);
		assertEquals("14일이 지난 프로필은 조회할 수 없습니다.", ShadowToast.getTextOfLatestToast());
		nothingStarted();
	}

	@Test
	public void agreeingInTheAiPopupRecordsItShowsItsDateAndOpensThatProfileAndLaterAiRowsDirectly() throws Exception
	{
		ReCommView list = list("jiyoung", 2);
		tap(list, 0);
		PopUpAIView popup = open(PopUpAIView.class);
		// btnSecond agrees. The profile should open for IDX 5, titled with yesterday's date, and
		// the server should store today's date.
		popup.findViewById(R.id.btnSecond).performClick();
		answer(list, popup);

		Intent profile = started(ReCommProfileView.class);
		assertEquals("RECOM", profile.getStringExtra("FROM"));
		assertEquals("5", profile.getStringExtra("IDX"));
		assertEquals(LocalDate.now().minusDays(1).toString(), profile.getStringExtra("TITLE"));
		String today = LocalDate.now().toString();
		assertEquals(today, find("members", "ID", "jiyoung").getString("AIAGREEDATE"));
		assertEquals(View.VISIBLE, list.findViewById(R.id.aiagree_layout).getVisibility());
		assertEquals(today + " 동의 하였습니다.", text(list, R.id.aiagree_date));

		// With consent stored, the same row opens the profile directly, without the popup.
		tap(list, 0);
		assertEquals("5", started(ReCommProfileView.class).getStringExtra("IDX"));
	}

	@Test
	public void theAiPopupsFirstButtonOrBackOpensAndRecordsNothing() throws Exception
	{
		ReCommView list = list("jiyoung", 2);
		tap(list, 0);
		PopUpAIView popup = open(PopUpAIView.class);
		// Neither btnFirst nor back may start anything or store a date; AIAGREEDATE stays "".
		popup.findViewById(R.id.btnFirst).performClick();
		answer(list, popup);
		tap(list, 0);
		popup = open(PopUpAIView.class);
		popup.onBackPressed();
		answer(list, popup);

		nothingStarted();
		assertEquals("", find("members", "ID", "jiyoung").getString("AIAGREEDATE"));
		assertEquals(View.GONE, list.findViewById(R.id.aiagree_layout).getVisibility());
	}

	@Test
	public void onceAgreedAtTheServerTheListShowsTheDateAndAiRowsOpenDirectly() throws Exception
	{
		Activity main = Host.login("jiyoung", "jiyoung1234");
		// The date is set on the server after login but before the list opens, so the list must
		// take it from the server.
		find("members", "ID", "jiyoung").put("AIAGREEDATE", "2024-03-02");
		ReCommView list = list(main, 2);
		assertEquals("2024-03-02 동의 하였습니다.", text(list, R.id.aiagree_date));
		// With consent on record, row 1's region cell is drawn in rgb(59,139,237).
		assertEquals(Color.rgb(59, 139, 237), ((TextView)row(list, 1).findViewById(R.id.region_cell)).getCurrentTextColor());
		tap(list, 0);
		assertEquals("5", started(ReCommProfileView.class).getStringExtra("IDX"));
	}

	@Test
	public void aMemberWithoutRecommendationsGetsTheEmptyListWarning() throws Exception
	{
		// Zero rows are expected; the warning becomes visible only after the empty answer arrives,
		// so the test waits for it.
		ReCommView list = list("junho", 0);
		Host.waitFor(() -> list.findViewById(R.id.recomm_nolist_warning).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.findViewById(R.id.recomm_list).getVisibility());
		assertEquals("추천회원이 없습니다.\n", Host.read(list.findViewById(R.id.recomm_nolist_warning)));
	}
}
