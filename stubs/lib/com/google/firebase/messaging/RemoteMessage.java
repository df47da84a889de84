// Stands in for firebase-messaging's RemoteMessage (its dependency tree is not served here): a push as the Bundle the push
// service delivers. getData() holds its string extras except the push service's own ("google.*", "gcm.*", "from",
// "message_type", "collapse_key"); getNotification() is set when the push has a notification part ("gcm.n.e" = "1").
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
	private final Bundle bundle;

	public RemoteMessage(Bundle bundle)
	{
		this.bundle = bundle;
	}

	public Map<String, String> getData()
	{
		Map<String, String> data = new HashMap<String, String>();
		for(String key : bundle.keySet())
		{
			Object value = bundle.get(key);
			if(value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
					&& !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key"))
			{
				data.put(key, (String) value);
			}
		}
		return data;
	}

	public Notification getNotification()
	{
		if("1".equals(notificationValue("e")))
		{
			return new Notification(notificationValue("title"), notificationValue("body"));
		}
		return null;
	}

	// The push service writes a notification's fields as "gcm.n.<name>" (older ones as "gcm.notification.<name>").
	private String notificationValue(String name)
	{
		String value = bundle.getString("gcm.n." + name);
		return value != null ? value : bundle.getString("gcm.notification." + name);
	}

	/**
	 * Only the title and body are carried here; the library's Notification also has icon, sound,
	 * click action, channel and more.
	 */
	public static class Notification
	{
		private final String title;
		private final String body;

		Notification(String title, String body)
		{
			this.title = title;
			this.body = body;
		}

		public String getTitle()
		{
			return title;
		}

		public String getBody()
		{
			return body;
		}
	}
}
