/*
 * Tests of the notice list screen and the notice content screen against the JSON data in
 * Host.server. open logs in, drops whatever the login started and then builds the wanted screen
 * from its own intent, adding IDX only for a single notice. Rows and titles arrive after the
 * screen is set up, so the helpers wait on Host.waitFor before any assertion reads them.
 */
package com.obvalix.GyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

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
public class NoticeViewTest
{
	@After
	public void stop()
	{
		Host.stop();
	}

	// No screen starts the notices: after a login the host opens the screen by its intent.
	static <T extends Activity> T open(Class<T> screen, String idx) throws Exception
	{
		Host.login("minsu", "minsu1234");
		// Clears the intents the login started, so the queue holds only what this screen starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		// Without an idx the extra is left out entirely, as for the list screen.
		if(idx != null) intent.putExtra("IDX", idx);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static ListView notices() throws Exception
	{
		NoticeView screen = open(NoticeView.class, null);
		ListView list = screen.findViewById(R.id.listView);
		// Waits for the rows to arrive; populateItems then lays out child views so getChildAt
		// returns them.
		Host.waitFor(() -> list.getCount() > 0);
		shadowOf(list).populateItems();
		return list;
	}

	static NoticeContentView loaded(NoticeContentView screen)
	{
		// The title is filled only after the notice loads, so an empty title means it is still
		// loading.
		Host.waitFor(() -> ((TextView)screen.findViewById(R.id.titleView)).length() > 0);
		return screen;
	}

	@Test
	public void noticesAreListedWithTheNewOnesMarked() throws Exception
	{
		ListView list = notices();
		assertEquals(3, list.getCount());
		assertEquals("앱 서비스 점검 안내\n2024-06-05\n", Host.read(list.getChildAt(0)));
		assertEquals("6월 미팅파티 일정 안내\n2024-05-28\n", Host.read(list.getChildAt(1)));
		assertEquals("개인정보 처리방침 개정 안내\n2024-04-01\n", Host.read(list.getChildAt(2)));
		// The newnotice mark is VISIBLE on the two newest rows and INVISIBLE on the oldest one.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.newnotice).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.newnotice).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.newnotice).getVisibility());
	}

	@Test
	public void aRowOpensTheNoticeWithItsTitleAndHtmlBody() throws Exception
	{
		ListView list = notices();
		JSONObject notice = Host.server.data().getJSONArray("notices").getJSONObject(1);
		// The server record is changed before the tap, so the content screen fetches the altered
		// body containing % and #.
		notice.put("CONTENTS", notice.getString("CONTENTS").replace("</body>", "<p>회원 20% 할인 #여름파티</p></body>"));
		// Passes position 1 and its item id, as a real tap on the second row reports them.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		NoticeContentView screen = loaded(Host.next());
		// The screen text is a fixed heading, the notice title and the counsel button's label.
		assertEquals("공지\n6월 미팅파티 일정 안내\n담당매니저 상담\n", Host.read(screen.getWindow().getDecorView()));
		// the body goes to the page as it is, % and # included
		String html = shadowOf((WebView)screen.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertEquals(notice.getString("CONTENTS"), html);
		assertTrue(html, html.startsWith("<html><body><h3>6월 미팅파티</h3><p>6월 22일(토) 오후 5시"));
	}

	@Test
	public void theCounselButtonOpensCounsel() throws Exception
	{
		NoticeContentView screen = loaded(open(NoticeContentView.class, "3"));
		screen.findViewById(R.id.counselBtn).performClick();
		assertTrue(Host.next() instanceof CounselView);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anUnknownNoticeShowsTheServersMessage() throws Exception
	{
		// IDX "99" is not in the server data: the server's message shows as a toast and the title
		// stays empty.
		NoticeContentView screen = open(NoticeContentView.class, "99");
		Host.waitFor(() -> "공지를 찾을 수 없습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ((TextView)screen.findViewById(R.id.titleView)).getText().toString());
	}
}
