/*
 * Shows the member ID that the previous step found for a phone number and asks for the member's
 * name to confirm it. onCreate reads the USERHP and USERID extras, decrypts the ID only to display
 * it, and wires the name field and buttons. A valid name is encrypted and posted, together with
 * the still-encrypted userId, on a background HttpPostThread. resultHandler receives the reply on
 * the main thread and, on OK, passes userId and the name returned by the server to LoginFindStep4.
 * Back and the login link both return to LoginView and finish this screen.
 */
package com.obvalix.GyApp;

import app.media.HttpPostThread;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
회원 이름 입력 화면
*/
public class LoginFindStep3 extends Activity {
	
	TextView idMessageView;
	EditText nameInput;
	Button nextButton;
	TextView resultView;
	TextView loginLink;
	
	String userHp;
	/**
	 * Kept in the encrypted form it arrived in; it is decrypted only for the label and is sent and
	 * forwarded unchanged.
	 */
	String userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loginfindstep3);
			 
		Intent it = getIntent();
		userHp = it.getStringExtra("USERHP");
		userId = it.getStringExtra("USERID");
		
		idMessageView = findViewById(R.id.loginFindMessageId);
		idMessageView.setText("이 번호로 가입된\n회원님의 아이디는" + HttpPostThread.decrypt(userId) + "입니다.");
		resultView = findViewById(R.id.loginFindResult);
		nameInput = findViewById(R.id.loginFindName);
		nameInput.addTextChangedListener(nameWatcher);
		nextButton = findViewById(R.id.loginFindCertifyBtn);
		nextButton.setOnClickListener(clickListener);
		loginLink = findViewById(R.id.loginLink);
		loginLink.setOnClickListener(clickListener);
		// ORs the underline flag into the existing paint flags so flags already set on the view
		// are kept.
		loginLink.setPaintFlags(loginLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}
	
	@Override
	public void onBackPressed(){
		// Opens a fresh LoginView rather than returning to the previous find step, then finishes
		// this screen.
		Intent it = new Intent(getApplicationContext(), LoginView.class);
		startActivity(it);
		finish();			
	}
	
	private OnClickListener clickListener = new OnClickListener(){
        @Override
        public void onClick (View v) {
        	switch (v.getId()) {
        	case R.id.loginFindCertifyBtn:
        		if (nameInput.getText().toString().trim().equals("")) {
        			Toast.makeText(getApplicationContext(), "이름을 입력하여 주세요!", Toast.LENGTH_SHORT).show();
        			nameInput.requestFocus();
        			return;
        		}
        		// The trimmed name must have at least two characters; for example " K " trims to
        		// "K" and is rejected with the same toast as an empty field.
        		if (nameInput.getText().toString().trim().length() < 2) {
        			Toast.makeText(getApplicationContext(), "이름을 입력하여 주세요!", Toast.LENGTH_SHORT).show();
        			nameInput.requestFocus();
        			return;
        		}
        		HttpPostThread th = new HttpPostThread(resultHandler);
        		// Only the name is encrypted here; userId is passed as received because it is
        		// already encrypted, and the three unused parameter slots are null.
        		th.setParams(getString(R.string.url_loginfind_step2), HttpPostThread.encrypt(nameInput.getText().toString()), userId, null, null, null);
        		// The request runs off the main thread and its outcome arrives later as a message
        		// to resultHandler, so onClick returns at once.
        		th.start();
        		break;
           	case R.id.loginLink: 
           		Intent it = new Intent(getApplicationContext(), LoginView.class);
    			startActivity(it);
    			finish(); 
        		break;
        	default:
        		break;
        	}
        }
    };
    
	/**
	 * Runs on the main thread: what 1000 carries the server's JSON text under "Result", -1000
	 * carries a failure text that is toasted as is, and other codes are ignored.
	 */
	Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1000:
				String strResult = msg.getData().getString("Result");
				try {
					// The reply is an array whose first object holds RESULT and MSG and, on OK,
					// whose second object holds UNAME; a missing key or malformed text throws
					// JSONException and its message is toasted.
					JSONArray arJSON = new JSONArray(strResult);
					JSONObject objResult = arJSON.getJSONObject(0);
					String result = objResult.getString("RESULT");
					String resultMessage = objResult.getString("MSG");
					if (result.equals("OK")) {
						JSONObject userInfo = arJSON.getJSONObject(1);
						String userName = userInfo.getString("UNAME");
						Intent it = new Intent(getApplicationContext(), LoginFindStep4.class);
						it.putExtra("USERID", userId);
						it.putExtra("USERNAME", userName);
						startActivity(it);
						finish();
					} else {
						// On failure the user stays here and the server's MSG is shown in red in
						// resultView so the name can be corrected.
						resultView.setText(resultMessage);
						resultView.setTextColor(Color.RED);
					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
				break;
			case -1000:
				String strFail = msg.getData().getString("Result");
				Toast.makeText(getApplicationContext(), strFail, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	TextWatcher nameWatcher = new TextWatcher() {	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Colors the button from the raw, untrimmed length, with two or more characters giving
			// the first color; this only signals, because onClick runs its own checks regardless.
			if (nameInput.isFocusable()) {
				if (nameInput.length() >= 2) {
					nextButton.setBackgroundColor(0xFF8A3ABF);
				} else {
					nextButton.setBackgroundColor(0xFFAAAAAA);
				}
			}
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	};

}
