// Stands in for firebase-messaging's FirebaseMessaging (its dependency tree and Google's push service are not to be had
// here): getToken() answers with this install's token, issued once (random) and kept in the app's SharedPreferences. A
// newly issued token is also handed to the app's MESSAGING_EVENT service as NEW_TOKEN, as the push service does.
package com.google.firebase.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;

public class FirebaseMessaging
{
	private static final String PREFS = "com.google.firebase.messaging";
	private static final String KEY_TOKEN = "token";
	private static FirebaseMessaging instance;

	public static synchronized FirebaseMessaging getInstance()
	{
		if(instance == null)
		{
			instance = new FirebaseMessaging();
		}
		return instance;
	}

	/**
	 * The token is never replaced because this stub has no deleteToken, unlike the library, so the
	 * same value comes back until the app's data is cleared.
	 */
	public synchronized Task<String> getToken()
	{
		Context context = appContext();
		if(context == null)
		{
			return Tasks.forException(new IOException("no application context"));
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY_TOKEN, null);
		if(token == null)
		{
			token = newToken();
			prefs.edit().putString(KEY_TOKEN, token).commit();
			deliverNewToken(context, token);
		}
		return Tasks.forResult(token);
	}

	// a random token for this install
	private static String newToken()
	{
		byte[] token = new byte[96];
		new SecureRandom().nextBytes(token);
		return Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	private static void deliverNewToken(Context context, String token)
	{
		Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
		if(services == null || services.isEmpty())
		{
			return;
		}
		Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN);
		intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
		intent.putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
		try
		{
			context.startService(intent);
		}
		catch(IllegalStateException e)
		{
			// Not allowed from the background: the token stays kept and getToken() still answers it.
		}
	}

	// The running application, found without naming the app's classes.
	private static Context appContext()
	{
		try
		{
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
