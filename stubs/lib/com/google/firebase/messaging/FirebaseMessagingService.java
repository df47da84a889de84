// Stands in for firebase-messaging's FirebaseMessagingService (its dependency tree is not served here): the service the
// push service starts with action com.google.firebase.MESSAGING_EVENT. A push's extras become onMessageReceived(new
// RemoteMessage(extras)); a NEW_TOKEN intent (extra "token") becomes onNewToken. Handled at once on the calling thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
	static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
	static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
	static final String EXTRA_TOKEN = "token";

	public void onMessageReceived(RemoteMessage message)
	{
	}

	public void onNewToken(String token)
	{
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			// This runs on the main thread because onStartCommand does, so a handler must not
			// block it; the library calls onMessageReceived and onNewToken on a worker thread
			// instead.
			if(ACTION_MESSAGING_EVENT.equals(intent.getAction()))
			{
				Bundle data = intent.getExtras();
				onMessageReceived(new RemoteMessage(data == null ? new Bundle() : data));
			}
			else if(ACTION_NEW_TOKEN.equals(intent.getAction()))
			{
				onNewToken(intent.getStringExtra(EXTRA_TOKEN));
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
