/*
 * Receives Firebase Cloud Messaging pushes and token updates. onMessageReceived passes each
 * message that has a notification payload to showNotification. That method reads fields from the
 * message's data map, reports receipt to the server through an HttpPostThread, and posts a local
 * notification that opens LoadingView when tapped. onNewToken keeps the latest registration token
 * both in AppConfig.pushToken and in the "config" shared preferences under "REGID".
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.HttpPostThread;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FireBaseMessagingService extends FirebaseMessagingService {	

    /**
     * Reassigned on every shown message; nothing carries over between messages.
     */
    private NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
	NotificationChannel channel;
    
    // 서버 응답은 별도로 처리하지 않음
    @SuppressLint("HandlerLeak")
 	Handler messageHandler = new Handler() {
      // Ignores every reply, so the receipt report never affects the notification.
      public void handleMessage(Message msg) {
      }
 	};
    
	private void showNotification(RemoteMessage message){

		// Read from the data map, not the notification payload, so a missing key gives a null
		// title, content or id.
		String msgType = message.getData().get("MSGTYPE");		
		String idx = message.getData().get("IDX");		
		String userId = message.getData().get("USERID");
		String msgTitle = message.getData().get("MSGTITLE");
		String msgContent = message.getData().get("MSGCONTENT");		

		// Any exception while building or posting is swallowed, so a failing message produces no
		// notification and no error.
		try {
			
			final String appId  = AppConfig.userId;
			final String appKey = AppConfig.userPw;

			// 알림 수신 카운트 전송
			HttpPostThread reqPostThread = new HttpPostThread(messageHandler);
			// Reports receipt with the message's IDX and MSGTYPE alongside the stored credentials.
			reqPostThread.setParams(getString(R.string.urlAddAlarmListCount), appId, appKey, idx, msgType, null);
			reqPostThread.start();
			
			int SDK_INT = android.os.Build.VERSION.SDK_INT;
	 			PendingIntent pendingIntent = null;
	 			
			// From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
			// is added there; older versions use FLAG_UPDATE_CURRENT alone.
			if (SDK_INT >= Build.VERSION_CODES.S) {
		    
				pendingIntent = PendingIntent.getActivity(
			                getApplicationContext(), 0, new Intent(getApplicationContext(), LoadingView.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
			         | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				
				pendingIntent = PendingIntent.getActivity(
		                getApplicationContext(), 0, new Intent(getApplicationContext(), LoadingView.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
		         | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT);
		        
		    }

			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    		// The empty channel id stays in use only below Android O, where channels do not exist;
    		// from O it is replaced by the "appnotice" builder.
    		notificationBuilder = new NotificationCompat.Builder(this, "");
    		
        	if(SDK_INT >= Build.VERSION_CODES.O){

        		channel = new NotificationChannel("appnotice", "appnotice", NotificationManager.IMPORTANCE_DEFAULT);
        		channel.setDescription("appnotice");
        		channel.enableLights(true);
        		channel.setLightColor(Color.GREEN);
        		channel.enableVibration(true);
        		channel.setVibrationPattern(new long[]{100, 200, 100, 200});
        		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        		
        		// Creating a channel whose id already exists leaves its importance as set, so
        		// running this for every message does not reset the user's channel settings.
        		notificationManager.createNotificationChannel(channel);
        		
        		notificationBuilder = new NotificationCompat.Builder(this, channel.getId());
        	}

        	notificationBuilder.setSmallIcon(R.drawable.ic_stat_ic_notification)
    	            .setContentTitle(msgTitle)
    	            .setWhen(System.currentTimeMillis())
    	            .setContentText(msgContent)
    	            .setStyle( new NotificationCompat.BigTextStyle().bigText(msgContent) )
    	            .setDefaults( 19 )
    	            .setAutoCancel(true)
    	            .setContentIntent(pendingIntent);

        	// 알림 표시
        	notificationManager.notify(0, notificationBuilder.build());
		}

		catch ( Exception e ) {
		}
    }

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		if (remoteMessage.getData().size() > 0) {
		}

		// 메시지 보여주기...
		if (remoteMessage.getNotification() != null) {

			// Data-only messages reach no display code, so they show nothing.
			showNotification(remoteMessage);
		}
	}

	@SuppressLint("LongLogTag")
	@Override
	public void onNewToken(String token){
		super.onNewToken(token);
		try {			
			Log.e("FireBaseMessagingService", "token received");

			// A null or empty token is skipped, leaving the previously stored token in place.
			if(!TextUtils.isEmpty(token)) {

				// 푸시아이디에 저장
				AppConfig.pushToken = token;
				
				SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("REGID", token);
				// commit() writes synchronously and reports success, unlike apply().
				editor.commit();

			} // if
		}

		catch(Exception e) { }
	}
}
