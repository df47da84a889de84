/*
 * Shows a remarriage agreement text and lets the member agree to it. onCreate shows a spinner and
 * starts an HttpPostThread to url_jungveiw with the stored credentials. resultHandler parses the
 * reply, shows the contents, and shows either the agreement date or the checkbox and button
 * layout. Submit checks the rejoin flag and the checkbox, then posts to url_jungveiw_check. On
 * success reloadHandler restarts this activity so the reload shows the new status. Both handlers
 * treat what 1000 as success and -1000 as failure, with the payload under the Bundle key "Result".
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.NavActivity;
import app.media.HttpPostThread;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JungAgreeReView extends NavActivity implements View.OnTouchListener {
	
	/**
	 * Replaced on each submit; whichever handler replies dismisses the current one.
	 */
	Dialog progressDialog = null;
	
	CheckBox agreeCheckBox;
	TextView agreeDateView;
	TextView contentsView;
	
	Button submitButton;
	ScrollView scrollView;
	
	/**
	 * "REJOIN" value from the load reply. "N" blocks submission.
	 */
	String rejoinFlag;
	/**
	 * "YAKAGREE" value from the load reply. It chooses the layout, and only "N" requires the
	 * checkbox.
	 */
	String agreeStatus;
	
	@SuppressLint("HandlerLeak")
	Handler resultHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) 
		{
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// Any other what value only dismisses the spinner.
			switch (msg.what) {
			
				case 1000 : // 전송성공
					try {
						
						Bundle bundle = msg.getData();
						
						String recv = bundle.getString("Result");
						
						// The reply must be a JSON array whose element 0 holds RESULT and MSG. A
						// non-array reply or a missing key throws JSONException, which is shown as
						// a toast.
						JSONArray jsonarray_main = new JSONArray(recv);
						
						JSONObject statusObject = jsonarray_main.getJSONObject(0);
						
						String result = statusObject.getString("RESULT");
						
						String msg_txt = statusObject.getString("MSG");
						
						if (result.equals("OK")) { 
							
							// Element 1 carries the page data and is read only when RESULT is
							// "OK".
							JSONObject jsonObject = jsonarray_main.getJSONObject(1);
							
							rejoinFlag = jsonObject.getString("REJOIN");
							agreeStatus = jsonObject.getString("YAKAGREE");
							contentsView.setText(jsonObject.getString("CONTENTS5"));
							
							// An agreed status hides the checkbox and button layout and shows the
							// date. Otherwise both stay shown so the member can agree.
							if (agreeStatus.equals("Y")) { // 약관동의 Y
								
								agreeCheckBox.setVisibility(View.GONE);
								agreeDateView.setText(jsonObject.getString("YAKAGREEDATE"));
								agreeDateView.setVisibility(View.VISIBLE);
								
								LinearLayout buttonLayout = findViewById(R.id.button_layout);
								buttonLayout.setVisibility(View.GONE);
								
							} else { // 약관동의 N
								
								agreeCheckBox.setVisibility(View.VISIBLE);
								
								LinearLayout buttonLayout = findViewById(R.id.button_layout);
								buttonLayout.setVisibility(View.VISIBLE);
							}
						} else {
							
							// A non-OK result shows the server's MSG in a dialog with a single
							// confirm button.
							AlertDialog.Builder builder = new AlertDialog.Builder(JungAgreeReView.this);
							builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									dialog.dismiss();
									
								}
							});
							
							builder.setMessage(msg_txt);
							builder.show();
						}
					} catch (JSONException e) {
						
						Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT);
						toast.show();
					}
					break;
					
				case -1000 : // 전송실패
					// On failure the "Result" text is shown directly as a toast.
					Bundle bundle = msg.getData();
					
					String recv = bundle.getString("Result");
					
					Toast toast = Toast.makeText(getApplicationContext(), recv, Toast.LENGTH_SHORT);
					toast.show();
					break;
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		
		// Back always opens MainView with the up/down animation and finishes this screen.
		Intent m_intent = new Intent(JungAgreeReView.this,MainView.class);
		startActivity(m_intent);
		overridePendingTransition(R.anim.main_up, R.anim.main_down);
		finish();
	}
	
	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Only submitBtn is handled; this listener is attached to no other view.
			switch(v.getId()) {
			
				case R.id.submitBtn:
					
					// rejoinFlag is assigned only in resultHandler after a successful load; until
					// then there is nothing to agree to.
					if (rejoinFlag == null) {
						return;
					}
					// A member with REJOIN "N" gets a toast and nothing is sent.
					if (rejoinFlag.equals("N")) {
						
						Toast toast = Toast.makeText(getApplicationContext(), "추가약정 재가입 대상이 아닙니다.", Toast.LENGTH_SHORT);
						toast.show();
						
						return;
					}
					
					// 체크박스 체크안되고 약관동의 N 일 경우
					if (!agreeCheckBox.isChecked() && "N".equals(agreeStatus)) {
						
						// The checkbox is required only when agreeStatus is "N". Any other value
						// lets the request through unchecked.
						Toast toast = Toast.makeText(getApplicationContext(), "결혼정보서비스 재계약청약서에 동의하여 주세요.", Toast.LENGTH_SHORT);
						toast.show();
						
						agreeCheckBox.requestFocus();
						
						return;
					}
					
					// A fresh spinner, dismissed by reloadHandler when the reply arrives.
					progressDialog = new Dialog(JungAgreeReView.this, R.style.Theme_TransparentTest);
					progressDialog.setCancelable(true);

					progressDialog.addContentView(new ProgressBar(JungAgreeReView.this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					progressDialog.show();
					
					HttpPostThread post = new HttpPostThread(reloadHandler);
					
					// Same endpoint family and credentials as the load. "Y" is in the fourth
					// position, where the load passes null.
					post.setParams(JungAgreeReView.this.getString(R.string.url_jungveiw_check),
									AppConfig.userId, AppConfig.userPw, "Y", null, null);
					
					post.start();
					break;
			}
		
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler reloadHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) 
		{
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			switch (msg.what) {
			
			case 1000 : // 전송성공
				try {
					
					Bundle bundle = msg.getData();
					
					String recv = bundle.getString("Result");
					
					JSONArray jsonarray_main = new JSONArray(recv);
					
					JSONObject statusObject = jsonarray_main.getJSONObject(0);
					
					String result = statusObject.getString("RESULT");
					
					String msg_txt = statusObject.getString("MSG");
					
					// On OK the activity starts a new copy of itself and finishes, so the new
					// onCreate reloads and shows the updated agreement state.
					if (result.equals("OK")) { 
						
						Intent m_intent = new Intent(getApplicationContext(),JungAgreeReView.class);
						
						startActivity(m_intent);
						
						finish();
						
					} else {
						
						// A failed submit shows MSG as a toast and leaves the page as it is.
						Toast.makeText(getApplicationContext(), msg_txt, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					
					Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT);
					toast.show();
				}
				break;
				
			case -1000 : // 전송실패
				Bundle bundle = msg.getData();
				
				String recv = bundle.getString("Result");
				
				Toast toast = Toast.makeText(getApplicationContext(), recv, Toast.LENGTH_SHORT);
				toast.show();
				break;
			}
		}
	};
	
	@SuppressLint("ClickableViewAccessibility") @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// FLAG_SECURE blocks screenshots and hides the window contents in the recent-apps view.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.jung_agree_re_view);

		super.setupPage("JUNG");
				
		agreeCheckBox = findViewById(R.id.chb_agree);
		agreeDateView = findViewById(R.id.agreeDateView);
		contentsView = findViewById(R.id.agree_contents);
		
		/********** 버튼 이벤트 **********/
		submitButton = findViewById(R.id.submitBtn);
		submitButton.setOnClickListener(submitClickListener);
		
		scrollView = findViewById(R.id.scrollView);
		scrollView.setOnTouchListener(this);
		
		// Cancelable, so the user can close the spinner before resultHandler dismisses it.
		progressDialog = new Dialog(JungAgreeReView.this, R.style.Theme_TransparentTest);
		progressDialog.setCancelable(true);
		progressDialog.addContentView(new ProgressBar(JungAgreeReView.this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		progressDialog.show();
		
		HttpPostThread post = new HttpPostThread(resultHandler);
		
		post.setParams(JungAgreeReView.this.getString(R.string.url_jungveiw),
				AppConfig.userId, AppConfig.userPw, null, null, null);
		
		post.start();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		// Asks the parents not to intercept this gesture, so the ScrollView keeps its scroll.
		if (view.getId() == R.id.scrollView) {
			
			scrollView.requestDisallowInterceptTouchEvent(true);
		}
		
		// Returning false lets the ScrollView still handle the event itself.
		return false;
	}
}
