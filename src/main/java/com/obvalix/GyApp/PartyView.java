/*
 * Shows event contact details and a list of party images; tapping one opens its web page in an
 * outside app. onCreate fills the contact text from AppConfig, binds PartyAdapter to fileList,
 * shows a spinner, and starts an HttpPostThread with the party-list address and stored
 * credentials. resultHandler dismisses the spinner. It then either appends one MemberInfo per
 * party, with email holding IDX and nickname holding FILENAME, or swaps the list for the empty
 * layout. The adapter passes each FILENAME to ImageCache to fill the row's image.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.HttpPostThread;
import app.media.ImageCache;
import app.media.MemberInfo;
import app.media.NavActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartyView extends NavActivity
{
    Dialog progressDialog = null;
    ListView listView;
    /**
     * Shown in place of the list when the server answers with a RESULT other than OK.
     */
    LinearLayout emptyLayout;
    TextView titleView2;
    TextView subtitleView;
    TextView detailView;
    ArrayList<MemberInfo> fileList = null;
    PartyAdapter adapter = null;

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainView.class);
        startActivity(intent);
        overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.party_view);
        super.setupPage("PARTY");

        this.titleView2 = findViewById(R.id.titleView2);
        this.subtitleView = findViewById(R.id.subtitleView);
        this.detailView = findViewById(R.id.detailView);

        // The contact text is read once from AppConfig; nothing on this screen updates it later.
        this.titleView2.setText(AppConfig.eventDam);
        this.subtitleView.setText(AppConfig.eventTel);
        this.detailView.setText(AppConfig.eventMail);

        listView = findViewById(R.id.listView);
        emptyLayout = findViewById(R.id.emptyLayout);
        fileList = new ArrayList<MemberInfo>();
        adapter = new PartyAdapter(PartyView.this, R.layout.party_listitem, fileList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MemberInfo party = fileList.get(position);

                // ACTION_VIEW lets the system pick an app for the URI. This activity is not
                // finished, so coming back lands on the list again.
                Intent gotoWebsite = new Intent(Intent.ACTION_VIEW);
                String mid = "";

                try {
                    // The id is sent Base64-encoded on one line and URL-encoded, so + / = reach the
                    // page as they are. If encoding fails, mid stays empty and the link is still
                    // opened.
                    mid = URLEncoder.encode(Base64.encodeToString(AppConfig.userId.getBytes(), Base64.NO_WRAP), "UTF-8");
                } catch (Exception e) {
                }

                // The party's IDX goes right after eventUrl, followed by mid. For IDX 12 and user
                // id "ab", Base64 gives YWI= and URL-encoding gives YWI%3D, so the tail is
                // 12&mid=YWI%3D.
                gotoWebsite.setData(Uri.parse(AppConfig.eventUrl + party.getEmail() + "&mid=" + mid));
                startActivity(gotoWebsite);
            }
        });

        // Progressbar 설정
        progressDialog = new Dialog(PartyView.this, R.style.FullHeightDialog);
        progressDialog.setCancelable(true);
        progressDialog.addContentView(new ProgressBar(PartyView.this), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        progressDialog.show();

        HttpPostThread dataTask = new HttpPostThread(resultHandler);
        dataTask.setParams(getString(R.string.partylist_uri), AppConfig.userId, AppConfig.userPw, null, null, null);
        dataTask.start();
    }

    Handler resultHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The spinner is cleared for any message before the code is checked.
            if(progressDialog != null) progressDialog.dismiss();
            switch (msg.what)
            {
                // connection error
                case -1000:
                    String strErr = msg.getData().getString("Result");
                    // Errors here stay on screen longer (LENGTH_LONG) than on the notice screens.
                    Toast.makeText(getApplicationContext(), strErr, Toast.LENGTH_LONG).show();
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
                            // Index 0 is the status object and parties run from 1, so a reply of
                            // four elements adds three rows.
                            for(int i = 1; i < jsonArray.length(); i++)
                            {
                                jsonObject = jsonArray.getJSONObject(i);
                                String idx = jsonObject.getString("IDX");
                                String filename = jsonObject.getString("FILENAME");
                                MemberInfo fi = new MemberInfo();
                                fi.setEmail(idx);
                                fi.setNickname(filename);
                                fileList.add(fi);
                            }

                            adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            // A non-OK answer is treated as an empty list. MSG is not shown, and
                            // the empty layout takes the list's place.
                            listView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    catch(JSONException ex)
                    {
                        // A malformed reply shows the parser's message, and the list stays as it
                        // was.
                        Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    private class PartyAdapter extends ArrayAdapter<MemberInfo>
    {
        /**
         * This is an alias of fileList, so rows the handler appends appear after
         * notifyDataSetChanged.
         */
        private ArrayList<MemberInfo> items;

    	public PartyAdapter(Context context, int textViewResourceId, ArrayList<MemberInfo> items)
        {
            super(context, textViewResourceId, items);
            this.items = items;
        }
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            
            // Only a null convertView inflates a new party_listitem. Recycled rows keep their old
            // view and get a new image request.
            if (v == null) 
            {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.party_listitem, null);
            }

            try
            {
                MemberInfo item = items.get(position);
                
                if (item != null)
                {
                    ImageView imageView = v.findViewById(R.id.imageView);
                    if (imageView != null)
                    {
                        // The row's image is requested from ImageCache using the FILENAME value;
                        // fetching and caching are left to ImageCache.
                        ImageCache.loadImage(item.getNickname(), imageView);

                        // The image is made non-focusable and non-clickable, so the tap reaches
                        // the row and the list's item click listener.
                        imageView.setFocusable(false);
                        imageView.setClickable(false);
                    }
                }
            }
            catch(Exception e)
            {
            }
            
            return v;
        }
    }
}
