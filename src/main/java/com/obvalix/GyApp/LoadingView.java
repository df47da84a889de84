/*
 * Runs the splash screen: it refuses to continue on a rooted device, gets the camera and image
 * (and on API 33+ notification) permissions, and then waits two seconds before deciding where to
 * go. The delayed message drives splashHandler, which reads the saved credentials from the
 * "config" preferences, re-saves short ones encrypted, and either opens LoginView or starts an
 * HttpPostThread login. That thread reports back through loginHandler with what 1000 (server
 * reply) or -1000 (error text). A successful reply fills the static AppConfig fields and opens
 * MainView. Every other outcome returns the user to LoginView, except a JSON parse error, which
 * only shows a toast.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.HttpPostThread;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingView extends Activity {

	/**
	 * Credentials as read from preferences in splashHandler, encrypted there if still short, and
	 * copied into AppConfig by loginHandler after an OK login.
	 */
	String userId;
	String userPw;
	String autoLogin;
	/**
	 * Built in onCreate as maker_model_release_carrier, for example "maker_model_13_carrier", and
	 * sent with the auto-login request.
	 */
	String deviceInfo = "";
	Integer counter = 0;

	@TargetApi(23)
	private boolean checkPermissions() {
		int result;
		String[] permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE };
		for (String permission : permissions) {
			result = checkSelfPermission(permission);
			if (result != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, permissions, 100);
				return false;
			}
		}
		return true;
	}

	@TargetApi(33)
	private boolean checkMediaPermissions() {
		int result;
		String[] permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS };
		for (String permission : permissions) {
			result = checkSelfPermission(permission);
			if (result != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, permissions, 100);
				return false;
			}
		}
		return true;
	}

	/**
	 * Treats the device as rooted on the first hit among three checks: test-keys in the build
	 * tags, a Superuser.apk, or an su or busybox binary in a known directory. If those find
	 * nothing, it tries to start "su". Any exception in the outer checks counts as not rooted.
	 */
	public static boolean isDeviceRooted() {
		try {
			String buildTags = android.os.Build.TAGS;
			if (buildTags != null && buildTags.contains("test-keys")) {
				return true;
			}
			if (new File("/system/app/Superuser.apk").exists()) {
				return true;
			}
			String[] paths = { "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
					"/system/bin/failsafe/", "/system/bin/.ext/", "/system/usr/we-need-root/",
					"/data/local/xbin/", "/data/local/bin/", "/data/local/" };
			for (String path : paths) {
				if (new File(path + "su").exists() || new File(path + "busybox").exists()) {
					return true;
				}
			}
			Process process = null;
			try {
				// If the su process can be started at all, that counts as root. It is destroyed in
				// the finally block so no child process is left running.
				process = Runtime.getRuntime().exec("su");
				return true;
			} catch (Exception e) {
				return false;
			} finally {
				if (process != null) {
					try {
						process.destroy();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appinfo_layout);

		// On a rooted device the activity shows a toast and finishes, and nothing below runs, so
		// no permission request or login happens.
		if (isDeviceRooted()) {
			Toast.makeText(getApplicationContext(), "루팅된 폰입니다. 어플리케이션을 종료합니다", Toast.LENGTH_LONG).show();
			finish();
		} else {
			try {
				// Asks HttpPostThread to store a key when the secure value under "keyss" reads as
				// empty. Exceptions are only printed, and startup carries on.
				if (HttpPostThread.getSecureValue("keyss") == "") {
					HttpPostThread.storeKey();
				}
			} catch (GeneralSecurityException | IOException e) {
				e.printStackTrace();
			}

			String deviceVersion = Build.VERSION.RELEASE;
			deviceInfo = Build.MANUFACTURER + "_" + Build.MODEL + "_" + deviceVersion + "_" + ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();

			// 랜덤이미지 출력
			ImageView titleImage;
			// nextInt(7) yields 0 to 6. Both 0 and 1 show defimg1_big, so that image appears with
			// probability 2/7 and each of the others with 1/7.
			int rand = new Random().nextInt(7);
			titleImage = findViewById(R.id.imageTitle);
			switch (rand) {
			case 1:
				titleImage.setImageDrawable(getResources().getDrawable(R.drawable.defimg1_big));
				break;
			case 2:
				titleImage.setImageDrawable(getResources().getDrawable(R.drawable.defimg2_big));
				break;
			case 3:
				titleImage.setImageDrawable(getResources().getDrawable(R.drawable.defimg3_big));
				break;
			case 4:
				titleImage.setImageDrawable(getResources().getDrawable(R.drawable.defimg4_big));
				break;
			case 5:
				titleImage.setImageDrawable(getResources().getDrawable(R.drawable.defimg5_big));
				break;
			case 6:
				titleImage.setImageDrawable(getResources().getDrawable(R.drawable.defimg6_big));
				break;
			default:
				titleImage.setImageDrawable(getResources().getDrawable(R.drawable.defimg1_big));
				break;
			}

			// The splash message is sent here only when all permissions are already held.
			// Otherwise the system dialog is shown, and the message is sent later from the
			// permission callback.
			if (Build.VERSION.SDK_INT >= 33) {
				if (checkMediaPermissions()) {
					splashHandler.sendEmptyMessageDelayed(0, 2000);
				}
			} else {
				if (checkPermissions()) {
					splashHandler.sendEmptyMessageDelayed(0, 2000);
				}
			}

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 100:
			// Only the first two results are read: the camera and the storage or media-images
			// grant. If either is denied, no message is sent and the activity stays on the splash
			// layout.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					splashHandler.sendEmptyMessageDelayed(0, 2000);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Runs on the main thread two seconds after permissions are confirmed. The "autologin"
	 * preference defaults to "Y", so a missing setting still attempts auto-login when an id and
	 * password are stored.
	 */
	Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			SharedPreferences setting = getSharedPreferences("config", Context.MODE_PRIVATE);
			autoLogin = setting.getString("autologin", "Y");
			userId = setting.getString("my_userid", "");
			userPw = setting.getString("my_userpw", "");

			// plain stored credentials are short; encrypt and store them again
			if (userId != "" && userPw != "") {
				// Values of 17 characters or more are left as they are. commit() writes
				// synchronously, so the encrypted values are stored before the login request goes
				// out.
				if (userId.length() < 17 && userPw.length() < 17) {
					userId = HttpPostThread.encrypt(userId);
					userPw = HttpPostThread.encrypt(userPw);
					SharedPreferences.Editor editor = getSharedPreferences("config", Context.MODE_PRIVATE).edit();
					editor.putString("autologin", "Y");
					editor.putString("my_userid", userId);
					editor.putString("my_userpw", userPw);
					editor.commit();
				}
			}

			if (autoLogin.equals("Y") && userId != "" && userPw != "") {
				// The version name stays empty if the package lookup throws, and the request is
				// still sent.
				String appVersionName = "";
				try {
					PackageInfo appVersionInfo = getPackageManager().getPackageInfo(getPackageName(),
							PackageManager.GET_META_DATA);
					appVersionName = appVersionInfo.versionName;
				} catch (Exception e) {
				}

				String registrationId = setting.getString("REGID", "");
				HttpPostThread task = new HttpPostThread(loginHandler);
				// Sends the rest_user endpoint, the encrypted credentials, the saved push id under
				// "REGID" (empty if none), the device string and the app version. The reply comes
				// back through loginHandler.
				task.setParams(getString(R.string.rest_user), userId, userPw, registrationId, deviceInfo, appVersionName);
				task.start();
			} else {
				startActivity(new Intent(getApplicationContext(), LoginView.class));
				finish();
			}
		}
	};

	Handler noopHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1000:
				// The error text from the thread is shown as given.
				String result = msg.getData().getString("Result");
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();

				// the stored login could not be checked: the member logs in by hand
				startActivity(new Intent(getApplicationContext(), LoginView.class));
				finish();
				break;

			case 1000:
				String jsonString = msg.getData().getString("Result");
				try {
					// The reply is a JSON array: element 0 holds RESULT and MSG, and on "OK"
					// element 1 holds the profile fields.
					JSONArray resultArray = new JSONArray(jsonString);
					JSONObject objResult = resultArray.getJSONObject(0);

					String resultcode = objResult.getString("RESULT");
					String resultmsg = objResult.getString("MSG");

					if (resultcode.equals("OK") == true) {
						JSONObject objOption = resultArray.getJSONObject(1);

						// Every field below is required. A missing key throws JSONException
						// partway through, which leaves the AppConfig fields already assigned in
						// place and the activity open with only a toast.
						AppConfig.userId = userId;
						AppConfig.userPw = userPw;

						AppConfig.userName = objOption.getString("USERNAME");
						AppConfig.userSex = objOption.getString("USERSEX");
						AppConfig.marryCount = objOption.getString("MARRYCNT");
						AppConfig.userLevel = objOption.getString("USERLEVEL");
						AppConfig.serviceGubun = objOption.getString("SERVICEGUBUN");
						AppConfig.managerC = objOption.getString("MANAGERC");
						AppConfig.managerM = objOption.getString("MANAGERM");
						AppConfig.userPic = objOption.getString("USERPIC");
						AppConfig.insYear = objOption.getString("INSYEAR");
						AppConfig.insMonth = objOption.getString("INSMONTH");
						AppConfig.defaultImg = objOption.getString("DEFAULTIMG");
						AppConfig.defaultImg2 = objOption.getString("DEFAULTIMG2");
						AppConfig.defaultImg3 = objOption.getString("DEFAULTIMG3");
						AppConfig.defaultImgCount = objOption.getString("DEFAULTIMGCNT");
						AppConfig.remainMeetCount = objOption.getString("REMAINMEETCNT");
						AppConfig.version = objOption.getString("VERSION");
						AppConfig.recommCount = objOption.getString("RECOMMCNT");
						AppConfig.meetCount = objOption.getString("MEETCNT");
						AppConfig.damCount = objOption.getString("DAMCNT");
						AppConfig.notConfirmCount14 = objOption.getString("NOTCONFIRMCNT14");
						AppConfig.notConfirmCount48 = objOption.getString("NOTCONFIRMCNT48");
						AppConfig.dDay = objOption.getString("DDAY");
						AppConfig.nextMeetDay = objOption.getString("NEXTMEETDAY");
						AppConfig.nextMeetTime = objOption.getString("NEXTMEETTIME");
						AppConfig.noticeCount = objOption.getString("NOTICECNT");
						AppConfig.eventUrl = objOption.getString("EVENTURL");
						AppConfig.eventDam = objOption.getString("EVENTDAM");
						AppConfig.eventTel = objOption.getString("EVENTTEL");
						AppConfig.eventMail = objOption.getString("EVENTMAIL");
						AppConfig.pushRegistrationId = objOption.getString("PUSHREGISTRATIONID");
						AppConfig.pushProfile = objOption.getString("PUSHPROFILE");
						AppConfig.pushMeeting = objOption.getString("PUSHMEETING");
						AppConfig.pushCounsel = objOption.getString("PUSHCOUNSEL");
						AppConfig.pushParty = objOption.getString("PUSHPARTY");
						AppConfig.pushEvent = objOption.getString("PUSHEVENT");

						AppConfig.gYn = objOption.getString("G_YN");
						AppConfig.members = objOption.getString("MEMBERS");
						AppConfig.membersCount = objOption.getString("MEMBERS_CNT");
						AppConfig.mainPop = objOption.getString("MAIN_POP");
						AppConfig.mainUrl = objOption.getString("MAIN_URL");

						Intent main = new Intent(getApplicationContext(), MainView.class);
						startActivity(main);
						finish();
					} else {
						// A rejected login shows the server's MSG and falls back to manual login.
						Toast.makeText(getApplicationContext(), resultmsg, Toast.LENGTH_LONG).show();

						Intent login = new Intent(getApplicationContext(), LoginView.class);
						startActivity(login);
						finish();
					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};
}
