/*
 * Tests MeetingMsgView, the chat for minsu's meeting in progress. openChat reaches it through
 * MeetingViewTest's list and waits for the first load. partnerWrites adds a partner message
 * straight into the server's "chats" data. runFor lets real time pass while main-looper work runs.
 * Every opened chat is kept in opened, so stop can close those still open before Host.stop. The
 * tests cover listing, sending, polling for newer messages, read marks and stopping the refresh.
 */
package com.obvalix.GyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.obvalix.GyApp.MeetingViewTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MeetingMsgViewTest
{
	/**
	 * Chats opened by the test; stop backs out of each one still open before Host.stop.
	 */
	private final List<MeetingMsgView> opened = new ArrayList<>();
	/**
	 * Loaded on the first openChat and reused, so a second chat in the same test comes from the
	 * same list.
	 */
	private MeetingView meetings;

	@After
	public void stop()
	{
		for (MeetingMsgView chat : opened) if (!chat.isFinishing()) chat.onBackPressed();
		Host.stop();
	}

	// minsu's meeting list, then the message button of the meeting in progress (with 최다혜).
	MeetingMsgView openChat() throws Exception
	{
		if (meetings == null) meetings = MeetingViewTest.meetings("minsu");
		// Row 1 of minsu's list is the meeting in progress.
		MeetingViewTest.row(meetings, 1).findViewById(R.id.msgBtn).performClick();
		MeetingMsgView chat = Host.next();
		opened.add(chat);
		// The chat's progress dialog stays up until the first load is done.
		Host.waitFor(() -> !chat.progressDialog.isShowing());
		return chat;
	}

	static ListView list(Activity chat) { return chat.findViewById(R.id.listMessages); }

	/**
	 * Asking the adapter with no recycled view builds the row fresh from its data.
	 */
	static View row(Activity chat, int i) { return list(chat).getAdapter().getView(i, null, list(chat)); }

	static void send(MeetingMsgView chat, String message)
	{
		((TextView)chat.findViewById(R.id.inputField)).setText(message);
		chat.findViewById(R.id.btnSend).performClick();
	}

	// The partner writes a message at the stand-in, after the given time.
	static JSONObject partnerWrites(String message, LocalDateTime at) throws Exception
	{
		JSONArray chats = Host.server.data().getJSONArray("chats");
		// IDX is the next position in the array and the message belongs to meeting "2". An empty
		// VIEWDATE marks it unread; the object is returned so a test can later see VIEWDATE
		// change.
		JSONObject c = new JSONObject().put("IDX", String.valueOf(chats.length() + 1)).put("MEETING", "2").put("FROM", "dahye")
				.put("MSG", message).put("AT", at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).put("VIEWDATE", "");
		chats.put(c);
		return c;
	}

	@Test
	public void loadsTheMeetingsMessagesAndSendsOne() throws Exception
	{
		MeetingMsgView chat = openChat();
		// The meeting starts with three stored messages.
		assertEquals(3, list(chat).getCount());
		View first = row(chat, 0);
		assertEquals("최다혜", text(first, R.id.msgs));
		assertEquals("안녕하세요, 금요일에 뵙기로 한 최다혜입니다.", text(first, R.id.msg));
		// The date line shows above the first message and again where the date changes, as in row
		// 2, but not in row 1, which shares row 0's date.
		assertEquals(View.VISIBLE, first.findViewById(R.id.line).getVisibility());
		assertEquals("2024-06-10", text(first, R.id.et));
		View own = row(chat, 1);
		assertEquals("반갑습니다! 광화문 레스토랑에서 7시 30분에 뵐게요.", text(own, R.id.msg));
		// This own message's read view is hidden because the partner wrote after it.
		assertEquals(View.GONE, own.findViewById(R.id.read).getVisibility());
		assertEquals(View.GONE, own.findViewById(R.id.line).getVisibility());
		View next = row(chat, 2);
		assertEquals(View.VISIBLE, next.findViewById(R.id.line).getVisibility());
		assertEquals("2024-06-11", text(next, R.id.et));

		// The surrounding spaces are trimmed before sending, and the input field is cleared.
		send(chat, "  금요일에 뵙겠습니다 ");
		Host.waitFor(() -> list(chat).getCount() == 4);
		View sent = row(chat, 3);
		assertEquals("금요일에 뵙겠습니다", text(sent, R.id.msg));
		// A just-sent message shows its read view until the partner writes after it.
		assertEquals(View.VISIBLE, sent.findViewById(R.id.read).getVisibility());
		assertEquals("", text(chat, R.id.inputField));
	}

	@Test
	public void everyFiveSecondsOnlyNewerMessagesAreAskedForAndAReplyMarksOwnAsRead() throws Exception
	{
		MeetingMsgView chat = openChat();
		send(chat, "도착했습니다");
		Host.waitFor(() -> list(chat).getCount() == 4);
		// The reply is timed one second ahead, so it is newer than the message just sent and the
		// next poll fetches it.
		JSONObject reply = partnerWrites("저도 곧 도착해요", LocalDateTime.now().plusSeconds(1));
		Host.waitFor(() -> list(chat).getCount() > 4);
		// Exactly one message is added: nothing already listed comes back twice.
		assertEquals(5, list(chat).getCount());
		assertEquals("저도 곧 도착해요", text(row(chat, 4), R.id.msg));
		// The reply hides the read view of the message before it.
		assertEquals(View.GONE, row(chat, 3).findViewById(R.id.read).getVisibility());
		// Fetching the reply stamped its VIEWDATE at the server.
		assertFalse(reply.getString("VIEWDATE").isEmpty());
	}

	@Test
	public void aMessageSentBeforeASlowFirstLoadArrivesIsListedOnce() throws Exception
	{
		MeetingViewTest.row(MeetingViewTest.meetings("minsu"), 1).findViewById(R.id.msgBtn).performClick();
		MeetingMsgView chat;
		synchronized (Host.server) // the server is slow to answer
		{
			chat = Host.next();
			opened.add(chat);
			// The send happens inside the block, before the chat's first load has finished.
			send(chat, "먼저 인사드려요");
		}
		Host.waitFor(() -> list(chat).getCount() >= 4);
		// A further second of running must not bring a duplicate of the early message.
		runFor(1000);
		assertEquals(4, list(chat).getCount());
		assertEquals("먼저 인사드려요", text(row(chat, 3), R.id.msg));
	}

	@Test
	public void blankIsIgnoredOver200IsRefusedAndEmojiIsFilteredOut() throws Exception
	{
		MeetingMsgView chat = openChat();
		send(chat, "   ");
		// A blank message starts no send, so no progress dialog shows.
		assertFalse(chat.progressDialog.isShowing());
		send(chat, "가".repeat(201));
		assertFalse(chat.progressDialog.isShowing());
		assertEquals("입력 가능 글자수를 초과했어요.\n한번에 최대 200 자까지 전송하실 수 있어요", ShadowToast.getTextOfLatestToast());
		// Exactly 200 characters is still accepted and sent.
		send(chat, "가".repeat(200));
		Host.waitFor(() -> list(chat).getCount() == 4);

		TextView input = chat.findViewById(R.id.inputField);
		input.setText("안녕");
		// The appended emoji is filtered out and the field keeps only the Korean text.
		input.append("\uD83D\uDE00");
		assertEquals("안녕", input.getText().toString());
	}

	@Test
	public void backAndTheBackIconCloseWithOkAndStopTheRefresh() throws Exception
	{
		MeetingMsgView chat = openChat();
		// The back icon finishes with RESULT_OK, which MeetingView uses to reload its list.
		chat.findViewById(R.id.btn_chat_back).performClick();
		assertTrue(chat.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());

		MeetingMsgView again = openChat();
		again.onBackPressed();
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertNotNull(shadowOf(again).getResultIntent());

		// nor does one the system closes without Back
		MeetingViewTest.row(meetings, 1).findViewById(R.id.msgBtn).performClick();
		// The chat is built from the intent the message button started, and destroyed below
		// without Back.
		ActivityController<MeetingMsgView> closed = Robolectric.buildActivity(MeetingMsgView.class, MainViewTest.started()).setup();
		Host.waitFor(() -> !closed.get().progressDialog.isShowing());
		closed.destroy();

		// no screen asks again: the stand-in would mark the partner's new message as read
		JSONObject later = partnerWrites("보셨나요?", LocalDateTime.now());
		// Eight seconds covers more than one five-second poll. VIEWDATE still empty shows that
		// none of the three closed chats polled again.
		runFor(8000);
		assertEquals("", later.getString("VIEWDATE"));
	}

	// Lets the app run for the given real time.
	static void runFor(long millis) throws InterruptedException
	{
		// Sleeping in short steps while idling the main looper lets replies that arrive from other
		// threads be handled as they come.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
