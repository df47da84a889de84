/*
 * Lists the signed-in user's meetings and lets each row open related screens. onCreate wraps the
 * meetings list in MeetingListAdapter. loadMeetings then shows a spinner and starts an
 * HttpPostThread that reports back to resultHandler. The handler reads a JSON array whose first
 * element carries RESULT and whose later elements are rows, appends the rows to meetings and
 * refreshes the adapter. getView binds each row and packs values into view tags joined by "&",
 * which click listeners split to start the message, profile, map or review screens. Coming back
 * from the message screen clears the list and loads it again.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.HttpPostThread;
import app.media.MemberInfo;
import app.media.NavActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingView extends NavActivity
{	
	private ListView listView;
	/**
	 * Replaced by every loadMeetings call; resultHandler dismisses whichever dialog is current
	 * when any reply arrives.
	 */
	Dialog progressDialog = null;
	
	private TextView noticeText;
	
	/**
	 * The same list instance that the adapter wraps, so appending here and calling
	 * notifyDataSetChanged is how rows reach the screen. It must exist before the first reply is
	 * handled.
	 */
	private ArrayList<MemberInfo> meetings = null;
	private MeetingListAdapter adapter = null;

	private Thread workerThread = null;
	
	/**
	 * Sends only the service name, user id and password, with the last three parameters null. The
	 * dialog is cancelable, so the user can dismiss it early; the reply is still handled and still
	 * fills the list.
	 */
	void loadMeetings()
	{
 		progressDialog = new Dialog(this, R.style.FullTransDialogStyle);
		progressDialog.setCancelable(true);
		progressDialog.addContentView(new ProgressBar(MeetingView.this), 
	            new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		progressDialog.show();
		
		HttpPostThread thread = new HttpPostThread(resultHandler);
		String service = this.getString(R.string.ws_meeting_list);
		thread.setParams(service, AppConfig.userId, AppConfig.userPw, null, null, null);
		thread.start();
	}
	
	/**
	 * Only request code 101 is acted on, and resultCode is not checked, so the list reloads
	 * however the message screen closed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
			// returning from the meeting message screen: reload the list
			case 101:
				// Emptied before reloading because the reply handler only appends to this list. The
				// list is told at once, as it may lay out again before the reply arrives.
				for (int i = meetings.size() - 1; i >= 0; i--)
					meetings.remove(i);
				adapter.notifyDataSetChanged();
			
				loadMeetings();
				break;
				
		}
	}
	
	/**
	 * Does not call super; it opens MainView with a backward slide and finishes this screen, so
	 * back leads to a fresh MainView instead of simply closing this one.
	 */
	@Override
	public void onBackPressed() 
	{
		Intent i = new Intent(MeetingView.this, MainView.class);
		startActivity(i);
		overridePendingTransition(R.anim.left_in, R.anim.right_out);	
		finish();
		return;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// FLAG_SECURE keeps this window out of screenshots and screen recordings.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		
		setContentView(R.layout.activity_meeting_view);
		
		super.setupPage("MEETING");
	
		listView = findViewById(R.id.meetList);
	      
		// Created and handed to the adapter before loadMeetings runs, so the reply handler has a
		// list to append to.
		meetings = new ArrayList<MemberInfo>();
		adapter = new MeetingListAdapter(MeetingView.this, R.layout.activity_meeting_list_item, meetings);
		listView.setAdapter(adapter);
	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				
			}
		});
	
		noticeText = findViewById(R.id.meetNotice);
		
		// Only the notice text depends on the level; the request in loadMeetings is the same for
		// every level. Level "03" gets the shorter "recent meetings only" notice, and others get
		// the six-month one.
		if (AppConfig.userLevel.equals("03"))
			noticeText.setText("※ 최근 미팅만 표시됩니다.");
		else
			noticeText.setText("※ 최근 6개월간의 미팅만 표시됩니다.");			
					
		loadMeetings();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Keeps a reference to the very list handed to super, so items.get reads the live meetings
	 * list, including rows appended after construction.
	 */
	private class MeetingListAdapter extends ArrayAdapter<MemberInfo>
	{

	    private ArrayList<MemberInfo> items;

	    public MeetingListAdapter(Context context, int textViewResourceId, ArrayList<MemberInfo> items) 
	    {
	    	super(context, textViewResourceId, items);
	    	this.items = items;
	    }

	    /**
	     * Reuses the recycled row when one is given and inflates a new one otherwise. All binding
	     * runs inside one try, so an exception such as a null field reaching equals stops binding
	     * partway. The row is then returned with whatever the earlier steps, or its previous use,
	     * left in it.
	     */
	    @Override
	    public View getView(int position, View v, ViewGroup parent) 
	    {
	    	View view = v;    
	    	if (view == null) 
	    	{
	    		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		view = vi.inflate(R.layout.activity_meeting_list_item, null);
	    	}
	    	
	    	try
	    	{
	    		MemberInfo m = items.get(position);
	    		if (m != null) 
	    		{
	    			LinearLayout vipFlag = view.findViewById(R.id.vipLayout);
	    			TextView nameText = view.findViewById(R.id.memName);
	    			Button msgBtn = view.findViewById(R.id.msgBtn);
	    			
	    			// The income slot carries SHOWMSG; only "Y" shows the vipLayout marker, and
	    			// anything else hides it.
	    			if (m.getIncome().equals("Y"))
	    				vipFlag.setVisibility(View.VISIBLE);
	    			else
	    				vipFlag.setVisibility(View.GONE);
	    			
	    			// The house slot carries LASTMSG, so the memName view shows the latest message
	    			// text.
	    			nameText.setText(m.getHouse());
	    			// The tag is IDX & USERNAME. A lone "&" means both are empty and the tap is
	    			// ignored. If only the name is empty, split keeps it as an empty part and the
	    			// messages still open. An & inside either value shifts the parts.
	    			msgBtn.setTag(m.getEmail() + "&" + m.getEducation());
	    	    	msgBtn.setOnClickListener(new View.OnClickListener() 
	    	    	{                                         
	    	    		public void onClick(View v) 
	    	    		{
	    	    			try
	    	    			{
	    	    				// The tag is read from the tapped view at click time; findViewById
	    	    				// on a view whose own id matches returns that view.
	    	    				Button btn = v.findViewById(R.id.msgBtn);
	    	    		    	String idx = (String)btn.getTag();

	    	    		    	if (idx.equals("&") == false)
	    	    		    	{
	    	    		    		String[] tmps = idx.split("&", -1);
	    	    		    		
	    	    		    		Intent i = new Intent(getApplicationContext(), MeetingMsgView.class);
	    	    		    		i.putExtra("IDX", tmps[0]);
	    	    		    		i.putExtra("NAME", tmps[1]);
		    		    			
	    	    		    		// Request code 101 is what onActivityResult checks to empty
	    	    		    		// and reload the list when the message screen closes.
	    	    		    		startActivityForResult(i, 101);

	    	    		    		overridePendingTransition(R.anim.right_in, R.anim.right_out);	
	    	    		    	}
	    	    			}
	    	    			catch (Exception e)
	    	    			{
	    	    				
	    	    			}
	    	    		}
	    	    	});
	    			
	    			// Each of these is null-checked before use, so the row layout may leave any of
	    			// them out without stopping the rest of the binding.
	    			TextView nicknameText = view.findViewById(R.id.nickNameText);
	    			TextView byearText = view.findViewById(R.id.ageText);
	    			ImageView meetImage = view.findViewById(R.id.meetImage);
	    			TextView heightText = view.findViewById(R.id.heightText);
	    			TextView memoGuideText = view.findViewById(R.id.memoGuideText);
	    			
	    			if (nicknameText != null) 
	    			{
	    				nicknameText.setText(m.getNickname());
	    				
	    				// A focusable child inside a ListView row can keep the row from getting
	    				// its own item clicks, so these texts are made non-focusable and
	    				// non-clickable.
	    				nicknameText.setFocusable(false);
	    				nicknameText.setClickable(false);
	    			}
	    			
	    			if (byearText != null) 
	    			{
	    				// birthYear holds MT_DAY and height holds MT_PLACE, so these views show
	    				// the meeting day and place.
	    				byearText.setText(m.getBirthYear());
	    				
	    				byearText.setFocusable(false);
	    				byearText.setClickable(false);
	    			}
	    			
	    			if (meetImage != null) 
	    			{
	    				// region holds MT_STATE; "ING" gets the retry image and every other state
	    				// gets the pass image.
	    				if (m.getRegion().equals("ING"))
	    					meetImage.setImageResource(R.drawable.retry);
	    				else
	    					meetImage.setImageResource(R.drawable.pass);
	    			}
	    			
	    			if (heightText != null) 
	    			{
	    				heightText.setText(m.getHeight());
	    				
	    				heightText.setFocusable(false);
	    				heightText.setClickable(false);
	    			}
	    			
	    			LinearLayout profileLayout = view.findViewById(R.id.profileLayout);
	    			// The tag is RECOM_IDX & RECOM_TITLE, kept in the smoking and drinking slots.
	    			profileLayout.setTag(m.getSmoking() + "&" + m.getDrinking());
	    			profileLayout.setOnClickListener(new View.OnClickListener() 
	    	    	{                                         
	    	    		public void onClick(View v) 
	    	    		{
	    	    			try
	    	    			{
	    	    		    	LinearLayout btn = v.findViewById(R.id.profileLayout);
	    	    		    	String idx = (String)btn.getTag();

	    	    		    	if (idx.equals("&") == false)
	    	    		    	{
	    	    		    		// Split without a limit drops trailing empty parts. A tag of
	    	    		    		// "12&" gives one part, so tmps[1] throws, the catch swallows
	    	    		    		// it, and no profile opens when the title is empty.
	    	    		    		String[] tmps = idx.split("&");
	    	    		    		
	    	    		    		Intent i = new Intent(getApplicationContext(), ReCommProfileView.class);
	    		    				i.putExtra("FROM", "MEET");
	    	    		    		i.putExtra("IDX", tmps[0]);
	    	    		    		i.putExtra("TITLE", tmps[1]);
	    		    				startActivity(i); 
	    		    				
	    		    				overridePendingTransition(R.anim.right_in, R.anim.right_out);	
	    	    		    	}
	    	    			}
	    	    			catch (Exception e)
	    	    			{
	    	    				
	    	    			}
	    	    		}
	    	    	});
	    			
	    			LinearLayout mapLayout = view.findViewById(R.id.mapLayout);
	    			// Three parts, M_ADDR & B_ADDR & B_SHOP. Split keeps an empty last part, so
	    			// the map opens without a shop name too.
	    			mapLayout.setTag(m.getJob() + "&" + m.getWeight() + "&" + m.getReligion());
	    			mapLayout.setOnClickListener(new View.OnClickListener() 
	    	    	{                                         
	    	    		public void onClick(View v) 
	    	    		{
	    	    			try
	    	    			{
	    	    				// Unlike the other row actions, there is no check for an all-empty
	    	    				// tag: "&&" splits into three empty parts and the map screen still
	    	    				// opens.
	    	    				LinearLayout btn = v.findViewById(R.id.mapLayout);
	    		    			String addr = (String)btn.getTag();
	    		    			
		    		    		String[] tmps = addr.split("&", -1);
	    		    			
	    		    			Intent i = new Intent(getApplicationContext(), GoogleMapView.class);
		    		    		i.putExtra("M_ADDR", tmps[0]);
		    		    		i.putExtra("B_ADDR", tmps[1]);
		    		    		i.putExtra("B_SHOP", tmps[2]);

	    		    			startActivity(i); 
	    		    			
	    		    			overridePendingTransition(R.anim.right_in, R.anim.right_out);	
	    	    			}
	    	    			catch (Exception e)
	    	    			{
	    	    				
	    	    			}
	    	    		}
	    	    	});

	    			TextView writeText = view.findViewById(R.id.writeText);
	    			// The tag is IDX & USERPROFILE, read back by the review listener below.
	    			writeText.setTag(m.getEmail() + "&" + m.getNickname());
	    			
	    			// NOTE_CD "X" greys the row and leaves only a status text, dropping the click a
	    			// reused row may still hold. MT_STATE "ING" shows the meeting as in progress,
	    			// and anything else as review written. Any other NOTE_CD gets the darker row
	    			// and a text that opens MeetingWriteView.
	    			if ("X".equals(m.getHobby()))
	    			{
	    				writeText.setOnClickListener(null);
	    				if ("ING".equals(m.getRegion()))
	    				{
	    					LinearLayout meetingLayout = view.findViewById(R.id.meetingLayout);
	    					// Both "X" branches use the same light grey; only the status text
	    					// differs between in progress and review written.
	    					meetingLayout.setBackgroundColor(Color.parseColor("#bbbbbb"));
	    					writeText.setText("미팅 진행중");
	    				}
	    				else
	    				{
	    					LinearLayout meetingLayout = view.findViewById(R.id.meetingLayout);
	    					meetingLayout.setBackgroundColor(Color.parseColor("#bbbbbb"));
	    					writeText.setText("미팅후기 작성 완료");
	    				}
	    			}
	    			else
	    			{
	    				LinearLayout meetingLayout = view.findViewById(R.id.meetingLayout);
	    				// This darker grey marks rows whose review can still be written, against
	    				// #bbbbbb for the others.
	    				meetingLayout.setBackgroundColor(Color.parseColor("#727273"));
	    				writeText.setText("미팅후기 쓰기");
	    				
	    				// 미팅 후기쓰기
	    			    writeText.setOnClickListener(new View.OnClickListener() 
		    			{                                         
		    				@Override
		    				public void onClick(View v) 
		    				{
		    					try
		    					{
									TextView btn = v.findViewById(R.id.writeText);
									String idx = (String)btn.getTag();

									// As with the profile tag, an empty USERPROFILE leaves one
									// part after the split, so tmps[1] throws and the review
									// screen does not open. This launch sets no transition, so the
									// default animation plays.
									String[] tmps = idx.split("&");
									Intent i = new Intent(getApplicationContext(), MeetingWriteView.class);
									i.putExtra("IDX", tmps[0]);
									i.putExtra("USERPROFILE", tmps[1]);
									startActivity(i);
		    					}
		    					catch (Exception e)
		    					{
		    						
		    					}
		    				}
		    			});

	    			}
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    		
	    	}
	    	return view;
	    }
	}
	
	/**
	 * Every message dismisses the dialog first. Code -1000 shows the Result text as a toast, 1000
	 * is parsed as the list reply, and any other code only dismisses the dialog.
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
					    String resultCode = "";
					
						// Element 0 carries RESULT and MSG, so rows start at index 1. MSG is read
						// but not used, and a missing key there still throws into the catch below.
						JSONArray ja = new JSONArray(result);
						JSONObject jo = ja.getJSONObject(0);

						resultCode = jo.getString("RESULT");
						jo.getString("MSG");

						// Any RESULT other than OK hides the list and shows noLayout instead.
						if (resultCode.equals("OK"))
						{

							// Each row uses MemberInfo setters as plain slots for unrelated keys.
							// IDX goes to email, USERPROFILE to nickname, MT_STATE to region,
							// NOTE_CD to hobby, USERNAME to education, SHOWMSG to income and
							// LASTMSG to house.
							// getView reads them back through the same getters, so both sides must
							// change together.
							MemberInfo memberInfo = null;
							
							// A row missing any of these keys throws JSONException, which ends the
							// loop. Rows added before it stay in meetings, notifyDataSetChanged is
							// not reached, and the error text is toasted.
							for (int i = 1; i < ja.length(); i++)
							{
								jo = ja.getJSONObject(i);
								
								String meetIdx = jo.getString("IDX");
								String nickName = jo.getString("USERPROFILE");
								String meetDay = jo.getString("MT_DAY");
								String meetState = jo.getString("MT_STATE");
								String mapAddr = jo.getString("M_ADDR");
								String noteCode = jo.getString("NOTE_CD");
								String meetPlace = jo.getString("MT_PLACE");
								String branchAddr = jo.getString("B_ADDR");
								String shopName = jo.getString("B_SHOP");
								String recomIdx = jo.getString("RECOM_IDX");
								String recomTitle = jo.getString("RECOM_TITLE");
								String userName = jo.getString("USERNAME");
								String showMsg = jo.getString("SHOWMSG");
								String lastMsg = jo.getString("LASTMSG");									

								memberInfo = new MemberInfo();

								memberInfo.setEmail(meetIdx);
								memberInfo.setNickname(nickName);
								// The other slots are MT_DAY to birthYear, M_ADDR to job, MT_PLACE
								// to height, B_ADDR to weight, B_SHOP to religion, RECOM_IDX to
								// smoking and RECOM_TITLE to drinking.
								memberInfo.setBirthYear(meetDay);
								memberInfo.setRegion(meetState);
								memberInfo.setJob(mapAddr);
								memberInfo.setHobby(noteCode);
								memberInfo.setHeight(meetPlace);
								memberInfo.setWeight(branchAddr);
								memberInfo.setReligion(shopName);
								memberInfo.setSmoking(recomIdx);
								memberInfo.setDrinking(recomTitle);
								memberInfo.setEducation(userName);
								memberInfo.setIncome(showMsg);
								memberInfo.setHouse(lastMsg);

								meetings.add(memberInfo);
							}

							adapter.notifyDataSetChanged();
						}
						else
						{
							listView.setVisibility(View.GONE);
							LinearLayout noLayout = findViewById(R.id.noLayout);
							noLayout.setVisibility(View.VISIBLE);
						}
					} 
					catch (JSONException e) 
					{
						Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT);
						toast.show();
					}
					
					break;
				}
			}
		}
	};
}
