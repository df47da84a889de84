/*
 * Login screen that also fetches an event banner and sends users to the ID and password finding
 * flow. onCreate builds a device description string, restores the auto-login checkbox from the
 * "config" preferences, and starts a background request. imageHandler uses that request's reply to
 * store the banner URLs in AppConfig and start ImageLoadTask. A login click encrypts the ID and
 * password, shows a progress dialog and posts them with the stored REGID value, the device string
 * and the app version. loginHandler dismisses the dialog, copies the returned profile into
 * AppConfig's static fields for later screens, saves credentials if auto-login is checked, and
 * opens MainView.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.HttpPostThread;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 로그인 화면
public class LoginView extends Activity {

	ViewGroup container;
	EditText idInput;
	EditText passwordInput;

	CheckBox autoLoginCheck;
	Button loginButton;

	ImageView findIdImage;
	ImageView findPasswordImage;
	ImageView eventImage;

	/**
	 * Hold the encrypted ID and password between the click and the reply, because loginHandler
	 * copies them into AppConfig and preferences.
	 */
	String loginId;
	String loginPassword;
	String deviceInfo = "";

	/**
	 * Set when a login request starts so that loginHandler can dismiss it; null until the first
	 * login click.
	 */
	Dialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loginview);

		container = findViewById(R.id.loginviewContainer);
		idInput = findViewById(R.id.userid);
		passwordInput = findViewById(R.id.userpw);

		autoLoginCheck = findViewById(R.id.checkbox_autologin);
		autoLoginCheck.setOnClickListener(clickListener);

		loginButton = findViewById(R.id.login);
		loginButton.setOnClickListener(clickListener);

		findIdImage = findViewById(R.id.findid);
		findIdImage.setOnClickListener(clickListener);
		findPasswordImage = findViewById(R.id.findpw);
		findPasswordImage.setOnClickListener(clickListener);

		String phoneModel = Build.MODEL;
		String phoneOS = Build.VERSION.RELEASE;
		String phoneBrand = Build.MANUFACTURER;
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The operator name is joined last, so an empty operator name leaves the string ending in
		// an underscore, as in "Brand_Model_12_".
		String operName = telManager.getNetworkOperatorName();   
		deviceInfo = phoneBrand + "_" + phoneModel + "_" + phoneOS + "_" + operName;  // _ 로 구분

		SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
		// Missing keys default to an empty string, so only a stored "Y" checks the box.
		String setting = config.getString("autologin", "");
		String autoId = config.getString("my_userid", "");
		String autoPw = config.getString("my_userpw", "");
		autoId = HttpPostThread.decrypt(autoId);
		autoPw = HttpPostThread.decrypt(autoPw);
		if (setting.equals("Y")) {
			autoLoginCheck.setChecked(true);
		}

		eventImage = findViewById(R.id.eventImage);
		eventImage.setOnClickListener(clickListener);

		// The banner request starts on every onCreate and its reply goes to imageHandler, which
		// ignores the -1000 failure code, so a failed request leaves the layout as it is.
		HttpPostThread pth = new HttpPostThread(imageHandler);
		pth.setParams(getString(R.string.url_main2), null, null, null, null, null);
		pth.start();



	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	// 이벤트 리스너, Click 인식 리스너
	private OnClickListener clickListener = new OnClickListener(){
		@Override
		public void onClick (View v) {
			// 로그인 버튼
			if (v.getId() == R.id.login) {
					if (idInput.getText().toString().trim().equals("")) {
						Toast.makeText(getApplicationContext(), "아이디를 입력하여 주세요", Toast.LENGTH_SHORT).show();
						idInput.requestFocus();
						return;
					}
					if (passwordInput.getText().toString().trim().equals("")) {
						Toast.makeText(getApplicationContext(), "비밀번호를 입력하여 주세요", Toast.LENGTH_SHORT).show();
						passwordInput.requestFocus();
						return;
					}
					// The trimmed values are encrypted before any network use, and these encrypted
					// forms are what later go into AppConfig and preferences.
					loginId = idInput.getText().toString().trim();
					loginPassword = passwordInput.getText().toString().trim();
					loginId = HttpPostThread.encrypt(loginId);
					loginPassword = HttpPostThread.encrypt(loginPassword);

					Dialog dialog = new Dialog(LoginView.this, R.style.progDialog);
					ProgressBar progBar = new ProgressBar(LoginView.this);
					dialog.addContentView(progBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					// Cancelable so back can close the spinner; the request keeps running and
					// loginHandler still handles its reply.
					dialog.setCancelable(true);
					dialog.show();
					progressDialog = dialog;

					// If the version lookup throws, the exception is swallowed and an empty string
					// is sent, so login still proceeds.
					String version = "";
					try {
						String packageName = getPackageName();
						version = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
					} catch (Exception e) {
					}

					SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
					// Sends "" when no REGID has been stored.
					String gcmRegId = config.getString("REGID", "");
					HttpPostThread th = new HttpPostThread(loginHandler);
					th.setParams(getString(R.string.url_login), loginId, loginPassword, gcmRegId, deviceInfo, version);
					th.start();
			}
			// 로그인 상태 유지 버튼
			if (v.getId() == R.id.checkbox_autologin) {
				// Unchecking removes the saved flag and credentials at once; checking saves
				// nothing here, because credentials are written only after a successful login.
				SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
				// 체크 해제시 로그인 상태 유지 해제
				if (!autoLoginCheck.isChecked()) {
					Editor editor = config.edit();
					editor.remove("autologin");
					editor.remove("my_userid");
					editor.remove("my_userpw");
					editor.commit();
				}
			}
			// 아이디 찾기
			if (v.getId() == R.id.findid) {
				// The ID link and the password link both open the same first step of the find flow
				// and close the login screen.
				Intent it = new Intent(getApplicationContext(), LoginFindStep1.class);
				startActivity(it);
				finish();
			}
			// 비밀번호 찾기
			if (v.getId() == R.id.findpw) {
				Intent it = new Intent(getApplicationContext(), LoginFindStep1.class);
				startActivity(it);
				finish();
			}
			// 이벤트 이미지
			if (v.getId() == R.id.eventImage) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Adds gb=1 with "&" if the link already has a query string and with "?"
				// otherwise; for example "x?a=1" becomes "x?a=1&gb=1" and "x" becomes "x?gb=1".
				if (AppConfig.bannerLinkUrl.indexOf("?") >= 0) {
					intent.setData(Uri.parse(AppConfig.bannerLinkUrl + "&gb=1"));
				} else {
					intent.setData(Uri.parse(AppConfig.bannerLinkUrl + "?gb=1"));
				}
				startActivity(intent);
			}
    	}
	};

	
	// 메인 화면을 보여줌, 프로그레스 다이얼로그도 삭제하고.
	@SuppressLint("HandlerLeak")
	Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {

			// Dismissed before the result is checked so the spinner closes on success, error and
			// failure alike.
			if (progressDialog != null) {

				progressDialog.dismiss();

			}
			switch(msg.what) {
			case 1000:
				String strResult = msg.getData().getString("Result");
				try {
					JSONArray arJSON = new JSONArray(strResult);
					JSONObject objResult = arJSON.getJSONObject(0);
					String result = objResult.getString("RESULT");
					String resultMessage = objResult.getString("MSG");
					if (result.equals("OK")) {
						// Each key below is read with getString, so one missing key throws
						// JSONException: fields assigned before it stay set, the rest are skipped,
						// and the exception message is toasted.
						JSONObject objOption = arJSON.getJSONObject(1);
						// AppConfig에 저장
						AppConfig.userId = loginId;
						AppConfig.userPw = loginPassword;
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
						
						// This code saves credentials only after the server has accepted them, and
						// it saves them in their encrypted form.
						if (autoLoginCheck.isChecked()) { // 로그인 상태 유지가 된 경우, Id, password 저장

							SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
							SharedPreferences.Editor editor = config.edit();
							editor.putString("autologin", "Y");
							editor.putString("my_userid", AppConfig.userId);
							editor.putString("my_userpw", AppConfig.userPw); // 암호화된 상태로 들어감.
							editor.commit();
						}
						// 메인화면 이동
						Intent it = new Intent(getApplicationContext(), MainView.class);
						startActivity(it);
						// Finishing removes the login screen so that back from MainView does not
						// return to it.
						finish();					
						
					} else {
						Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			case -1000:
				String strFail = msg.getData().getString("Result");
				Toast.makeText(getApplicationContext(), strFail, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler emptyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	// 네트워크 통신, Url로 부터 이미지(배너)를 받음.
	@SuppressLint("HandlerLeak")
	Handler imageHandler = new Handler() {
		// Only what 1000 is handled; a failed banner request changes nothing on screen.
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1000:

				String strResult = msg.getData().getString("Result");
				try {
					JSONArray arJSON = new JSONArray(strResult);
					JSONObject objResult = arJSON.getJSONObject(0);
					String result = objResult.getString("RESULT");
					String resultMessage = objResult.getString("MSG"); 
					if (result.equals("OK")) {
						JSONObject imageInfo = arJSON.getJSONObject(1);
						AppConfig.bannerFileUrl = imageInfo.getString("FILE"); // 배너 이미지 url
						AppConfig.bannerLinkUrl = imageInfo.getString("URL"); // 배너단 링크

						try {
							// An exception from starting the task is swallowed so a banner problem
							// does not interrupt this handler.
							new ImageLoadTask(eventImage).execute(AppConfig.bannerFileUrl);
						} catch (Exception e) {
						}
					} else {
						// A non-OK reply hides the loginviewContainer group; a JSONException is
						// ignored and leaves it visible.
						container.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
				}
				break;
			default:
				break;
			}
		}
	};


	// 비동기로 실제 배너 이미지를 표시함
	private class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
		/**
		 * Stays null if the download throws IOException, and that null is what gets returned and
		 * set on the view.
		 */
		ImageView imageView;
		Bitmap bitmap;

		public ImageLoadTask(ImageView view) {
			imageView = view;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			try {
				// Only the first URL passed to execute is used.
				String urlStr = urls[0];
				URL imgUrl = new URL(urlStr);
				HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
				conn.setDoInput(true);
				conn.connect();

				InputStream is = conn.getInputStream();
				// decodeStream returns null for data it cannot decode, and that null also reaches
				// onPostExecute.
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				conn.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		/**
		 * Runs on the main thread, so the view can be touched here; a null result clears the
		 * view's image.
		 */
		protected void onPostExecute(Bitmap result) {
			try {
				imageView.setImageBitmap(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
