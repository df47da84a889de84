/*
 * Shows the member's recommendation list and gates AI-sourced profiles behind an agreement step.
 * loadRecommendations empties the lists, shows a spinner and starts an HttpPostThread with the
 * stored user id and password. resultHandler parses the JSON reply, copies the rows into items and
 * then into the adapter, and shows an agreement banner if any row has AIAGREE set to Y. A tap
 * opens ReCommProfileView, except that an expired row only shows a toast and an AI row before
 * agreement opens PopUpAIView. If that popup returns action 2, an agreement request goes out and
 * agreeHandler opens the profile tapped earlier, which is kept in selectedPosition.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.HttpPostThread;
import app.media.MemberInfo;
import app.media.NavActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

public class ReCommView extends NavActivity {

    private ListView listView;
    private LinearLayout aiAgreeLayout;

    /**
     * Holds the last action code PopUpAIView returned through onActivityResult; only the value 2
     * leads to an agreement request.
     */
    int actionCode = 0;
    /**
     * Holds the row index tapped when the AI popup was opened. agreeHandler reads it to open that
     * profile after agreement and then resets it to 0. It indexes items, so a reload between the
     * tap and the reply would make it point into the new list.
     */
    int selectedPosition = 0;
    /**
     * Holds the spinner that loadRecommendations shows; resultHandler dismisses it on any message.
     */
    Dialog progressDialog = null;
    /**
     * Stays N until the server reports or accepts AI agreement, then becomes Y. While it is N, a
     * tap on a row whose METHOD is ai goes to the popup instead of the profile.
     */
    String aiAgree;

    /**
     * Holds the rows parsed from the last reply, in server order. The adapter holds a separate
     * list filled with the same objects in the same order, so one position indexes both.
     */
    private ArrayList<MemberInfo> items = null;
    private RecommAdapter adapter = null;
    private Thread worker = null;

    private TextView agreeDateText;

    /**
     * Back starts MainView explicitly with a slide animation and finishes this screen, rather than
     * just popping the back stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(ReCommView.this, MainView.class);
        startActivity(intent);
        overridePendingTransition(R.anim.animation3, R.anim.animation2);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recomm_view);

        super.setupPage("RECOMM");

        listView = findViewById(R.id.recomm_list);


        // The adapter keeps this first list. items is replaced below, so from then on the activity
        // and the adapter hold separate lists.
        items = new ArrayList<MemberInfo>();
        adapter = new RecommAdapter(this, R.layout.member_row, items);
        listView.setAdapter(adapter);

        listView = findViewById(R.id.recomm_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the tapped row blue before the tap is routed.
                view.setBackgroundColor(Color.BLUE);
                handleItemClick(parent, view, position, id);
            }
        });

        aiAgreeLayout = findViewById(R.id.aiagree_layout);
        agreeDateText = findViewById(R.id.aiagree_date);

        // Starts at N; resultHandler or agreeHandler may later raise it to Y.
        aiAgree = "N";

        items = new ArrayList<MemberInfo>();
        // Runs on every creation; the rows arrive later on resultHandler.
        loadRecommendations();

    }

    /**
     * List item click handler
     */
    void handleItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position comes from the adapter, whose list mirrors items, so the same index finds
        // the tapped member.
        MemberInfo item = items.get(position);

        // hobby holds PASSDAYING. A value of X marks a profile past its viewing window (the toast
        // names 14 days), and such a profile is never opened.
        if (item.getHobby().equals("X")) {
            Toast.makeText(getApplicationContext(), "14일이 지난 프로필은 조회할 수 없습니다.", Toast.LENGTH_SHORT).show();
        } else {
            // height holds METHOD. An ai row before agreement is parked in selectedPosition, and
            // PopUpAIView is started with request code 0, which onActivityResult checks.
            if (item.getHeight().equals("ai") && "N".equals(aiAgree)) {
                selectedPosition = position;
                Intent intent = new Intent(getApplicationContext(), PopUpAIView.class);
                startActivityForResult(intent, 0);
            } else {
                // The profile screen receives the member key (IDX, stored in email) and the
                // INSDATE value (stored in birthYear) as its title.
                Intent intent = new Intent(getApplicationContext(), ReCommProfileView.class);
                intent.putExtra("FROM", "RECOM");
                intent.putExtra("IDX", item.getEmail());
                intent.putExtra("TITLE", item.getBirthYear());
                startActivity(intent);
                overridePendingTransition(R.anim.animation1, R.anim.animation2);
            }
        }
    }

    /**
     * Binds one MemberInfo to each member_row view and reuses convertView when one is given. Any
     * exception while binding is swallowed, so the row is returned as far as it was filled.
     */
    private class RecommAdapter extends ArrayAdapter<MemberInfo> {

        private ArrayList<MemberInfo> items;

        public RecommAdapter(Context context, int textViewResourceId, ArrayList<MemberInfo> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.member_row, null);
            }
            try {
                MemberInfo item = items.get(position);
                if (item != null) {
                    ImageView imageCell = v.findViewById(R.id.recomm_img);
                    TextView nicknameCell = v.findViewById(R.id.nickname_cell);
                    TextView infoCell = v.findViewById(R.id.info_cell);
                    TextView regionCell = v.findViewById(R.id.region_cell);
                    ImageView newFlagCell = v.findViewById(R.id.new_flag);

                    if (nicknameCell != null) {
                        nicknameCell.setText(item.getNickname());
                        nicknameCell.setFocusable(false);
                        nicknameCell.setClickable(false);
                    }
                    LinearLayout rowLayout = v.findViewById(R.id.user_row);
                    if (rowLayout != null) {
                        // nickname holds NUM, which is parsed as an integer to stripe the rows:
                        // NUM 3 leaves remainder 1 and gives a white row, while NUM 4 gives a
                        // light grey row. A non-numeric NUM throws, and the catch stops binding at
                        // this point.
                        if (!(Integer.parseInt(item.getNickname()) % 2 == 0)) {
                            rowLayout.setBackgroundColor(Color.rgb(255, 255, 255));
                        } else {
                            rowLayout.setBackgroundColor(Color.rgb(245, 245, 245));
                        }
                    }
                    if (infoCell != null) {
                        infoCell.setText(item.getBirthYear());
                        infoCell.setFocusable(false);
                        infoCell.setClickable(false);
                    }
                    if (regionCell != null) {
                        regionCell.setText(item.getJob());
                        regionCell.setFocusable(false);
                        regionCell.setClickable(false);

                        // region holds MEETINGYN, which picks the status text colour: O is green,
                        // X is blue, an empty value is red, and R or anything else is grey.
                        if (item.getRegion().equals("O")) {
                            regionCell.setTextColor(Color.rgb(83, 149, 18));
                        } else if (item.getRegion().equals("X")) {
                            regionCell.setTextColor(Color.rgb(59, 139, 237));
                        } else if (item.getRegion().equals("R")) {
                            regionCell.setTextColor(Color.rgb(153, 153, 153));
                        } else if (item.getRegion().equals("")) {
                            regionCell.setTextColor(Color.rgb(237, 59, 59));
                        } else {
                            regionCell.setTextColor(Color.rgb(153, 153, 153));
                        }
                    }

                    // Expired rows (PASSDAYING X) get the off icon, grey text and a hidden new
                    // flag. Other rows get the on icon, dark text, the status colour again and a
                    // visible flag. Both branches set every cell, so a recycled view carries no
                    // look over from its previous row.
                    if (item.getHobby().equals("X")) {
                        imageCell.setImageDrawable(getResources().getDrawable(R.drawable.profile_off));
                        nicknameCell.setTextColor(Color.rgb(153, 153, 153));
                        infoCell.setTextColor(Color.rgb(153, 153, 153));
                        regionCell.setTextColor(Color.rgb(153, 153, 153));
                        newFlagCell.setVisibility(View.INVISIBLE);
                    } else {
                        imageCell.setImageDrawable(getResources().getDrawable(R.drawable.profile_on));
                        nicknameCell.setTextColor(Color.rgb(68, 68, 68));
                        infoCell.setTextColor(Color.rgb(68, 68, 68));
                        if (item.getRegion().equals("O")) {
                            regionCell.setTextColor(Color.rgb(83, 149, 18));
                        } else if (item.getRegion().equals("X")) {
                            regionCell.setTextColor(Color.rgb(59, 139, 237));
                        } else if (item.getRegion().equals("R")) {
                            regionCell.setTextColor(Color.rgb(153, 153, 153));
                        } else if (item.getRegion().equals("")) {
                            regionCell.setTextColor(Color.rgb(237, 59, 59));
                        } else {
                            regionCell.setTextColor(Color.rgb(153, 153, 153));
                        }
                        newFlagCell.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
            }

            return v;
        }
    }

    /**
     * Empties both lists before the request so the reply starts from nothing. The loop removes
     * paired entries, and the clear calls then drop whatever remains.
     */
    void loadRecommendations() {

        for (int i = 0; i < items.size(); i++) {
            adapter.remove(items.get(i));
            items.remove(i);
        }

        adapter.clear();
        items.clear();

        // The spinner is cancelable, so the user may dismiss it while the request runs;
        // resultHandler dismisses it in any case.
        progressDialog = new Dialog(ReCommView.this, R.style.TransparentDialog);
        progressDialog.setCancelable(true);
        progressDialog.addContentView(new ProgressBar(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressDialog.show();

        // The thread reports back through resultHandler; the last three parameters are null for
        // this request.
        HttpPostThread thread = new HttpPostThread(resultHandler);
        thread.setParams(getString(R.string.URL_PHP_RECOMM), AppConfig.userId, AppConfig.userPw, null, null, null);
        thread.start();
    }

    /**
     * what 1000 carries the JSON reply and -1000 carries an error text, both under the Result key.
     * The spinner is dismissed first in either case.
     */
    Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            switch (msg.what) {
                case 1000:
                    try {

                        Bundle bundle = msg.getData();
                        String jsonString = bundle.getString("Result");

                        // In the reply, element 0 is a header with RESULT and MSG, and elements 1
                        // onward are member rows. A missing key or a reply that is not an array
                        // lands in the JSONException toast.
                        JSONArray jsonArray = new JSONArray(jsonString);

                        JSONObject headObject = jsonArray.getJSONObject(0);

                        String result = headObject.getString("RESULT");
                        String message = headObject.getString("MSG");

                        if (result.equals("OK")) {

                            // Starts at 1 to skip the header. Each field goes into a MemberInfo
                            // setter whose name does not match it: IDX to email, NUM to nickname,
                            // INSDATE to birthYear, MEETINGYN to region, MEETINGYNING to job,
                            // PASSDAYING to hobby and METHOD to height. getView and
                            // handleItemClick read the fields back through those setters' getters.
                            for (int i = 1; i < jsonArray.length(); i++) {

                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                String list_idx = jsonObject.getString("IDX");
                                String list_num = jsonObject.getString("NUM");
                                String list_insdate = jsonObject.getString("INSDATE");
                                String list_status = jsonObject.getString("MEETINGYN");
                                String list_job = jsonObject.getString("MEETINGYNING");
                                String list_hobby = jsonObject.getString("PASSDAYING");
                                String list_method = jsonObject.getString("METHOD");

                                String list_aiAgree = jsonObject.getString("AIAGREE");
                                String list_aiAgreeDate = jsonObject.getString("AIAGREEDATE");

                                // Any single row with AIAGREE Y shows the banner and sets aiAgree.
                                // Rows with other values never set it back to N.
                                if ("Y".equals(list_aiAgree)) {

                                    aiAgreeLayout.setVisibility(View.VISIBLE);
                                    agreeDateText.setText(list_aiAgreeDate + " 동의 하였습니다.");

                                    aiAgree = list_aiAgree;
                                }

                                MemberInfo mInfo = new MemberInfo();
                                mInfo.setEmail(list_idx);
                                mInfo.setNickname(list_num);
                                mInfo.setBirthYear(list_insdate);
                                mInfo.setRegion(list_status);
                                mInfo.setJob(list_job);
                                mInfo.setHobby(list_hobby);
                                mInfo.setHeight(list_method);
                                items.add(mInfo);
                            }


                            // Rows are copied into the adapter only after parsing finishes, and
                            // one notify then redraws the list.
                            if (items != null) {
                                if (items.size() > 0) {
                                    for (int j = 0; j < items.size(); j++) {
                                        adapter.add(items.get(j));
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();

                        } else {
                            // A non-OK header hides the list and shows the empty-list warning; MSG
                            // is not displayed.
                            listView.setVisibility(View.GONE);
                            LinearLayout noListWarning = findViewById(R.id.recomm_nolist_warning);
                            noListWarning.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    break;

                case -1000:
                    Bundle bundle = msg.getData();
                    String message = bundle.getString("Result");
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };

    /**
     * Handles the reply to the agreement request. On OK it reads the agreement date from the
     * INSDATE of element 1, shows the banner, and sets aiAgree to Y so later AI taps go straight
     * through. It then opens the profile saved in selectedPosition. Unlike resultHandler, it uses
     * no spinner and shows its messages as long toasts.
     */
    @SuppressLint("HandlerLeak")
    Handler agreeHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1000:
                    try {

                        Bundle bundle = msg.getData();
                        String jsonString = bundle.getString("Result");

                        JSONArray jsonArray = new JSONArray(jsonString);

                        JSONObject headObject = jsonArray.getJSONObject(0);

                        String result = headObject.getString("RESULT");
                        String message = headObject.getString("MSG");

                        if (result.equals("OK")) {

                            JSONObject jsonObject = jsonArray.getJSONObject(1);
                            String aiAgreeDate = jsonObject.getString("INSDATE");

                            aiAgreeLayout.setVisibility(View.VISIBLE);
                            agreeDateText.setText(aiAgreeDate + " 동의 하였습니다.");
                            aiAgree = "Y";

                            MemberInfo item = items.get(selectedPosition);

                            Intent intent = new Intent(getApplicationContext(), ReCommProfileView.class);
                            intent.putExtra("FROM", "RECOM");
                            intent.putExtra("IDX", item.getEmail());
                            intent.putExtra("TITLE", item.getBirthYear());
                            startActivity(intent);
                            overridePendingTransition(R.anim.animation1, R.anim.animation2);
                            selectedPosition = 0;
                        } else {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    break;

                case -1000:
                    Bundle bundle = msg.getData();
                    String message = bundle.getString("Result");
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    break;
            }

        }
    };

    /**
     * Handles only request 0 (the AI popup) returned with RESULT_OK. The popup's int extra action
     * must be 2 to send agreement. Any other action, or a cancel, leaves aiAgree at N and opens
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                Bundle resultExtras = data.getExtras();
                actionCode = resultExtras.getInt("action");

                if (actionCode == 2) {
                    // Agreement is posted with Y as the first extra parameter; agreeHandler then
                    // completes the tap that started the popup.
                    HttpPostThread thread = new HttpPostThread(agreeHandler);
                    thread.setParams(getString(R.string.URL_PHP_AI_AGREE), AppConfig.userId, AppConfig.userPw, "Y", null, null);
                    thread.start();
                }
            }
        }
    }

}
