/*
 * Lists notices fetched from the server and opens one in NoticeContentView when tapped. onCreate
 * sets up the page through NavActivity.setupPage and binds NoticeAdapter to noticeList. It then
 * shows a spinner and starts an HttpPostThread with the notice-list address and stored
 * credentials. resultHandler dismisses the spinner, appends one MemberInfo per notice to
 * noticeList and notifies the adapter. MemberInfo is reused as a row holder: email keeps IDX,
 * nickname keeps TITLE, birthYear keeps WRITEDATE and region keeps READYN.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.HttpPostThread;
import app.media.MemberInfo;
import app.media.NavActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeView extends NavActivity
{
    Dialog progressDialog = null;
    ListView listView;
    /**
     * The adapter and the click listener share this list. The handler only appends, so positions
     * follow the order of the reply.
     */
    ArrayList<MemberInfo> noticeList = null;
    NoticeAdapter adapter = null;

    @Override
    public void onBackPressed() {
        // Back goes to MainView and finishes, instead of returning to whatever was under this
        // screen.
        Intent intent = new Intent(this, MainView.class);
        startActivity(intent);
        overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.notice_view);
        super.setupPage("NOTICE");

        listView = findViewById(R.id.listView);
        noticeList = new ArrayList<MemberInfo>();
        adapter = new NoticeAdapter(NoticeView.this, R.layout.notice_listitem, noticeList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MemberInfo notice = noticeList.get(position);
                Intent intent = new Intent(getApplicationContext(), NoticeContentView.class);
                // The notice index, kept in the email slot, travels as the IDX extra that
                // NoticeContentView reads.
                intent.putExtra("IDX", notice.getEmail());
                // This screen is not finished, so closing the notice returns to the list.
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
            }
        });

        // Progressbar 설정
        progressDialog = new Dialog(NoticeView.this, R.style.FullHeightDialog);
        progressDialog.setCancelable(true);
        progressDialog.addContentView(new ProgressBar(NoticeView.this), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        progressDialog.show();

        HttpPostThread dataTask = new HttpPostThread(resultHandler);
        dataTask.setParams(getString(R.string.notice_uri), AppConfig.userId, AppConfig.userPw, null, null, null);
        dataTask.start();
    }

    Handler resultHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Any message clears the spinner before its code is examined.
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
                            // Element 0 is the status, so notices start at index 1. A reply of
                            // three elements yields two rows, from i = 1 and i = 2.
                            for(int i = 1; i < jsonArray.length(); i++)
                            {
                                jsonObject = jsonArray.getJSONObject(i);
                                String seq = jsonObject.getString("IDX");
                                String title = jsonObject.getString("TITLE");
                                String writeDate = jsonObject.getString("WRITEDATE");
                                String readYn = jsonObject.getString("READYN");
                                MemberInfo m = new MemberInfo();
                                m.setEmail(seq);
                                m.setNickname(title);
                                m.setBirthYear(writeDate);
                                m.setRegion(readYn);
                                noticeList.add(m);
                            }
                            // A single notify after the loop redraws the list once for the whole
                            // batch.
                            adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            // A non-OK RESULT leaves noticeList unchanged and shows MSG.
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

    private class NoticeAdapter extends ArrayAdapter<MemberInfo>
    {
        /**
         * This is the same list object as noticeList, so appends there are visible here.
         */
        private ArrayList<MemberInfo> items;

    	public NoticeAdapter(Context context, int textViewResourceId, ArrayList<MemberInfo> items)
        {
            super(context, textViewResourceId, items);
            this.items = items;
        }
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            
            // A recycled row is reused as it is. Only a null convertView inflates a fresh
            // notice_listitem, and it is inflated without a parent.
            if (v == null) 
            {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.notice_listitem, null);
            }
            try
            {
                MemberInfo item = items.get(position);
                
                if (item != null)
                {
                    TextView tt = v.findViewById(R.id.titleView);
                    if (tt != null)
                    {
                        tt.setText(item.getNickname());
                        // Text that is neither focusable nor clickable leaves taps to the row, so
                        // the ListView item click listener still fires.
                        tt.setFocusable(false);
                        tt.setClickable(false);
                    }

                    tt = v.findViewById(R.id.dateView);
                    if (tt != null)
                    {
                        tt.setText(item.getBirthYear());
                        tt.setFocusable(false);
                        tt.setClickable(false);
                    }

					  // a READYN value of "X" shows the new-notice mark
					  ImageView newNoticeMark=v.findViewById(R.id.newnotice);
					  if(newNoticeMark != null)
					  {
						  if("X".equals(item.getRegion()) ) {

						  	newNoticeMark.setVisibility(View.VISIBLE);
						  } else
							  {
							// INVISIBLE, unlike GONE, keeps the mark's space reserved. This branch
							// also clears a mark left on a recycled row.
							newNoticeMark.setVisibility(View.INVISIBLE);
							  }
					  }
                }
            }
            catch(Exception e)
            {
            }
            
            // If binding threw, the row is still returned and may show a recycled row's text.
            return v;
        }
    }
}
