/*
 * Handles the first step of account recovery: the user enters a phone number, prefilled from the
 * SIM when it can be read. The number is sent encrypted to the rest_loginfind endpoint on an
 * HttpPostThread. requestHandler reads the reply, and on "OK" passes the plain number and the
 * returned CNO value to LoginFindStep2, then closes. The text watcher only recolours the button;
 * the real length checks happen on click.
 */
package com.obvalix.GyApp;

import app.media.HttpPostThread;
import app.media.InputFilters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFindStep1 extends Activity {

	EditText phoneInput;
	Button nextButton;

	@Override
	public void onBackPressed() {
		// Back goes to LoginView explicitly rather than only closing this screen.
		Intent login = new Intent(getApplicationContext(), LoginView.class);
		startActivity(login);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login_find_step1);

		nextButton = findViewById(R.id.entryBtn);
		nextButton.setOnClickListener(clickListener);

		phoneInput = findViewById(R.id.phoneInput);
		phoneInput.setFilters(new InputFilter[] { InputFilters.digitsFilter });
		phoneInput.addTextChangedListener(textWatcher);

		// prefill the device's own phone number when it can be read
		try {
			Context appContext = getApplicationContext();
			TelephonyManager mgr = (TelephonyManager) appContext.getSystemService(appContext.TELEPHONY_SERVICE);
			String strPhoneNumber = mgr.getLine1Number();
			int numberLength = strPhoneNumber.length();
			// Keeps the last 10 characters and prefixes "0". For example, "+821012345678" becomes
			// "1012345678" and then "01012345678". A null number or one shorter than 10 characters
			// throws, and the empty catch leaves the field blank.
			strPhoneNumber = "0" + strPhoneNumber.substring(numberLength - 10, numberLength);
			String FirstNumber = strPhoneNumber.substring(0, 3);

			String SecondNumber = "";
			String ThirdNumber = "";

			if (FirstNumber.length() == 10) {
				SecondNumber = strPhoneNumber.substring(3, 6);
				ThirdNumber = strPhoneNumber.substring(6);
			} else {
				SecondNumber = strPhoneNumber.substring(3, 7);
				ThirdNumber = strPhoneNumber.substring(7);
			}

			phoneInput.setText(strPhoneNumber);
			// Uses the same ready colour the text watcher applies at 10 or more digits, since a
			// prefilled number is already long enough.
			nextButton.setBackgroundColor(0xff8a3abf);
		} catch (Exception e) {
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final int id = view.getId();
			if (id == R.id.entryBtn) {
				// Empty input and inputs under 10 digits are rejected with a toast before any
				// request is made. Only digits can be typed because of the digits filter.
				if (phoneInput.getText().toString().trim().equals("")) {
					Toast.makeText(getApplicationContext(), "핸드폰 번호를 입력하여 주세요!", Toast.LENGTH_SHORT).show();
					phoneInput.requestFocus();
					return;
				} else if (phoneInput.getText().toString().length() < 10) {
					Toast.makeText(getApplicationContext(), "올바른 핸드폰번호를 입력하여 주세요!", Toast.LENGTH_SHORT).show();
					phoneInput.requestFocus();
					return;
				} else {
					HttpPostThread task = new HttpPostThread(requestHandler);
					// Only the phone number is sent, encrypted. The other four parameters are null
					// for this endpoint.
					task.setParams(getString(R.string.rest_loginfind), HttpPostThread.encrypt(phoneInput.getText().toString()), null, null, null, null);
					task.start();
				}
			}
		}
	};

	Handler requestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1000:
				String result = msg.getData().getString("Result");
				// On a transport error the user stays on this screen and can tap again.
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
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

						// CNO is passed on as received. Step 2 decrypts it and compares it with
						// the code the user types.
						String certNo = certInfo.getString("CNO");

						Intent nextStep = new Intent(getApplicationContext(), LoginFindStep2.class);
						// The plain, unencrypted number is forwarded. Step 2 shows it and encrypts
						// it again for its own requests.
						nextStep.putExtra("USERHP", phoneInput.getText().toString());
						nextStep.putExtra("CERTNO", certNo);
						startActivity(nextStep);
						finish();
					} else {
						Toast.makeText(getApplicationContext(), resultmsg, Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Colour feedback only: the button turns the ready colour at 10 or more digits and
			// grey below that. Clicks are accepted either way and validated in the click listener.
			if (phoneInput.isFocusable() == true) {
				if (phoneInput.length() >= 10) {
					nextButton.setBackgroundColor(0xff8a3abf);
				} else {
					nextButton.setBackgroundColor(0xffaaaaaa);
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
