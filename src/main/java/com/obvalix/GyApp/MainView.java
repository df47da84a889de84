/*
 * Home screen activity that fills its layout from values already held in AppConfig (recommendation
 * and meeting counts, d-day, next meeting day and time) and shows a randomly picked tip. It then
 * checks for an update, registers the push token and requests the main data. Replies to the data
 * request come back through resultHandler on the UI thread and replace the meeting result text.
 * Tapping the count views, the meeting button or the result text opens another activity and
 * finishes this one. A one-time popup is scheduled when AppConfig.mainPop is "Y" and the stored
 * LOGINYN flag is still "N".
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.ConfirmDialog;
import app.media.HttpPostThread;
import app.media.NavActivity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainView extends NavActivity implements View.OnClickListener {
    TextView resultText;
    TextView recommCountView;
    TextView meetingCountView;
    RelativeLayout meetingLayout;
    TextView noticeView;
    TextView detailView;
    TextView summaryView;
    ConfirmDialog updateDialog;
    Dialog progressDialog = null;
    /**
     * Shared by updateCounters, so one value drives both count views and is incremented once per
     * call.
     */
    private int counter = 0;

    /**
     * The message content is ignored, so any message opens PopUpInfoView; sending it through a
     * handler lets onCreate delay the launch by 500 ms.
     */
    Handler popUpHandler = new Handler() {
        public void handleMessage(Message msg) {
            Intent intent = new Intent(MainView.this,
                    PopUpInfoView.class);
            startActivity(intent);
        }
    };

    /**
     * Each branch starts its target with a left-slide animation and then finishes this activity,
     * so pressing back in the target does not return here. The recommendation count leads to
     * ReCommView, and the meeting count, the meeting button and the result text all lead to
     * MeetingView.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 추천하기
            if (v.getId() == R.id.recomm_count) {
                Intent intent = new Intent(getApplicationContext(),
                        ReCommView.class);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                finish();
            }
            if (v.getId() == R.id.meeting_count) {
                Intent intent = new Intent(getApplicationContext(),
                        MeetingView.class);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                finish();
            }

            if (v.getId() == R.id.main_meetingButton) {
                Intent intent = new Intent(getApplicationContext(),
                        MeetingView.class);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                finish();
            }

            if (v.getId() == R.id.result_meeting) {
                Intent intent = new Intent(getApplicationContext(),
                        MeetingView.class);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                finish();
            }
        }
    };

    /**
     * Dismisses the progress dialog only if one has been assigned, then moves the counters forward
     * one step for each message.
     */
    Handler dismissHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (progressDialog != null)
                progressDialog.dismiss();
            updateCounters();
        }
    };

    /**
     * Sends the stored credentials to the main-read API on a new HttpPostThread and leaves the
     * last three parameters null. The reply arrives later in resultHandler, so resultText is not
     * yet set when this method returns.
     */
    public void loadData() {
        HttpPostThread httpThread = null;

        httpThread = new HttpPostThread(resultHandler);
        httpThread.setParams(getString(R.string.api_read_main),
                AppConfig.userId,
                AppConfig.userPw,
                null,
                null,
                null);
        httpThread.start();
    }

    /**
     * Each view shows the counter only while it is at most that view's target parsed from
     * AppConfig. For example, with recommCount "3" and meetCount "5", successive calls show 0 to 3
     * and 0 to 5; after that the counter keeps growing but nothing changes on screen. Both strings
     * must parse as integers, or parseInt throws NumberFormatException.
     */
    public void updateCounters() {
        if (counter <= Integer.parseInt(AppConfig.recommCount)) {
            recommCountView.setText(String.valueOf(counter));
        }
        if (counter <= Integer.parseInt(AppConfig.meetCount)) {
            meetingCountView.setText(String.valueOf(counter));
        }
        counter++;
    }

    /**
     * Receives the reply to the push-token registration and does nothing with it, so the user sees
     * no result of that request.
     */
    Handler tokenHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Created during activity construction with the default constructor, so it is bound to the
     * main looper and may update views directly.
     */
    Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // The error text arrives in the bundle under "Result" and is shown as a long
                // toast.
                case -1000:
                    Bundle bundle = msg.getData();
                    String result = bundle.getString("Result");
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                    break;
                case 1000:  // api 성공 시
                    try {
                        Bundle resultData = msg.getData();
                        String resultJson = resultData.getString("Result");
                        // The reply must be a JSON array whose first element holds the status in
                        // RESULT and a message in MSG. Only when RESULT is "OK" is the second
                        // element read; its MSG is decrypted and displayed. Any other status
                        // leaves the text unchanged. A missing key or element throws
                        // JSONException, whose message is toasted.
                        JSONArray jsonArray = new JSONArray(resultJson);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        String checkYn = jsonObject.getString("RESULT");
                        String errorMessage = jsonObject.getString("MSG");
                        if (checkYn.equals("OK")) {
                            JSONObject messageObject = jsonArray.getJSONObject(1);
                            String data = HttpPostThread.decrypt(messageObject.getString("MSG"));
                            resultText.setText(data);
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    public void registerPushToken(){

        // The token arrives asynchronously, and a failed task is dropped without notice. The
        // credentials are read when the task completes, not when this method is called.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token

                        // The logged-in member's, also when "keep me logged in" stored nothing
                        String userId = AppConfig.userId;
                        String userPw = AppConfig.userPw;
                        String firebasePushToken = task.getResult();

                        // An empty or null token is not sent. Otherwise it goes to the push-token
                        // API with the credentials, and the reply is delivered to tokenHandler.
                        if (!TextUtils.isEmpty(firebasePushToken)) {
                            HttpPostThread httpThread = null;

                            httpThread = new HttpPostThread(tokenHandler);
                            httpThread.setParams(getString(R.string.api_set_pushtoken),
                                    userId,
                                    userPw,
                                    firebasePushToken,
                                    null,
                                    null);
                            httpThread.start();

                        }

                    }
                });

    }

    /**
     * Compares the installed versionName with AppConfig.version through SettingView.isUpToDate and
     * returns when that reports up to date. Otherwise a ConfirmDialog offers two listeners: one
     * dismisses the dialog and closes this screen, the other opens the market details page for
     * this package and then closes it. Either choice finishes the activity. Any exception,
     * including a missing package, is only printed.
     */
    public void checkForUpdate() {
        PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo("com.obvalix.GyApp", PackageManager.GET_META_DATA);

            if(SettingView.isUpToDate(packageInfo.versionName, AppConfig.version)){
                return;
            }else{
                updateDialog = new ConfirmDialog(this,this, 20,
                        "업데이트",
                        "최신버전이 업데이트되었습니다.\n 지금 설치하시겠습니까?",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateDialog.dismiss();
                                finish();
                            }
                        }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.
                                parse("market://details?id=" + getPackageName()));
                        startActivity(intent);
                        finish();
                    }
                });
                updateDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackPressed() {
        // Back handling goes to NavActivity.exitOnDoubleBack instead of the default finish.
        super.exitOnDoubleBack(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires requestWindowFeature before setContentView, and the views can only be
        // looked up after the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_view);

        resultText = findViewById(R.id.result_meeting);
        resultText.setOnClickListener(menuClickListener);

        recommCountView = findViewById(R.id.recomm_count);
        recommCountView.setText(AppConfig.recommCount);
        recommCountView.setOnClickListener(menuClickListener);

        meetingCountView = findViewById(R.id.meeting_count);
        meetingCountView.setText(AppConfig.meetCount);
        meetingCountView.setOnClickListener(menuClickListener);

        meetingLayout = findViewById(R.id.main_meetingButton);
        meetingLayout.setOnClickListener(menuClickListener);

        // When dDay is "X", the label switches to the last-meeting wording and the notice row is
        // hidden, but noticeView still receives "X" below.
        if(AppConfig.dDay.equals("X")){
            TextView textView = findViewById(R.id.textView5);
            textView.setText("마지막 미팅일");

            LinearLayout layout = findViewById(R.id.layout_noticetext);
            layout.setVisibility(View.INVISIBLE);
        }
        noticeView = findViewById(R.id.notice_text);
        noticeView.setText(AppConfig.dDay);

        detailView = findViewById(R.id.detail_text);
        detailView.setText(AppConfig.nextMeetDay);

        summaryView = findViewById(R.id.summary_text);
        summaryView.setText(AppConfig.nextMeetTime);

        // navigation menu
        super.setupPage("HOME");

        Random random = new Random();
        // The bound is 6, so case_number ranges from 0 to 5 and every value has a case; for
        // example, 3 selects the outfit tip.
        int case_number = random.nextInt((5-0)+1)+0;
        TextView tipText = findViewById(R.id.tip_text);
        switch(case_number){
            case 0:
                tipText.setText("Tip: 첫 만남의 기본은 시간약속인거… 아시죠?");
                break;
            case 1:
                tipText.setText("Tip: 첫 만남의 기본은 시간약속인거… 아시죠?");
                break;
            case 2:
                tipText.setText("Tip: 상대방의 기본적인 프로필은 숙지하셨나요?");
                break;
            case 3:
                tipText.setText("Tip: 의상과 액세서리는 미리미리 준비해두세요.");
                break;
            case 4:
                tipText.setText("Tip: 미팅 코스와 동선,주차여부까지 미리 확인~");
                break;
            case 5:
                tipText.setText("Tip: 편안하게 나눌 수 있는 대화 주제들을 준비");
                break;
        }

        // checkForUpdate runs synchronously and may show its dialog over the filled screen. The
        // next two calls only start background work, so neither blocks onCreate.
        checkForUpdate();
        registerPushToken();
        loadData();

        // The popup is scheduled only when mainPop is "Y" and LOGINYN in the private "config"
        // preferences is still "N", which is also the default when the key is absent. LOGINYN is
        // then set to "Y" in either case, so later launches skip the popup; apply writes in the
        // background.
        if(AppConfig.mainPop.equals("Y")){
            SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
            String myLoginYn = pref.getString("LOGINYN","N");
            if("N".equals(myLoginYn)){
                popUpHandler.sendEmptyMessageDelayed(0, 500);
            }

            SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
            editor.putString("LOGINYN","Y");
            editor.apply();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
