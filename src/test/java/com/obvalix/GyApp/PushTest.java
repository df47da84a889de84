/*
 * Drives the app's FireBaseMessagingService as the push system would, then checks what it leaves
 * behind: posted notifications, the member's alarm counts on the server and the stored push token.
 * deliver starts a new service instance with one intent, push builds that intent as a data-only or
 * a notification message, and shown reads every notification the shadow NotificationManager has
 * recorded. Each test logs in through Host first, and stop runs after every test.
 */
package com.obvalix.GyApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.media.AppConfig;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	@After
	public void stop()
	{
		// Runs after every test, before the next test logs in again.
		Host.stop();
	}

	// The push service hands a message (or a new token) to the app's MESSAGING_EVENT service.
	static void deliver(Intent intent)
	{
		// A new service is built for each delivery; create() has to come before startCommand,
		// which passes the intent with flags and start id both 0.
		Robolectric.buildService(FireBaseMessagingService.class, intent).create().startCommand(0, 0);
	}

	/**
	 * The app's own fields are always set; with notification true, the gcm.n.* extras copy the
	 * title and body in and make it a notification message.
	 */
	static Intent push(boolean notification)
	{
		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("IDX", "7").putExtra("MSGTYPE", "MEETING")
				.putExtra("MSGTITLE", "미팅 안내").putExtra("MSGCONTENT", "금요일 미팅 장소가 정해졌습니다.");
		if(notification) push.putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "미팅 안내").putExtra("gcm.n.body", "금요일 미팅 장소가 정해졌습니다.");
		return push;
	}

	/**
	 * The list holds everything posted since the test began, not just the latest delivery.
	 */
	static List<Notification> shown()
	{
		return shadowOf((NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void aNotificationMessageIsCountedAndShownAndOpensTheApp() throws Exception
	{
		Host.login("minsu", "minsu1234");
		// a data-only message is neither counted nor shown
		deliver(push(false));
		assertEquals(0, shown().size());

		deliver(push(true));
		List<Notification> notifications = shown();
		// The total is 1 after both deliveries, so the data-only message still posted nothing.
		assertEquals(1, notifications.size());
		Notification n = notifications.get(0);
		assertEquals("미팅 안내", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("금요일 미팅 장소가 정해졌습니다.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("appnotice", n.getChannelId());
		// getSavedIntent unwraps the PendingIntent, so this checks what a tap on the notification
		// would start.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(LoadingView.class.getName(), open.getComponent().getClassName());
		// The count reaches the server later, so the test waits for it. It then sleeps and checks
		// again that it stays at 1, because only the second of the two MEETING messages should
		// count.
		Host.waitFor(() -> MainViewTest.member("minsu").optJSONObject("ALARMS").optInt("MEETING") == 1);
		Thread.sleep(300);
		assertEquals(1, MainViewTest.member("minsu").optJSONObject("ALARMS").optInt("MEETING"));
	}

	@Test
	public void aNewTokenIsStoredAndGoesToTheServerAtTheNextLogin() throws Exception
	{
		Host.login("minsu", "minsu1234");
		// the first getToken() issues the install's token and hands it to the service
		Intent newToken = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FireBaseMessagingService.class.getName(), newToken.getComponent().getClassName());
		deliver(newToken);
		// Firebase keeps the issued token in its own preferences; the app must copy that same
		// value into REGID in "config" and into AppConfig.pushToken.
		String token = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.firebase.messaging", 0).getString("token", null);
		assertEquals(token, RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).getString("REGID", null));
		assertEquals(token, AppConfig.pushToken);

		// The token goes to the server with the next login and is stored as the member's
		// PUSHTOKEN.
		Host.login("minsu", "minsu1234");
		assertEquals(token, MainViewTest.member("minsu").optString("PUSHTOKEN"));
	}
}
