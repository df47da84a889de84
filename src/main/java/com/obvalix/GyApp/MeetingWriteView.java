/*
 * Collects and submits a written review for one meeting. onCreate reads the IDX and USERPROFILE
 * extras, shows the profile name, and wires the six rating buttons to ratingClickListener and the
 * save and back buttons to actionClickListener. Rating taps store "3", "2" or "1" in satisfaction
 * or placeRating. Save checks the text and both ratings, shows a spinner and posts them through
 * HttpPostThread. resultHandler dismisses the spinner and, on RESULT OK, opens a fresh MeetingView
 * and finishes this screen.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.HttpPostThread;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingWriteView extends Activity
{	
	TextView nameText;
	EditText contentEdit;
	
	RadioButton satisfactionHighRadio;
	RadioButton satisfactionMidRadio;
	RadioButton satisfactionLowRadio;
	RadioButton placeHighRadio;
	RadioButton placeMidRadio;
	RadioButton placeLowRadio;
	
	ImageView saveButton;
	ImageView backButton;
	TextView titleView;
	
	Dialog progressDialog = null;
	
	/**
	 * Set from the intent extras in onCreate; meetingIdx is encrypted only at the moment it is
	 * sent.
	 */
	String meetingIdx;
	String userProfile;
	
	/**
	 * Both stay null until a rating is tapped, which is how save knows a choice is missing.
	 */
	String satisfaction = null;
	String placeRating = null;
	
	/**
	 * One listener serves all six buttons. Each branch recolours only the three buttons of its own
	 * group, purple for the chosen one and grey for the others, so the two ratings are picked
	 * independently. For example, tapping placeMid sets placeRating to "2" and leaves satisfaction
	 * as it was.
	 */
	View.OnClickListener ratingClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.satisfactionHigh)
			{
				satisfactionHighRadio.setTextColor(Color.parseColor("#8a3abf"));
				satisfactionMidRadio.setTextColor(Color.parseColor("#6c6c6c"));
				satisfactionLowRadio.setTextColor(Color.parseColor("#6c6c6c"));

				satisfaction = "3";
			}
			
			if (v.getId() == R.id.satisfactionMid)
			{
				satisfactionHighRadio.setTextColor(Color.parseColor("#6c6c6c"));
				satisfactionMidRadio.setTextColor(Color.parseColor("#8a3abf"));
				satisfactionLowRadio.setTextColor(Color.parseColor("#6c6c6c"));

				satisfaction = "2";
			}
			
			if (v.getId() == R.id.satisfactionLow)
			{
				satisfactionHighRadio.setTextColor(Color.parseColor("#6c6c6c"));
				satisfactionMidRadio.setTextColor(Color.parseColor("#6c6c6c"));
				satisfactionLowRadio.setTextColor(Color.parseColor("#8a3abf"));

				satisfaction = "1";
			}
			
			if (v.getId() == R.id.placeHigh)
			{
				placeHighRadio.setTextColor(Color.parseColor("#8a3abf"));
				placeMidRadio.setTextColor(Color.parseColor("#6c6c6c"));
				placeLowRadio.setTextColor(Color.parseColor("#6c6c6c"));

				placeRating = "3";
			}
			
			if (v.getId() == R.id.placeMid)
			{
				placeHighRadio.setTextColor(Color.parseColor("#6c6c6c"));
				placeMidRadio.setTextColor(Color.parseColor("#8a3abf"));
				placeLowRadio.setTextColor(Color.parseColor("#6c6c6c"));

				placeRating = "2";
			}
			
			if (v.getId() == R.id.placeLow)
			{
				placeHighRadio.setTextColor(Color.parseColor("#6c6c6c"));
				placeMidRadio.setTextColor(Color.parseColor("#6c6c6c"));
				placeLowRadio.setTextColor(Color.parseColor("#8a3abf"));

				placeRating = "1";
			}
		}
	};



	/**
	 * Save checks the text first, then satisfaction, then place. It stops at the first gap with a
	 * toast, so no request is sent until all three are present.
	 */
	private View.OnClickListener actionClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.saveButton)
			{
				// Only an empty string is refused; text made of spaces alone passes.
				if (contentEdit.getText().toString().length() == 0)
				{
					Toast.makeText(getApplicationContext(), "후기 내용을 등록해 주세요", Toast.LENGTH_SHORT).show();
					return;
				}	
				
				if (TextUtils.isEmpty(satisfaction))
				{
					Toast.makeText(getApplicationContext(), "미팅 만족도를 선택해 주세요", Toast.LENGTH_SHORT).show();
					return;
				}	
				
				if (TextUtils.isEmpty(placeRating))
				{
					Toast.makeText(getApplicationContext(), "장소 만족도를 선택해 주세요", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The dialog is cancelable, and the reply is still handled after the user
				// dismisses it.
				progressDialog = new Dialog(MeetingWriteView.this, R.style.FullTransDialogStyle);
				progressDialog.setCancelable(true);
				progressDialog.addContentView(new ProgressBar(MeetingWriteView.this), 
			            new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				progressDialog.show();
				
				HttpPostThread thread = new HttpPostThread(resultHandler);
				String service = getString(R.string.ws_meeting_write);
				// Parameters go in the order service, user id, encrypted meeting index, review
				// text, satisfaction and place rating. No password is sent here, unlike the list
				// request in MeetingView.
				thread.setParams(service, AppConfig.userId, HttpPostThread.encrypt(meetingIdx), 
						contentEdit.getText().toString(), satisfaction, placeRating);
				thread.start();			
			}
			
			// Closes with the default transition, unlike onBackPressed, which applies the backward
			// slide.
			if (v.getId() == R.id.backButton)
			{
				finish();
			}
		}
	};
	
	@Override
	public void onBackPressed() 
	{
		// super finishes the activity; this override only adds the backward slide animation.
		super.onBackPressed();	
		overridePendingTransition(R.anim.left_in, R.anim.right_out);	
		return;
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		setContentView(R.layout.activity_meeting_write_view);
		
		Intent intent = getIntent();		
		// Both extras come from the tag MeetingView sets on the review text, split on "&".
		meetingIdx = intent.getStringExtra("IDX");
		userProfile = intent.getStringExtra("USERPROFILE");
		
		nameText = findViewById(R.id.nameText);
		nameText.setText(userProfile);
		
		contentEdit = findViewById(R.id.inputEdit);
		
		satisfactionHighRadio = findViewById(R.id.satisfactionHigh);
		satisfactionHighRadio.setOnClickListener(ratingClickListener);
		satisfactionMidRadio = findViewById(R.id.satisfactionMid);
		satisfactionMidRadio.setOnClickListener(ratingClickListener);
		satisfactionLowRadio = findViewById(R.id.satisfactionLow);
		satisfactionLowRadio.setOnClickListener(ratingClickListener);
		placeHighRadio = findViewById(R.id.placeHigh);
		placeHighRadio.setOnClickListener(ratingClickListener);
		placeMidRadio = findViewById(R.id.placeMid);
		placeMidRadio.setOnClickListener(ratingClickListener);
		placeLowRadio = findViewById(R.id.placeLow);
		placeLowRadio.setOnClickListener(ratingClickListener);
		
		saveButton = findViewById(R.id.saveButton);
		saveButton.setOnClickListener(actionClickListener);
		
		LinearLayout titleLayout = findViewById(R.id.titleLayout);
		titleLayout.setBackgroundColor(Color.parseColor("#525253"));
		
		backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(actionClickListener);       		

        titleView = findViewById(R.id.titleText);
		titleView.setText("미팅후기 쓰기");
	}
	
	/**
	 * Works like MeetingView's handler: the dialog is dismissed first, -1000 toasts the Result
	 * text, and 1000 is parsed as a JSON array whose element 0 holds RESULT and MSG.
	 */
	Handler resultHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (progressDialog != null)
				progressDialog.dismiss();
			
			switch (msg.what)
			{
				case -1000:
				{
					String result = msg.getData().getString("Result");
				    
					Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
					toast.show();

					break;
				}				
				case 1000:
				{
					try 
					{
						String result = msg.getData().getString("Result");
						String serverMessage = "";

						JSONArray ja = new JSONArray(result);
						JSONObject jo = ja.getJSONObject(0);

						String resultCode = jo.getString("RESULT");
						serverMessage = jo.getString("MSG");

						if (resultCode.equals("OK"))
						{
							// On success a new MeetingView is started instead of returning a
							// result, so its onCreate fetches the list again.
							Intent i = new Intent(getApplicationContext(), MeetingView.class);
							startActivity(i);
							
							finish();
						}
						else
						{
							// On any other RESULT the server's MSG is toasted, and the form stays
							// filled so the user can save again.
							Toast.makeText(getApplicationContext(), serverMessage, Toast.LENGTH_SHORT).show();
						}

					} 
					catch (JSONException e) 
					{
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
					}

					break;
				}				
			}
		}
	};
}
