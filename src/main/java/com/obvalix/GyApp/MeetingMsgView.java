/*
 * Shows one chat conversation, chosen by the IDX extra, and keeps it current by polling a server
 * every five seconds and by sending typed messages. The poll in fetchMessages and the send in
 * onClick both post through HttpPostThread. Their replies arrive on refreshHandler and
 * sendHandler, which parse a JSON array, append rows not already held to the shared messages list,
 * update read marks and scroll to the end. The sending flag is shared by both paths so that no
 * poll starts while a send is in flight. MessageAdapter draws each row as a right or left bubble
 * by comparing its sender with currentUserId.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.HttpPostThread;
import app.media.MemberInfo;
import app.media.NavActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity listens for its own clicks and touches. refreshTimer must be cancelled on every
 * exit path, because its task keeps calling fetchMessages.
 */
public class MeetingMsgView extends NavActivity implements View.OnTouchListener, View.OnClickListener {

	ImageView chatBackButton;
	private ListView messageList;
	EditText inputField;
	Button sendButton;
	Dialog progressDialog = null;
	
	private String chatIdx;
	private String partnerName;
	private String currentUserId;
	
	/**
	 * Static, so it is shared by all instances and read by the static decryptMessage. onCreate
	 * sets it from the encrypted preference "keyss".
	 */
	private static String encryptionKey;
	
	/**
	 * Each MemberInfo holds one chat row, with fields reused as follows: email is IDX, nickname is
	 * MATCHING_IDX, birthYear is the sender USERID, region is the message text, job is VIEWDATE,
	 * hobby is INSDATE and height is INSTIME. Rows stay in arrival order, and the last one
	 * supplies the timestamp sent with every request.
	 */
	private ArrayList<MemberInfo> messages = null;
	private MessageAdapter messageAdapter = null;
	/**
	 * Stays true until the first poll reply arrives. While it is true, fetchMessages shows a
	 * progress dialog and the reply handler dismisses it.
	 */
	boolean initialLoad = true;
	
	private Timer refreshTimer = new Timer();
	
	/**
	 * Opens the "keysssss" preferences file, encrypted under the AndroidX master key, and returns
	 * the stored value for key, or an empty string when the key is absent. The master key and
	 * preference objects are rebuilt on every call.
	 */
	public static String loadEncryptedPref(String key) throws IOException, GeneralSecurityException {
        // 암호화된 SharedPreferences를 생성합니다.
        MasterKey masterKey = new MasterKey.Builder(MyApplication.getAppContext(), "_androidx_security_master_key_")
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                MyApplication.getAppContext(),
                "keysssss",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );

        // 암호화된 값을 읽습니다.
        String value = sharedPreferences.getString(key, "");
        return value;
    }
    
	
	/**
	 * Receives poll replies on the main thread. A what of 1000 carries the server JSON in the
	 * "Result" bundle entry. A what of -1000 carries a result string that is read but not shown.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Only the first reply dismisses the dialog. initialLoad is cleared by any reply,
			// including a failed one, so later polls run without a dialog.
			if(initialLoad) {
				if(progressDialog!=null) {
					progressDialog.dismiss();
				}
			}
			initialLoad = false;
			Bundle bundle = null;
			String resultData = null;
			switch(message.what) {
				case -1000 :
					bundle = message.getData();
					resultData = bundle.getString("Result");
				break;
				case 1000 :
					try {
						bundle = message.getData();
						resultData = bundle.getString("Result");
						JSONArray jArray = new JSONArray(resultData);
						String result = null, errorMessage = "";
						
						// Element 0 is a header holding RESULT and MSG, and message rows start at
						// index 1, so an array holding only the header adds nothing.
						JSONObject header = jArray.getJSONObject(0);
						result = header.getString("RESULT");
						errorMessage = header.getString("MSG");
						
						if(result.equals("OK")) {							
							for(int i=1; i<jArray.length(); i++) {
							    JSONObject json_data = jArray.getJSONObject(i);
							    String idx = json_data.getString("IDX");
							    String matchingIndex = json_data.getString("MATCHING_IDX");
							    
							    String userid = json_data.getString("USERID");
							    String msg = json_data.getString("MSG");
							    // Poll replies are decrypted with the locally stored key, while
							    // send replies go through HttpPostThread.decrypt. If decryption
							    // fails, the row is stored with null text.
							    msg = decryptMessage(msg);							    
							    
							    String viewDate = json_data.getString("VIEWDATE");
							    String insDate = json_data.getString("INSDATE");
							    String insTime = json_data.getString("INSTIME");                    
							    
							     MemberInfo chat = new MemberInfo();                        
		                         chat.setEmail(idx);
		                         chat.setNickname(matchingIndex);
		                         chat.setBirthYear(userid);
		                         chat.setRegion(msg);
		                         chat.setJob(viewDate);
		                         chat.setHobby(insDate);
		                         chat.setHeight(insTime);
							     // Rows are matched by IDX, so a message returned by both an
							     // overlapping poll and a send reply is added only once.
							     if(!held(idx)) messages.add(chat);
							}	
							// Read marks are updated before the adapter is notified, so the
							// redrawn rows show the new state. The selection then jumps to the
							// last row.
							markAsRead();
							messageAdapter.notifyDataSetChanged();
							messageList.setSelection(messageAdapter.getCount() - 1);
							
						}
					} catch (JSONException e) {}
				break;
			}
		}
	};
	
	// 메시지 복호화
	public static String decryptMessage(String encodedMessage) {
	    // Base64-decodes the text, then AES-decrypts it with the UTF-8 bytes of encryptionKey. Any
	    // failure, including a null key or bad padding, returns null instead of throwing.
	    try {
	        // String을 byte[]로 변환
	        byte[] encryptedData = Base64.decode(encodedMessage.getBytes("UTF-8"), Base64.DEFAULT);            
	        byte[] data = aesDecrypt(encryptionKey.getBytes("UTF-8"), encryptedData);	        
	        String decodedMessage = new String(data, "UTF-8");
	        return decodedMessage;
	    } catch (Exception e) {}
	    return null;
	}
	public static byte[] aesDecrypt(byte[] keyBytes, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // AES accepts only 16, 24 or 32 key bytes, so a key string of any other UTF-8 length makes
        // init throw InvalidKeyException. doFinal throws BadPaddingException when the key and data
        // do not match.
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(encrypted);
    }
    
	// Replies that overlap (a slow poll, or a send during a poll) carry the same messages again.
	boolean held(String idx) {
		// A linear scan over all held rows, so each reply costs (rows in reply) × (held messages)
		// comparisons.
		for(MemberInfo m : messages) {
			if(m.getEmail().equals(idx)) {
				return true;
			}
		}
		return false;
	}
	
	String getLastMessageDateTime() {
		if(messages.size() > 0) {
			// Joins the last row's INSDATE and INSTIME with a space, so a date d and a time t give
			// "d t". This string is sent with every poll and every send.
			MemberInfo lastMsg = messages.get(messages.size() - 1);
			return lastMsg.getHobby() + " " + lastMsg.getHeight();
		}
		// 메시지가 없을 때의 기준 시각
		return "2024-01-01 00:00:00";
	}
	
	void fetchMessages() {
		// Skipping while a send is in flight keeps a poll from running beside it. The next timer
		// tick tries again.
		if(sending) {
			return;			
		}
		
		String lastMsgTimeStamp = getLastMessageDateTime();
		
		// Only the very first poll shows a dialog.
		if(initialLoad) {
			progressDialog = new Dialog(MeetingMsgView.this, R.style.ProgressDialogTheme);        
			progressDialog.setCancelable(true);
			progressDialog.addContentView(new ProgressBar(this),new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));        
			progressDialog.show();
		}
		// Refreshed before each request, because the adapter and markAsRead compare row senders
		// against it.
		currentUserId = AppConfig.userId;		
		
		// The timestamp is encrypted first and then URL-encoded. If UTF-8 encoding threw, the
		// encrypted text would be sent without URL encoding.
		lastMsgTimeStamp = HttpPostThread.encrypt(lastMsgTimeStamp);
		try {
			lastMsgTimeStamp = URLEncoder.encode(lastMsgTimeStamp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		
		// The request runs on its own thread and reports back through refreshHandler.
		HttpPostThread post = new HttpPostThread(refreshHandler);	
		post.setParams(getString(R.string.redirect_chat_messages), AppConfig.userId, AppConfig.userPw, chatIdx, lastMsgTimeStamp, null);
		post.start();
		
	}
	
	private TimerTask createRefreshTask() {
	    // A TimerTask runs on the Timer's background thread, so the fetch is posted to the UI
	    // thread, where the views and the messages list are touched.
	    return new TimerTask() {
	        @Override
	        public void run() {
	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    fetchMessages();
	                }
	            });
	        }
	    };
	}	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {		
		// Returning false lets the list go on handling its own scrolling.
		return false;
	}
	private class MessageAdapter extends ArrayAdapter<MemberInfo> {
	    /**
	     * The same list object as messages, so rows added by the handlers appear after
	     * notifyDataSetChanged.
	     */
	    private ArrayList<MemberInfo> items;
	 
	    public MessageAdapter(Context context, int textViewResourceId, ArrayList<MemberInfo> items) {
	            super(context, textViewResourceId, items);
	            this.items = items;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	            // A fresh layout is inflated for every non-null row. convertView is returned
	            // unchanged only when the row is null or when an exception is swallowed before
	            // inflation.
	            View v = convertView;
	            try {
	            	MemberInfo member = items.get(position);
	                if (member != null) {
	                	// Rows sent by the current user use the right-hand layout. They show an
	                	// unread mark while VIEWDATE is an empty string, and markAsRead sets it to
	                	// "Y".
	                	if(currentUserId.equals(member.getBirthYear())) {
	                		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                    v = vi.inflate(R.layout.chat_right_item, null);
		                    TextView msg = v.findViewById(R.id.msg);
		                    msg.setText(member.getRegion());	    
		                    
		                    TextView time = v.findViewById(R.id.time);
		                    time.setText(member.getHeight());
		                    TextView unreadMark = v.findViewById(R.id.read);	                    
		                    if("".equals(member.getJob())) {
		                    	unreadMark.setVisibility(View.VISIBLE);
		                    } else {
		                    	unreadMark.setVisibility(View.GONE);
		                    }
	                	} else {
	                		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                    // Partner rows use the left-hand layout and are labelled with
		                    // partnerName.
		                    v = vi.inflate(R.layout.chat_left_item, null);
		                    TextView msg = v.findViewById(R.id.msg);
		                    msg.setText(member.getRegion());
		                    TextView time = v.findViewById(R.id.time);
		                    time.setText(member.getHeight());
		                    TextView userName = v.findViewById(R.id.msgs);
		                    userName.setText(partnerName);
	                	}		                
	                    RelativeLayout line= v.findViewById(R.id.line);
	                    // A date separator shows above the first row and above any row whose
	                    // INSDATE differs from the previous row's. For rows dated d, d, e, the
	                    // separator appears on rows 0 and 2.
	                    if(position == 0) {
	                    	line.setVisibility(View.VISIBLE);
		                    TextView date = v.findViewById(R.id.et);
		                    date.setText(member.getHobby());
	                    }else {
	                    	MemberInfo previous = items.get(position - 1);
		     	             if(previous.getHobby().equals(member.getHobby())){
		     	            	line.setVisibility(View.GONE);
		     	             }else{
		     	            	line.setVisibility(View.VISIBLE);
		     	            	TextView date = v.findViewById(R.id.et);
		 	                    date.setText(member.getHobby());
		     	             }
	                    }                    
	                }
	            } catch(Exception e){
	            	
	            }
	            return v;
	    }
	}
	
	public interface KeyboardVisibilityListener {
	    void onKeyboardVisibilityChanged(boolean isKeyboardVisible);
	}
	
	private void registerKeyboardListener(final KeyboardVisibilityListener listener) {
		// The first child of the content frame is measured against the window's visible frame.
		final View decorView = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
		
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    private final Rect visibleFrame = new Rect();
		    // A threshold of 148 dp, which becomes 296 pixels at a density of 2.0.
		    private final int keyboardThresholdDp = 100 + 48;
		    private boolean wasKeyboardVisible;
		
		    @Override
		    public void onGlobalLayout() {
		        int keyboardThresholdPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, keyboardThresholdDp, decorView.getResources().getDisplayMetrics());
		        decorView.getWindowVisibleDisplayFrame(visibleFrame);
		        // The keyboard counts as visible when the root height minus the visible frame
		        // height is at least the threshold. For example, a 2000-pixel root with a
		        // 1200-pixel visible frame leaves 800, which passes 296.
		        boolean isKeyboardNowVisible = decorView.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top) >= keyboardThresholdPixels;
		        // Layout passes fire often, so the listener is told only when the state flips.
		        // wasKeyboardVisible starts false.
		        if (isKeyboardNowVisible == wasKeyboardVisible) {
		            Log.i("Keyboard state", "Ignoring global layout change...");
		        } else {
		            wasKeyboardVisible = isKeyboardNowVisible;
		            listener.onKeyboardVisibilityChanged(isKeyboardNowVisible);
		        }
		    }
		});
	}
	
	/**
	 * Set just before a send request starts and cleared only by sendHandler. While it is true,
	 * both polls and further sends are skipped.
	 */
	boolean sending = false;
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.inputField:
			messageList.setSelection(messageAdapter.getCount() - 1);
			break;
		case R.id.btn_chat_back:
			// Cancelled before finishing, so no timer task calls fetchMessages on a finished
			// activity.
			refreshTimer.cancel();
			setResult(RESULT_OK);
			finish();	
			overridePendingTransition(R.anim.anim_no_change,R.anim.anim_slide_out_left);
			break;
		case R.id.btnSend:
			if(sending) {
				return;
			}
			
			// The trimmed text is checked, so a message of only spaces is ignored and the
			// 200-character limit counts characters after trimming.
			String message = inputField.getText().toString().trim();
			if(TextUtils.isEmpty(message)) {
				break;
			}
			if(message.length() > 200) {
				Toast alert = Toast.makeText(getApplicationContext(), "\uc785\ub825 \uac00\ub2a5 \uae00\uc790\uc218\ub97c \ucd08\uacfc\ud588\uc5b4\uc694.\n\ud55c\ubc88\uc5d0 \ucd5c\ub300 200 \uc790\uae4c\uc9c0 \uc804\uc1a1\ud558\uc2e4 \uc218 \uc788\uc5b4\uc694", Toast.LENGTH_LONG);
				alert.show();
				sending = false;
				return;
			}
			
			// Read before sending is set, from the same last row a poll would use.
			String lastMsgTimeStamp = getLastMessageDateTime();
			sending = true;
			progressDialog = new Dialog(MeetingMsgView.this, R.style.ProgressDialogTheme);        
			progressDialog.setCancelable(true);
			progressDialog.addContentView(new ProgressBar(this),new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));        
			progressDialog.show();
			currentUserId = AppConfig.userId;
						
			lastMsgTimeStamp = HttpPostThread.encrypt(lastMsgTimeStamp);
			// The message and the timestamp are each encrypted and then URL-encoded.
			message = HttpPostThread.encrypt(message);
			try {
				lastMsgTimeStamp = URLEncoder.encode(lastMsgTimeStamp, "UTF-8");
				message = URLEncoder.encode(message, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			HttpPostThread post = new HttpPostThread(sendHandler);	
			post.setParams(getString(R.string.redirect_chat_send), AppConfig.userId, AppConfig.userPw, chatIdx, lastMsgTimeStamp, message);
			post.start();
			
			break;
		}
	}
	
	void markAsRead(){
		// Only when the newest row came from the other side is every row's VIEWDATE set to "Y",
		// which hides the unread marks on the user's own messages. If the user sent last, the
		// marks stay as the server reported them.
		if(messages.size() > 0) {
			MemberInfo lastMsg = messages.get(messages.size() - 1);
			if(!currentUserId.equals(lastMsg.getBirthYear())) {
				for(int i = 0; i < messages.size(); i++){
					messages.get(i).setJob("Y");
				}
			}
		}
  }
	
	Handler sendHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Clearing sending first lets the timer resume polling and allows another send,
			// whatever the outcome.
			sending = false;
			if(progressDialog!=null) {
				progressDialog.dismiss();
			}
			Bundle bundle = null;
			String resultData = null;
			switch(message.what) {
				case -1000 :
					bundle = message.getData();
					resultData = bundle.getString("Result");
					// A failed request shows its result string as a toast.
					Toast alert = Toast.makeText(getApplicationContext(), resultData, Toast.LENGTH_LONG);
					alert.show();										
				break;
				case 1000 :
					try {
						bundle = message.getData();
						resultData = bundle.getString("Result");
						JSONArray jArray = new JSONArray(resultData);
						String result = null, errorMessage = "";
						
						JSONObject header = jArray.getJSONObject(0);
						result = header.getString("RESULT");
						errorMessage = header.getString("MSG");																		
						
						if(result.equals("OK")) {			
							for(int i=1; i<jArray.length(); i++) {
							    JSONObject json_data = jArray.getJSONObject(i);
							    String idx = json_data.getString("IDX");
							    String matchingIndex = json_data.getString("MATCHING_IDX");
							    
							    String userid = json_data.getString("USERID");								
							    String msg = json_data.getString("MSG");								
								// Send replies are decrypted through HttpPostThread instead of
								// decryptMessage.
								msg = HttpPostThread.decrypt(msg);
								
							    String viewDate = json_data.getString("VIEWDATE");
							    String insDate = json_data.getString("INSDATE");
							    String insTime = json_data.getString("INSTIME");                    
							    
							    MemberInfo chat = new MemberInfo();                        
		                        chat.setEmail(idx);
		                        chat.setNickname(matchingIndex);
		                        chat.setBirthYear(userid);
		                        chat.setRegion(msg);
		                        chat.setJob(viewDate);
		                        chat.setHobby(insDate);
		                        chat.setHeight(insTime);
		                        if(!held(idx)) messages.add(chat);
							}
							markAsRead();
							messageAdapter.notifyDataSetChanged();
							messageList.setSelection(messageAdapter.getCount() - 1);
							// The input is cleared only after an OK reply, so the typed text stays
							// for another try when the send fails.
							inputField.setText("");
						}
						else {
							Toast alerts = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
							alerts.show();
						}
					} catch (JSONException e) {
						Toast alerts = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
						alerts.show(); 
					}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// FLAG_SECURE keeps the chat out of screenshots and the recent-apps preview.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.chat2);
		
		Intent intent = getIntent();
		// IDX identifies the conversation and is sent with every request. NAME labels the header
		// and the partner rows.
		chatIdx = intent.getStringExtra("IDX");
		partnerName = intent.getStringExtra("NAME");
		
		chatBackButton = findViewById(R.id.btn_chat_back);	  
		chatBackButton.setOnClickListener(this);			
		
		TextView uName = findViewById(R.id.tv_partner_name);
		uName.setText(partnerName);
		
		messageList = findViewById(R.id.listMessages);
		messages = new ArrayList<MemberInfo>();
		messageAdapter = new MessageAdapter(MeetingMsgView.this, R.layout.chat_item, messages);		
		messageList.setAdapter(messageAdapter);		 
		messageList.setOnTouchListener(this);	
        
        inputField = findViewById(R.id.inputField);
        inputField.setOnClickListener(this);
        
        sendButton = findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);
        
        // Replaces any filters already on the field.
        inputField.setFilters(new InputFilter[] { new EmojiInputFilter() });	
		
        try{
        	// Loaded before the first fetch so that its reply can be decrypted. If loading fails,
        	// encryptionKey keeps whatever static value it already had.
        	encryptionKey = loadEncryptedPref("keyss");        	
       }catch(Exception e){}	
        
		fetchMessages();
        // The first timed poll comes 7 seconds after the immediate fetch, then one follows every 5
        // seconds until the timer is cancelled.
        refreshTimer.schedule(createRefreshTask(), 7000, 5000);
        
        registerKeyboardListener(new KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean isKeyboardVisible) {
               // Both branches scroll to the last row, so the newest message stays in view whether
               // the keyboard opens or closes.
               if (isKeyboardVisible) {
            	   messageList.setSelection(messageAdapter.getCount() - 1);
               } else {
            	   messageList.setSelection(messageAdapter.getCount() - 1);
               }
            }
        });
	}
	
	@Override
	protected void onDestroy() {
		// Timer.cancel may be called more than once, so this also covers exits that did not go
		// through the back handlers.
		refreshTimer.cancel();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed(){
	    refreshTimer.cancel();
	    Intent intent = new Intent();
	    // Returns an empty MSG extra with RESULT_OK. The back button in onClick returns RESULT_OK
	    // without extras.
	    intent.putExtra("MSG", "");
	    setResult(RESULT_OK, intent);
	    super.onBackPressed();	
	}	
	
	private class EmojiInputFilter implements InputFilter {
		@Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        // If any inserted character is a surrogate half or an OTHER_SYMBOL, returning an empty
	        // string drops the whole insertion, so pasting "ok" plus an emoji inserts nothing.
	        // Returning null accepts the input as typed.
	        for (int i = start; i < end; i++) {
	            int type = Character.getType(source.charAt(i));
	            if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
	                return "";
	            }
	        }
	        return null;
	    }
	}	

}
