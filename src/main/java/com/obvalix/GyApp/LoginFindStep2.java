/*
 * Handles the second step of account recovery: the user types the code sent to the phone number
 * passed in as USERHP. The code is checked against the decrypted CERTNO before anything is sent. A
 * match posts the encrypted number and code to rest_loginfind_2, and uidHandler forwards the
 * returned UID to LoginFindStep3. The underlined resend link reveals a hidden button that asks
 * rest_loginfind for a new code, and certHandler replaces certNo with it. A server refusal of the
 * final request sends the user back to LoginFindStep1 to start over.
 */
package com.obvalix.GyApp;

import app.media.HttpPostThread;
import app.media.InputFilters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFindStep2 extends Activity {

	/**
	 * Static reference to the most recently created instance, set in onCreate; nothing in this
	 * class clears it.
	 */
	public static LoginFindStep2 current = null;

	EditText authCodeInput;
	Button confirmButton;
	Button sendCertButton;

	TextView resendView;
	TextView messageView;

	String phoneNumber;
	/**
	 * Encrypted code from the intent, replaced by certHandler after a resend, so only the newest
	 * code passes the local check.
	 */
	String certNo;

	@Override
	public void onBackPressed() {
		Intent login = new Intent(getApplicationContext(), LoginView.class);
		startActivity(login);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login_find_step2);

		current = this;
		Intent intent = getIntent();
		phoneNumber = intent.getStringExtra("USERHP");
		certNo = intent.getStringExtra("CERTNO");

		messageView = findViewById(R.id.messageView);
		messageView.setText(phoneNumber + "로 인증번호를 전송했습니다.");

		authCodeInput = findViewById(R.id.authCodeInput);
		authCodeInput.setFilters(new InputFilter[] { InputFilters.digitsFilter });
		authCodeInput.addTextChangedListener(textWatcher);
		
		confirmButton = findViewById(R.id.entryBtn);
		confirmButton.setOnClickListener(clickListener);
		
		resendView = findViewById(R.id.resendView);
        resendView.setOnClickListener(clickListener);
        resendView.setPaintFlags(resendView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		sendCertButton = findViewById(R.id.sendCertBtn);
		sendCertButton.setOnClickListener(clickListener);
        // Hidden until the resend link is tapped, so the code is only re-requested after an
        // explicit second tap.
        sendCertButton.setVisibility(View.GONE);

    }

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final int id = view.getId();
			// The three id checks are independent ifs, so a single click runs only the branch for
			// its own view.
			if (id == R.id.entryBtn) {
				if (authCodeInput.getText().toString().trim().equals("")) {
					Toast.makeText(getApplicationContext(), "인증번호를 입력하여 주세요!", Toast.LENGTH_SHORT).show();
					authCodeInput.requestFocus();
					return;
				} else if (authCodeInput.getText().toString().trim().equals(HttpPostThread.decrypt(certNo)) == false) {
					Toast.makeText(getApplicationContext(), "올바른 인증번호를 입력하여 주세요!", Toast.LENGTH_SHORT).show();
					authCodeInput.requestFocus();
					return;
				} else {
					messageView.setText("인증번호가 입력되었습니다.");
					HttpPostThread task = new HttpPostThread(uidHandler);
					// Sends the number and the trimmed code, both encrypted. The reply is handled
					// by uidHandler.
					task.setParams(getString(R.string.rest_loginfind_2), HttpPostThread.encrypt(phoneNumber), HttpPostThread.encrypt(authCodeInput.getText().toString().trim()), null, null, null);
					task.start();
				}
			}
			if (id == R.id.resendView) {
				sendCertButton.setVisibility(View.VISIBLE);
			}
			if (id == R.id.sendCertBtn) {
				HttpPostThread task = new HttpPostThread(certHandler);
				// Repeats the step 1 request with the same encrypted number, so the server issues
				// a new CNO.
				task.setParams(getString(R.string.rest_loginfind), HttpPostThread.encrypt(phoneNumber), null, null, null, null);
				task.start();
			}
		}
	};

	Handler uidHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1000:
				String message = msg.getData().getString("Result");
				// A transport error leaves the user here with the typed code intact.
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				break;

			case 1000:
				try {
					String jsonString = msg.getData().getString("Result");
					JSONArray resultArray = new JSONArray(jsonString);
					JSONObject status = resultArray.getJSONObject(0);

					String resultcode = status.getString("RESULT");
					String resultmsg = status.getString("MSG");

					if (resultcode.equals("OK") == true) {
						JSONObject userInfo = resultArray.getJSONObject(1);

						// The UID from element 1 of the reply goes to step 3 together with the
						// plain phone number.
						String userId = userInfo.getString("UID");

						Intent nextStep = new Intent(getApplicationContext(), LoginFindStep3.class);
						nextStep.putExtra("USERHP", phoneNumber);
						nextStep.putExtra("USERID", userId);
						startActivity(nextStep);
						finish();
					} else {
						// After a refusal, recovery restarts at step 1 and this screen closes.
						Toast.makeText(getApplicationContext(), resultmsg, Toast.LENGTH_LONG).show();
						Intent back = new Intent(getApplicationContext(), LoginFindStep1.class);
						startActivity(back);
						finish();
					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};

	Handler certHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1000:
				String result = msg.getData().getString("Result");
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
				break;

			case 1000:
				try {
					String jsonString = msg.getData().getString("Result");
					JSONArray resultArray = new JSONArray(jsonString);
					JSONObject status = resultArray.getJSONObject(0);

					String resultcode = status.getString("RESULT");
					String resultmsg = status.getString("MSG");

					if (resultcode.equals("OK") == true) {
						JSONObject certInfo = resultArray.getJSONObject(1);

						// The new code replaces the old one silently; the message text is not
						// changed.
						certNo = certInfo.getString("CNO");
					} else {
						Toast.makeText(getApplicationContext(), resultmsg, Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (authCodeInput.isFocusable() == true) {
				// Turns the button the ready colour at 6 or more digits and grey below that. The
				// click listener still does the actual check.
				if (authCodeInput.length() >= 6) {
					confirmButton.setBackgroundColor(0xff8a3abf);
				} else {
					confirmButton.setBackgroundColor(0xffaaaaaa);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

}
