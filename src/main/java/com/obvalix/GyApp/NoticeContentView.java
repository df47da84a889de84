/*
 * Shows one notice's title and HTML body, fetched by the index passed in the IDX extra. onCreate
 * shows a spinner, then starts an HttpPostThread with the notice-content address, the stored user
 * id and password, and that index. After that it wires the header buttons. resultHandler receives
 * the outcome, dismisses the spinner, and either fills the title and WebView or shows a toast.
 * Back and the back button close this screen; the counsel button replaces it with CounselView.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.HttpPostThread;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeContentView extends Activity
{
	ImageView backButton;
	TextView categoryView;
	Dialog progressDialog = null;
	String noticeIdx;
	TextView titleView;
	WebView contentView;
	Button counselButton;
	/**
	 * This handler is created during field initialisation on the main thread. With no explicit
	 * Looper it runs handleMessage there, so it may touch views. Both handled what codes carry
	 * their text under the "Result" key.
	 */
	Handler resultHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The spinner is dismissed before the switch, so any message, whatever its code,
			// clears it.
			if(progressDialog != null) progressDialog.dismiss();
			switch (msg.what)
			{
			// connection error
			case -1000:
				String strErr = msg.getData().getString("Result");
				Toast.makeText(getApplicationContext(), strErr, Toast.LENGTH_SHORT).show();
				break;

			// connection success
			case 1000:
				try
				{
					String strRecv = msg.getData().getString("Result");
					// The expected reply has the status in element 0 and the notice in element 1.
					// For example, [{"RESULT":"OK","MSG":""},{"TITLE":"t","CONTENTS":"<p>x</p>"}]
					// shows t as the title and renders x.
					JSONArray jsonArray = new JSONArray(strRecv);
					
					JSONObject jsonObject = jsonArray.getJSONObject(0);
					String resultCode = jsonObject.getString("RESULT");
					String resultMessage = jsonObject.getString("MSG");

					// The comparison is case-sensitive. Any RESULT other than exactly "OK", such
					// as "ok", shows MSG as a toast instead.
					if(resultCode.equals("OK"))
					{
                        jsonObject = jsonArray.getJSONObject(1);
                        String title = jsonObject.getString("TITLE");
                        TextView titleText = findViewById(R.id.titleView);
                        titleText.setText(title);
                        String contents = jsonObject.getString("CONTENTS");
                        WebView contentWebView = findViewById(R.id.webview);
						// The charset in the MIME type lets non-ASCII text in CONTENTS render
						// correctly, and the body is handed over as it is, so % and # stay text.
						contentWebView.loadDataWithBaseURL(null, contents,"text/html; charset=utf-8","UTF-8", null);
					}
					else
					{
						Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_SHORT).show();
					}
				}
				catch(JSONException ex)
				{
					// A missing element or key, or text that is not a JSON array, ends up here,
					// and the parser's message is shown.
					Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	public void onBackPressed()
	{
		// Calling finish before overridePendingTransition lets the slide-down animation apply to
		// this close.
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.notice_content_view);
		Intent intent = getIntent();
		noticeIdx = intent.getStringExtra("IDX");
		
		titleView = findViewById(R.id.titleView);
		contentView = findViewById(R.id.webview);

		// Progressbar 설정
		progressDialog = new Dialog(NoticeContentView.this, R.style.FullHeightDialog);
		progressDialog.setCancelable(true);
		progressDialog.addContentView(new ProgressBar(NoticeContentView.this), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		progressDialog.show();

		// The address, the stored credentials and the notice index are set before start(). The
		// remaining two slots are null.
		HttpPostThread dataTask = new HttpPostThread(resultHandler);
		dataTask.setParams(getString(R.string.noticecontent_uri), AppConfig.userId, AppConfig.userPw, noticeIdx, null, null);
		dataTask.start();
		
		LinearLayout header = findViewById(R.id.subpageHeader);
		header.setBackgroundColor(Color.parseColor("#525253"));
		backButton = findViewById(R.id.backBtn);
		// clickListener is a field initialised before onCreate runs, so it is already set here
		// even though it is declared below.
		backButton.setOnClickListener(clickListener);
		categoryView = findViewById(R.id.categoryTitle);
		categoryView.setText("공지");
		counselButton = findViewById(R.id.counselBtn);
		counselButton.setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() 
	{
        @Override
        public void onClick(View v)
        {
			// The back button does the same as onBackPressed.
			if(v.getId() == R.id.backBtn)
			{
				finish();
				overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
			}
			if(v.getId() == R.id.counselBtn)
			{
				// The counsel button opens CounselView and finishes this screen, so back from
				// there does not return to this notice.
				Intent intent = new Intent(getApplicationContext(), CounselView.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
				finish();
			}

        }
	};

	Handler inquiryHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(progressDialog != null) progressDialog.dismiss();
			switch (msg.what)
			{
			// connection error
			case -1000:
				String strErr = msg.getData().getString("Result");
				Toast.makeText(getApplicationContext(), strErr, Toast.LENGTH_SHORT).show();
				break;

			// connection success
			case 1000:
				try
				{
					String strRecv = msg.getData().getString("Result");
					JSONArray jsonArray = new JSONArray(strRecv);

					JSONObject jsonObject = jsonArray.getJSONObject(0);
					String resultCode = jsonObject.getString("RESULT");
					String resultMessage = jsonObject.getString("MSG");

					if(resultCode.equals("OK"))
					{

						AlertDialog.Builder ab = new AlertDialog.Builder(NoticeContentView.this);
						ab.setMessage("담당 매니저가 연락 드리고 상세히 안내해 드리겠습니다.");
						ab.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						});
						ab.show();
					}
					else
					{
						Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_SHORT).show();
					}
				}
				catch(JSONException ex)
				{
					Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;

			}
		}
	};
}
