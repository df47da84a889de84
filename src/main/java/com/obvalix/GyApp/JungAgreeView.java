/*
 * Shows a member's full-membership agreement screen, loads their current consent state from the
 * server and sends new consent. onCreate picks the basic or extended layout from AppConfig.gYn,
 * shows a progress dialog and starts an HttpPostThread whose reply reaches resultHandler. That
 * handler fills in the terms text, the prices and the per-item agreement dates, and stores the Y/N
 * flags in fields. The agree button reads those flags to decide which checkboxes must be ticked,
 * then posts through finishHandler, which reopens this screen on success so the saved state is
 * loaded again. The next button uses the rejoin flag from the same reply, and onTouch lets the
 * inner scroll views scroll inside their parent.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.HttpPostThread;
import app.media.NavActivity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTouchListener so that one onTouch method can serve all five terms scroll views
 * registered in onCreate.
 */
public class JungAgreeView extends NavActivity implements View.OnTouchListener {

    @Override
    public void onBackPressed() {
        // Back does not return to whatever screen opened this one: it always starts MainView with
        // a left-in animation and finishes this activity.
        Intent intent = new Intent(this, MainView.class);
        startActivity(intent);
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
        finish();
    }

    LinearLayout basicLayout, extendedLayout;
    TextView titleText, serviceTypeText, minMatchCountText, jungSetPriceText;
    CheckBox agreeJungCheck, agreeGyCheck, agreeCertCheck, agreeSafeCheck;
    TextView agreeJungDate, agreeGyDate, agreeCertDate, agreeSafeDate;
    TextView yakJoinText, yakJoinDate;
    LinearLayout yakJoinRow1, yakJoinRow2, yakJoinRow3, yakJoinLayout;
    Button nextButton, agreeButton;
    Dialog progressDialog = null;
    /**
     * Server flags as strings, normally "Y" or "N". Each stays null until resultHandler parses a
     * successful info reply, and the click listener's checks rely on that.
     */
    String agreeJungYn, agreeGyYn, agreeCertYn, agreeSafeYn, yakJoinYn, rejoinYn;

    ScrollView scrollView1, scrollView2, scrollView3, scrollView4, scrollView5;

    LinearLayout extLayout1, extLayout2, extLayout3;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE stops screenshots and hides the window content in the recent-apps preview
        // while the member's terms and prices are shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_jung_agree);

        // The setupPage call comes after setContentView, so the inherited navigation code can find
        // views in this layout.
        this.setupPage("JUNG");

        basicLayout = findViewById(R.id.basicContentsLayout);
        extendedLayout = findViewById(R.id.extendedContentsLayout);

        titleText = findViewById(R.id.titleText);

        serviceTypeText = findViewById(R.id.serviceType);					// 서비스 구분
        minMatchCountText = findViewById(R.id.minmatchCnt);				// 최소 매칭 횟수
        jungSetPriceText = findViewById(R.id.jungSetPriceBasic);				// 가격

        agreeJungCheck = findViewById(R.id.agreeJungCheck);
        agreeJungDate = findViewById(R.id.agreeJungDate);

        agreeGyCheck = findViewById(R.id.agreeGyCheck);							// 회원가입 계약서
        agreeGyDate = findViewById(R.id.agreeGyDate);

        agreeCertCheck = findViewById(R.id.agreeCertCheck);						// 신원인증
        agreeCertDate = findViewById(R.id.agreeCertDate);

        agreeSafeCheck = findViewById(R.id.agreeSafeCheck);
        agreeSafeDate = findViewById(R.id.agreeSafeDate);

        yakJoinText = findViewById(R.id.yakJoinText2);
        yakJoinDate = findViewById(R.id.yakJoinDate);
        yakJoinRow1 = findViewById(R.id.yakJoinRow1);
        yakJoinRow2 = findViewById(R.id.yakJoinRow2);
        yakJoinRow3 = findViewById(R.id.yakJoinRow3);
        yakJoinLayout = findViewById(R.id.yakJoinLayout);

        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(buttonClickListener);

        agreeButton = findViewById(R.id.agreeButton);
        agreeButton.setOnClickListener(buttonClickListener);

        scrollView1 = findViewById(R.id.scrollView1);
        scrollView2 = findViewById(R.id.scrollView2);
        scrollView3 = findViewById(R.id.scrollView3);
        scrollView4 = findViewById(R.id.scrollView4);
        scrollView5 = findViewById(R.id.scrollView5);

        scrollView1.setOnTouchListener(this);
        scrollView2.setOnTouchListener(this);
        scrollView3.setOnTouchListener(this);
        scrollView4.setOnTouchListener(this);
        scrollView5.setOnTouchListener(this);

        // The title is built from the cached AppConfig.userName, so it appears before the server
        // reply arrives.
        titleText.setText(AppConfig.userName + "님의 하늘매칭㈜ 정회원 이용약관");

        extLayout1 = findViewById(R.id.extLayout1);
        extLayout2 = findViewById(R.id.extLayout2);
        extLayout3 = findViewById(R.id.extLayout3);

        // Only the exact value "N" selects the basic layout. Any other value, null included, shows
        // the extended layout and its three extra sections. resultHandler fills the extended
        // fields only when the value is exactly "Y".
        if ("N".equals(AppConfig.gYn)) {

            basicLayout.setVisibility(View.VISIBLE);
            extendedLayout.setVisibility(View.GONE);

            extLayout1.setVisibility(View.GONE);
            extLayout2.setVisibility(View.GONE);
            extLayout3.setVisibility(View.GONE);

        } else {

            basicLayout.setVisibility(View.GONE);
            extendedLayout.setVisibility(View.VISIBLE);

            extLayout1.setVisibility(View.VISIBLE);
            extLayout2.setVisibility(View.VISIBLE);
            extLayout3.setVisibility(View.VISIBLE);

        }

        progressDialog = new Dialog(JungAgreeView.this, R.style.TransparentDialog);
        // The dialog can be cancelled with back, but cancelling does not stop the thread. Its
        // reply still reaches resultHandler, which dismisses the dialog again without harm.
        progressDialog.setCancelable(true);
        progressDialog.addContentView(new ProgressBar(JungAgreeView.this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressDialog.show();
        HttpPostThread ht = new HttpPostThread(resultHandler);
        // Fetches the agreement info with the stored credentials. The three null arguments are
        // unused slots in setParams for this request.
        ht.setParams(getString(R.string.host_page_get_jung_info), AppConfig.userId, AppConfig.userPw, null, null, null);
        ht.start();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @SuppressLint("HandlerLeak")
    Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {

            if (progressDialog != null) progressDialog.dismiss();

            switch (msg.what) {
                case -1000:

                    String mErr = msg.getData().getString("Result");
                    Toast.makeText(getApplicationContext(), mErr, Toast.LENGTH_SHORT).show();
                    break;

                case 1000:

                    try {

                        String sRes = msg.getData().getString("Result");
                        // The reply is a JSON array. Element 0 holds RESULT and MSG, and element 1
                        // holds the data fields read below.
                        JSONArray jsonArray = new JSONArray(sRes);
                        JSONObject jsonObjectStatus = jsonArray.getJSONObject(0);

                        String ret = jsonObjectStatus.getString("RESULT");
                        String retMsg = jsonObjectStatus.getString("MSG");

                        // Any RESULT other than "OK" shows MSG in a dialog and returns early. In
                        // that case every flag field stays null and the screen keeps its layout
                        // defaults.
                        if (!ret.equals("OK")) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(JungAgreeView.this);
                            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.setMessage(retMsg);
                            alert.show();
                            return;
                        }

                        JSONObject jsonObject = jsonArray.getJSONObject(1);

                        serviceTypeText = findViewById(R.id.serviceType);					// 서비스 구분
                        serviceTypeText.setText(jsonObject.getString("SERVICEGUBUN"));
                        minMatchCountText = findViewById(R.id.minmatchCnt);				// 최소 매칭 횟수
                        minMatchCountText.setText(jsonObject.getString("MATCHINGMINCNT"));
                        jungSetPriceText = findViewById(R.id.jungSetPriceBasic);				// 가격
                        jungSetPriceText.setText(jsonObject.getString("JUNGSETPRICE"));

                        // The extended price, terms and gy-contract fields are read only for exact
                        // "Y". If one of these keys is missing, getString throws, the catch shows
                        // a toast, and every later field, including the flags, stays unset.
                        if ("Y".equals(AppConfig.gYn)) {

                            TextView serviceTypeExtText = findViewById(R.id.serviceTypeExt);					// 서비스 구분
                            serviceTypeExtText.setText(jsonObject.getString("SERVICEGUBUN_G"));

                            TextView minMatchCountExtText = findViewById(R.id.minmatchCntExt);				// 최소 매칭 횟수
                            minMatchCountExtText.setText(jsonObject.getString("MATCHINGMINCNT_G"));

                            TextView jungSetPriceExtText = findViewById(R.id.jungSetPriceExt);			// 가격
                            jungSetPriceExtText.setText(jsonObject.getString("JUNGSETPRICE_G"));

                            TextView jungSetPriceExt2Text = findViewById(R.id.jungSetPriceExt2);			// 가격
                            jungSetPriceExt2Text.setText(jsonObject.getString("JUNGSETPRICE_G2"));

                            agreeGyYn = jsonObject.getString("AGREEGYN");				// 회원가입 계약서

                            // For each item already agreed to, the checkbox is swapped for the
                            // date it was agreed, so the member cannot tick it again.
                            if (agreeGyYn.equals("Y")) {

                                agreeGyDate = findViewById(R.id.agreeGyDate);
                                agreeGyDate.setText(jsonObject.getString("AGREEGYNDATE"));

                                agreeGyCheck.setVisibility(View.GONE);
                                agreeGyDate.setVisibility(View.VISIBLE);

                            }

                            TextView contents4text =  findViewById(R.id.contents4Text);
                            contents4text.setText(jsonObject.getString("CONTENTS4"));

                        }

                        TextView contentsText = findViewById(R.id.contents1Text);
                        contentsText.setText(jsonObject.getString("CONTENTS"));
                        TextView contentsText2 = findViewById(R.id.contents2Text);
                        contentsText2.setText(jsonObject.getString("CONTENTS2"));
                        TextView contentsText3 = findViewById(R.id.contents3Text);
                        contentsText3.setText(jsonObject.getString("CONTENTS3"));

                        agreeJungYn = jsonObject.getString("AGREEJUNGYN");
                        if (agreeJungYn.equals("Y")) {										// 약관

                            agreeJungDate = findViewById(R.id.agreeJungDate);
                            agreeJungDate.setText(jsonObject.getString("AGREEJUNGDATE"));

                            agreeJungCheck.setVisibility(View.GONE);
                            agreeJungDate.setVisibility(View.VISIBLE);

                        }

                        agreeCertYn = jsonObject.getString("AGREECERTYN");
                        if (agreeCertYn.equals("Y")) {										// 신원인증

                            agreeCertDate = findViewById(R.id.agreeCertDate);
                            agreeCertDate.setText(jsonObject.getString("AGREECERTDATE"));

                            agreeCertCheck.setVisibility(View.GONE);
                            agreeCertDate.setVisibility(View.VISIBLE);

                        }

                        agreeSafeYn = jsonObject.getString("AGREESAFEYN");

                        if (agreeSafeYn.equals("Y")) {

                            agreeSafeDate = findViewById(R.id.agreeSafeDate);
                            agreeSafeDate.setText(jsonObject.getString("AGREESAFEDATE"));

                            agreeSafeCheck.setVisibility(View.GONE);
                            agreeSafeDate.setVisibility(View.VISIBLE);

                        }

                        yakJoinYn = jsonObject.getString("YAKJOIN");							// 추가약정

                        // The extra-agreement section is only ever made visible here. A value
                        // other than "Y" leaves whatever visibility the layout declares.
                        if (yakJoinYn.equals("Y")) {
                            yakJoinLayout.setVisibility(View.VISIBLE);
                        }

                        String yakJoinString = jsonObject.getString("CONTENTS5");
                        // An empty CONTENTS5 leaves the three extra-agreement rows and their date
                        // as the layout has them. Any non-empty text shows the text, its date and
                        // all three rows.
                        if (!yakJoinString.equals("")) {

                            yakJoinText.setText(yakJoinString);
                            yakJoinDate.setText(jsonObject.getString("YAKJOINDATE"));
                            yakJoinRow1.setVisibility(View.VISIBLE);
                            yakJoinRow2.setVisibility(View.VISIBLE);
                            yakJoinRow3.setVisibility(View.VISIBLE);

                        }

                        // Read last, so a JSONException on any earlier key leaves rejoinYn null.
                        // The next button then treats the member as not eligible.
                        rejoinYn = jsonObject.getString("REJOIN");							// 재가입여부

                        // The whole agreement area, agree button included, is hidden only when the
                        // terms, identity-check and safety flags are all "Y".
                        if (agreeJungYn.equals("Y") && agreeCertYn.equals("Y") && agreeSafeYn.equals("Y")) {	// 모두 동의했으면 동의 영역 숨김
                            LinearLayout agreeLayout = findViewById(R.id.agreeLayout);
                            agreeLayout.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    break;
            }
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (v.getId() == R.id.agreeButton) {
                // A checkbox is required only when its flag is exactly "N". A flag still null,
                // because the info reply failed or has not arrived, does not block the request.
                // The gy contract is checked only when AppConfig.gYn is "Y".
                if (!agreeJungCheck.isChecked() && "N".equals(agreeJungYn)) {
                    Toast.makeText(getApplicationContext(), "정회원 이용약관에 동의하여 주세요", Toast.LENGTH_SHORT).show();
                    agreeJungCheck.requestFocus();
                } else if ("Y".equals(AppConfig.gYn) && !agreeGyCheck.isChecked() && "N".equals(agreeGyYn)) {
                    Toast.makeText(getApplicationContext(), "하늘매칭 회원가입 계약서에 동의하여 주세요", Toast.LENGTH_SHORT).show();
                    agreeGyCheck.requestFocus();
                } else if (!agreeCertCheck.isChecked() && "N".equals(agreeCertYn)) {
                    Toast.makeText(getApplicationContext(), "신원인증관련 서류 및 절차에 동의하여 주세요", Toast.LENGTH_SHORT).show();
                    agreeCertCheck.requestFocus();
                } else {
                    // The safety consent is optional. Its checkbox state is sent as lowercase "y"
                    // or "n" in the fourth parameter slot, and whether it was already agreed to on
                    // the server does not change what is sent.
                    if (agreeSafeCheck.isChecked()) {
                        agreeSafeYn = "y";
                    } else if (!agreeSafeCheck.isChecked()) {
                        agreeSafeYn = "n";
                    }

                    // A new dialog replaces the reference, so both handlers dismiss whichever
                    // dialog was shown last.
                    progressDialog = new Dialog(JungAgreeView.this, R.style.TransparentDialog);
                    progressDialog.setCancelable(true);
                    progressDialog.addContentView(new ProgressBar(JungAgreeView.this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    progressDialog.show();
                    HttpPostThread ht = new HttpPostThread(finishHandler);
                    ht.setParams(getString(R.string.host_page_send_jung_agree), AppConfig.userId, AppConfig.userPw, agreeSafeYn, null, null);
                    ht.start();
                }
            }

            if (v.getId() == R.id.nextButton) {

                // rejoinYn is still null when the info request failed or has not finished
                if (rejoinYn == null || rejoinYn.equals("N")) {
                    Toast.makeText(getApplicationContext(), "추가약정 재가입 대상이 아닙니다.", Toast.LENGTH_SHORT).show();
                } else {
                    // Opens the re-agreement screen only when the server's REJOIN flag is non-null
                    // and not "N", for example "Y", and closes this screen.
                    Intent i = new Intent(JungAgreeView.this, JungAgreeReView.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.right_in, R.anim.right_out);
                    finish();
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler finishHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (progressDialog != null) progressDialog.dismiss();

            switch (msg.what) {
                case -1000:

                    String mErr = msg.getData().getString("Result");
                    Toast.makeText(getApplicationContext(), mErr, Toast.LENGTH_SHORT).show();
                    break;

                case 1000:

                    try {

                        String sRes = msg.getData().getString("Result");
                        JSONArray jsonArray = new JSONArray(sRes);
                        JSONObject jsonObjectStatus = jsonArray.getJSONObject(0);

                        String ret = jsonObjectStatus.getString("RESULT");
                        String retMsg = jsonObjectStatus.getString("MSG");

                        if (ret.equals("OK")) {
                            // On success this screen starts again as a new instance, so onCreate
                            // fetches the saved state anew and shows dates instead of checkboxes.
                            // No transition animation is set here, unlike the other screen
                            // changes.
                            Intent i = new Intent(getApplicationContext(), JungAgreeView.class);
                            startActivity(i);
                            finish();

                        } else {
                            // On failure the screen stays as it is, and the member's ticked boxes
                            // remain so they can try again.
                            Toast.makeText(getApplicationContext(), retMsg, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent e) {

        switch (v.getId()) {

            case R.id.scrollView1:

                // Stops the parent views from intercepting this gesture, so the inner terms text
                // scrolls instead of the outer page. Each of the five scroll views gets this for
                // its own touch.
                scrollView1.requestDisallowInterceptTouchEvent(true);
                break;

            case R.id.scrollView2:

                scrollView2.requestDisallowInterceptTouchEvent(true);
                break;

            case R.id.scrollView3:

                scrollView3.requestDisallowInterceptTouchEvent(true);
                break;

            case R.id.scrollView4:

                scrollView4.requestDisallowInterceptTouchEvent(true);
                break;

            case R.id.scrollView5:

                scrollView5.requestDisallowInterceptTouchEvent(true);
                break;

            default:

                break;
        }

        // Returning false leaves the event unconsumed, so the scroll view still handles the touch
        // itself and scrolls.
        return false;

    }

}
