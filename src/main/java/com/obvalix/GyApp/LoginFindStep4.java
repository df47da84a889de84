/*
 * Lets the user set a new password once the earlier steps have confirmed the ID and name. userId
 * (still encrypted) and userName arrive as extras. The button runs three checks on the trimmed
 * input, then posts userId, the encrypted password, userName and the fixed value "V2" on an
 * HttpPostThread. resultHandler receives the reply on the main thread and, on OK, shows a dialog
 * whose close button goes to LoginView. Any other result leaves the user here with the server
 * message, and the password watcher only recolors the button.
 */
package com.obvalix.GyApp;

import app.media.HttpPostThread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
비밀번호 변경 화면
*/
public class LoginFindStep4 extends Activity {
	
	String userId;
	String userName;
	
	TextView titleView;
	EditText passwordInput;
	Button nextButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loginfindstep4);
			 
		Intent it = getIntent();
		userId = it.getStringExtra("USERID");
		userName = it.getStringExtra("USERNAME");
		
		titleView = findViewById(R.id.loginFindTitle4);
		passwordInput = findViewById(R.id.loginFindCertify);
		passwordInput.addTextChangedListener(passwordWatcher);
		nextButton = findViewById(R.id.loginFindCertifyBtn);
		nextButton.setOnClickListener(clickListener);
	}
	
	@Override
	public void onBackPressed(){
		// Back leaves the whole find flow for a fresh LoginView instead of returning to the name
		// step.
		Intent it = new Intent(getApplicationContext(), LoginView.class);
		startActivity(it);
		finish();			
	}
	
	private OnClickListener clickListener = new OnClickListener(){
        @Override
        public void onClick (View v) {
        	switch (v.getId()) {
        	case R.id.loginFindCertifyBtn: 
        		if (passwordInput.getText().toString().trim().equals("")) {
        			Toast.makeText(getApplicationContext(), "비밀번호를 입력하여 주세요!", Toast.LENGTH_SHORT).show();
        			passwordInput.requestFocus();
        			return;
        		}
        		// The checks run from most to least basic: blank, then under six characters, then
        		// the pattern; a 13-character password passes this length check and is then
        		// rejected by isValidPassword.
        		if (passwordInput.getText().toString().trim().length() < 6) {
        			Toast.makeText(getApplicationContext(), "비밀번호는 6자 이상이어야 합니다!", Toast.LENGTH_SHORT).show();
        			passwordInput.requestFocus();
        			return;
        		}
        		if (!isValidPassword(passwordInput.getText().toString().trim())) {
        			Toast.makeText(getApplicationContext(), "비밀번호는 알파벳과 숫자 조합, 6자 이상이어야 합니다.", Toast.LENGTH_SHORT).show();
        			passwordInput.requestFocus();
        			return;
        		}
        		HttpPostThread th = new HttpPostThread(resultHandler);
        		// Only the password is encrypted; userId is forwarded as it came from the previous
        		// step and userName is the UNAME returned there, "V2" fills the fourth slot and
        		// the last slot is null.
        		th.setParams(getString(R.string.url_loginfind_step3), userId, HttpPostThread.encrypt(passwordInput.getText().toString()), userName, "V2", null);
        		th.start();
        		break;
        	default:
        		break;
        	}
        }
    };
    
  
    /**
     * Same reply contract as the name step: what 1000 holds JSON text under "Result", -1000 holds
     * a failure text, and other codes are ignored.
     */
    Handler resultHandler = new Handler() {
		@Override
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
						// On OK the reply must still have a second element; otherwise
						// getJSONObject(1) throws and the exception message is toasted instead of
						// the dialog appearing.
						JSONObject objResult2 = arJSON.getJSONObject(1);

						// Built on the activity rather than the application context because an
						// AlertDialog needs an activity window; the screen moves on only when the
						// user taps close.
						AlertDialog.Builder alertBuilder=new AlertDialog.Builder(LoginFindStep4.this);
						alertBuilder.setTitle("비밀번호 변경 완료").setMessage("변경된 비밀 번호로 로그인 하세요.").setPositiveButton("닫기", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								Intent it = new Intent(LoginFindStep4.this, LoginView.class);
								startActivity(it);	
								finish();
							}
						});
						alertBuilder.show();  

						
					} else {
						// On failure MSG is shown as a long toast and the typed password stays in
						// the field so it can be edited.
						Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_LONG).show();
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
	
	   /**
	    * Matches the whole string: one lookahead needs an ASCII letter, a second needs one of the
	    * listed symbols or a digit, and .{6,12} bounds the length. For example "abc123" matches,
	    * "abcdef" fails for lack of a digit or symbol, and "abcdef1234567" fails at 13 characters.
	    */
	   public boolean isValidPassword(String pw) {

//		   6~12자 영문과 특수문자 또는 숫자 조합의 정규식
		      String pwPattern = "^(?=.*[a-zA-Z]+)(?=.*[!@#$%^*+=-]|.*[0-9]+).{6,12}$";
		      return Pattern.compile(pwPattern).matcher(pw).matches();
		   }
	
	TextWatcher passwordWatcher = new TextWatcher() {	
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Colors the button from the untrimmed length using the same six-character threshold
			// as onClick; the color is only a hint and the click checks still run.
			if (passwordInput.isFocusable()) {
				if (passwordInput.length() >= 6) {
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
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
	};
}
