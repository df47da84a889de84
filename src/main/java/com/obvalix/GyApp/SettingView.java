/*
 * Runs the settings screen: it shows whether the installed version is current, five
 * push-notification switches, a store link and logout. The switch icons are drawn from the
 * AppConfig push flags. A tap sets settingKey and settingValue and calls updateSetting, which
 * starts an HttpPostThread. resultHandler then takes the five flags the server returns, writes all
 * of them into AppConfig and redraws every switch. The local flags change only from that reply,
 * never on the tap itself. Logout blanks the saved login preferences and opens LoginView.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.HttpPostThread;
import app.media.NavActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingView extends NavActivity {

    /**
     * The installed version, as the package names it.
     */
    String appVersion;

    /**
     * Clickable switch icons. Each image reflects the matching AppConfig flag and shows on only
     * for Y.
     */
    ImageView profileIcon, meetingIcon, counselIcon, partyIcon, eventIcon;
    Button logoutButton;

    /**
     * Key and Y/N value of the switch being changed. The click listener sets them and
     * updateSetting reads them, so they must be set before it is called.
     */
    String settingKey, settingValue;

    /**
     * Holds the spinner that updateSetting shows; resultHandler dismisses it.
     */
    Dialog progressDialog = null;

    /**
     * Back starts MainView explicitly with a slide animation and finishes settings.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(SettingView.this, MainView.class);
        startActivity(intent);
        overridePendingTransition(R.anim.animation3, R.anim.animation2);
        finish();
    }

    // Compares dotted versions part by part as numbers, so "1.10" is newer than "1.9"; a missing
    // part counts as 0. A version that is not such a number asks for no update.
    static boolean isUpToDate(String installed, String latest) {
        // For example, installed 1.2 against latest 1.2.1 compares 1=1, then 2=2, then a missing 0
        // against 1, so it returns false and the update text shows. 2.0 against 1.9 returns true
        // at the first part.
        String[] have = installed.split("\\.");
        String[] want = latest.split("\\.");
        try {
            for (int i = 0; i < Math.max(have.length, want.length); i++) {
                int a = i < have.length ? Integer.parseInt(have[i]) : 0;
                int b = i < want.length ? Integer.parseInt(want[i]) : 0;
                if (a != b) {
                    return a > b;
                }
            }
        } catch (NumberFormatException e) {
            return true;
        }
        // All parts are equal, so the installed version counts as current.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_view);

        super.setupPage("SETTING");

        TextView currentVersion = findViewById(R.id.current_version);
        TextView latestVersion = findViewById(R.id.latest_version);

        LinearLayout marketLayout = findViewById(R.id.direct_market);
        marketLayout.setOnClickListener(settingClickListener);

        PackageManager pm = this.getPackageManager();
        PackageInfo pi;
        try {
            // The version is read under this fixed package name. If the lookup fails, both labels
            // keep their layout text and appVersion stays null.
            pi = pm.getPackageInfo("com.obvalix.GyApp", PackageManager.GET_META_DATA);
            appVersion = pi.versionName;
            // AppConfig.version is the latest version the app knows of; the comparison decides
            // which text currentVersion gets.
            if (isUpToDate(appVersion, AppConfig.version)) {
                currentVersion.setText("버전 정보 - 현재 최신 버전입니다.");
            } else {
                currentVersion.setText("업데이트 필요! 최신버전  V " + AppConfig.version);
                currentVersion.setTextColor(Color.parseColor("#fe49af"));
                latestVersion.setTextColor(Color.parseColor("#fe49af"));
            }

            // In both branches, latestVersion displays the installed version, not
            // AppConfig.version.
            latestVersion.setText("V " + appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        profileIcon = findViewById(R.id.push_profile_icon);
        meetingIcon = findViewById(R.id.push_meeting_icon);
        counselIcon = findViewById(R.id.push_counsel_icon);
        partyIcon = findViewById(R.id.push_party_icon);
        eventIcon = findViewById(R.id.push_event_icon);

        logoutButton = findViewById(R.id.logout_button);

        // Any flag other than Y draws the off image.
        if (AppConfig.pushProfile.equals("Y")) {
            profileIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
        } else {
            profileIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
        }

        if (AppConfig.pushMeeting.equals("Y")) {
            meetingIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
        } else {
            meetingIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
        }

        if (AppConfig.pushCounsel.equals("Y")) {
            counselIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
        } else {
            counselIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
        }

        if (AppConfig.pushParty.equals("Y")) {
            partyIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
        } else {
            partyIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
        }

        if (AppConfig.pushEvent.equals("Y")) {
            eventIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
        } else {
            eventIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
        }

        // One listener serves all the switches, the store link and logout, and dispatches on the
        // view id.
        profileIcon.setOnClickListener(settingClickListener);
        meetingIcon.setOnClickListener(settingClickListener);
        counselIcon.setOnClickListener(settingClickListener);
        partyIcon.setOnClickListener(settingClickListener);
        eventIcon.setOnClickListener(settingClickListener);
        logoutButton.setOnClickListener(settingClickListener);

    }

    private View.OnClickListener settingClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.direct_market:
                    // Opens the store page for this package and closes settings.
                    Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(goMarket);
                    finish();
                    break;

                case R.id.push_profile_icon:
                    settingKey = "Profile";
                    // The requested value flips N to Y and anything else to N. AppConfig is not
                    // changed until the server replies.
                    settingValue = (AppConfig.pushProfile.equals("N")) ? "Y" : "N";
                    updateSetting();
                    break;

                case R.id.push_meeting_icon:
                    settingKey = "Meeting";
                    settingValue = (AppConfig.pushMeeting.equals("N")) ? "Y" : "N";
                    updateSetting();
                    break;

                case R.id.push_counsel_icon:
                    settingKey = "Counsel";
                    settingValue = (AppConfig.pushCounsel.equals("N")) ? "Y" : "N";
                    updateSetting();
                    break;

                case R.id.push_party_icon:
                    settingKey = "Party";
                    settingValue = (AppConfig.pushParty.equals("N")) ? "Y" : "N";
                    updateSetting();
                    break;

                case R.id.push_event_icon:
                    settingKey = "Event";
                    settingValue = (AppConfig.pushEvent.equals("N")) ? "Y" : "N";
                    updateSetting();
                    break;

                case R.id.logout_button:
                    SharedPreferences myPrefs = getSharedPreferences("config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = myPrefs.edit();

                    // The saved credentials and the auto-login flag are blanked with empty strings
                    // rather than removed. commit writes them synchronously before LoginView
                    // starts.
                    editor.putString("autologin", "");
                    editor.putString("my_userid", "");
                    editor.putString("my_userpw", "");
                    editor.commit();

                    Intent login = new Intent(getApplicationContext(), LoginView.class);
                    startActivity(login);
                    finish();
                    break;
            }
        }
    };

    /**
     * Sends the single key and value from settingKey and settingValue with the stored credentials.
     * The reply arrives on resultHandler, which also dismisses the spinner.
     */
    public void updateSetting() {
        progressDialog = new Dialog(SettingView.this, R.style.TransparentDialog);
        progressDialog.setCancelable(true);
        progressDialog.addContentView(new ProgressBar(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressDialog.show();

        HttpPostThread thread = new HttpPostThread(resultHandler);
        thread.setParams(getString(R.string.URL_PHP_SETTING_EACH), AppConfig.userId, AppConfig.userPw, settingKey, settingValue, null);
        thread.start();
    }


    /**
     * what 1000 carries the JSON under Result and -1000 carries an error text; the spinner is
     * dismissed first either way.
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

                        JSONArray jsonArray = new JSONArray(jsonString);

                        JSONObject headObject = jsonArray.getJSONObject(0);

                        String result = headObject.getString("RESULT");
                        String message = headObject.getString("MSG");

                        if (result.equals("OK")) {

                            // Element 1 holds all five current flags, not just the one that
                            // changed, so every AppConfig flag and every icon is replaced from the
                            // server's state.
                            JSONObject jsonObject = jsonArray.getJSONObject(1);

                            String profile = jsonObject.getString("PROFILE");
                            String meet = jsonObject.getString("MEETING");
                            String counsel = jsonObject.getString("COUNSEL");
                            String party = jsonObject.getString("PARTY");
                            String event = jsonObject.getString("EVENT");

                            AppConfig.pushProfile = profile;
                            AppConfig.pushMeeting = meet;
                            AppConfig.pushCounsel = counsel;
                            AppConfig.pushParty = party;
                            AppConfig.pushEvent = event;

                            if (profile.equals("Y")) {
                                profileIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                            } else {
                                profileIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                            }

                            if (meet.equals("Y")) {
                                meetingIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                            } else {
                                meetingIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                            }

                            if (counsel.equals("Y")) {
                                counselIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                            } else {
                                counselIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                            }

                            if (party.equals("Y")) {
                                partyIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                            } else {
                                partyIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                            }

                            if (event.equals("Y")) {
                                eventIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                            } else {
                                eventIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                            }

                        } else {
                            // A non-OK header shows MSG and leaves the flags and icons untouched.
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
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
}
