/*
 * Displays one counselling record identified by the "IDX" extra. onCreate shows a loading dialog
 * and starts an HttpPostThread that posts the stored user id, password and idx to the
 * counsel-content URL. The thread reports back through resultHandler, which dismisses the dialog
 * and, on success, fills the title, contents, date and comment views from the JSON reply. Failures
 * and non-OK results appear as short toasts; closing by the button or by the back button uses a
 * fade transition.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.HttpPostThread;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 상담내역 보기
 *
 */
public class CounselContentView extends Activity {

	/**
	 * Record key from the "IDX" extra, sent as the fourth request parameter; null if the extra is
	 * missing.
	 */
	String idx;

	TextView headerTitle = null;
	ImageView closeButton = null;
	TextView titleView = null;
	TextView contentsView = null;
	TextView dateView = null;
	TextView commentView = null;

	Dialog loadingDialog = null;				// 처리중임을 보여주기 위한 다이얼로그

	// 결과를 처리할 핸들러 : 네트워크의 처리가 끝나면 UI를 처리할 때 사용한다.
	@SuppressLint("HandlerLeak")
	Handler resultHandler = new Handler () {

 	    public void handleMessage(Message msg) {
 	    	// Dismissed before the switch, so the spinner goes away for success, failure or any
 	    	// other message code.
 	    	if(loadingDialog!=null) loadingDialog.dismiss();	// 로딩다이얼로그 감춤

 	    	// 1000 is handled as success and -1000 as failure; any other code only dismisses the
 	    	// dialog.
 	    	switch (msg.what) {

 	    	case 1000 :		//처리성공

 	    		try {
 	    			Bundle bundle = msg.getData();
 	    			String jsonStr = bundle.getString("Result");   // 수신한 문자열 데이터(JSON형식)를 가져옴

					//JSON 배열데이터 편집
  	    		    JSONArray jaResult = new JSONArray(jsonStr);

 	    		    // Expected shape: element 0 holds RESULT and MSG, and element 1 holds the
 	    		    // record fields when RESULT is "OK". Example:
 	    		    // [{"RESULT":"OK","MSG":""},{"TITLE":..,"CONTENTS":..,"COMMENT_DATE":..,"COMMENT":..}]
 	    		    // fills all four views.
 	    		    JSONObject jResult = jaResult.getJSONObject(0);		//첫번째 항목은 결과값으로 사용
 	    		    String resultCode = jResult.getString("RESULT");
 	    		    String resultMsg = jResult.getString("MSG");

 	    		    // Any other result code shows MSG in a toast and leaves the views empty.
 	    		    if(resultCode.equals("OK")) {	//상담정보

 	    		    	jResult = jaResult.getJSONObject(1);

 	    		    	TextView title = findViewById(R.id.contentView_counsel_title);
 	    		    	title.setText(jResult.getString("TITLE"));

 	    		    	TextView contents = findViewById(R.id.counselCont);
 	    		    	contents.setText(jResult.getString("CONTENTS").toString());

 	    		    	TextView cDate = findViewById(R.id.counselDate);
 	    		    	cDate.setText(jResult.getString("COMMENT_DATE").toString());

 	    		    	TextView contentsComment = findViewById(R.id.counselComment);
 	    		    	contentsComment.setText(jResult.getString("COMMENT").toString());

 	    		    }
 	    		    else {
 	    		    	
						Toast toast = Toast.makeText(getApplicationContext(), resultMsg, Toast.LENGTH_SHORT);
						toast.show();
						
 	    		    }
 	    		}
 	    		catch (JSONException e) {
 	    			// A missing key or malformed array ends up here, and the parser's message
 	    			// becomes the toast text; views set before the failing key keep their new
 	    			// text.
 	    			Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT);
					toast.show();
 	    		}
 	    		break;
 	    	case -1000 :	//처리실패
 	    		// On failure the "Result" entry carries a plain error string, not JSON.
 	    		Bundle bundle = msg.getData();
		   		String err = bundle.getString("Result");   // 수신한 문자열 데이터를 가져옴
		   		
				Toast toast = Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT);
				toast.show();
		   		break;
 	    	}
 	    } // end of handleMessage()
	};

	// 닫기버튼 이벤트 처리--START
 	private View.OnClickListener closeClickListener = new View.OnClickListener() {
         @Override
		public void onClick(View v) {
        	 if(v.getId()==R.id.closeButton) {
        		 finish();
        		 overridePendingTransition(R.anim.fade,R.anim.hold);
 		  	}
         }
     };
 	// 닫기버튼 이벤트 처리--END

 	 @Override
 	 public void onBackPressed() { //이벤트처리-1)폰의 백버튼
		super.onBackPressed();
		overridePendingTransition(R.anim.fade,R.anim.hold);
	  }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //TitleBar 없애기
		setContentView(R.layout.activity_counsel_contentview);

		Intent intent = getIntent();
		idx = intent.getStringExtra("IDX");			// 부모로부터 전달받은 데이터

 		// 상단제목
 		LinearLayout ll = 	findViewById(R.id.ll_content_header);
 		ll.setBackgroundColor(Color.parseColor("#525253"));
 		
 		// 닫기버튼 처리
 		this.closeButton = findViewById(R.id.closeButton);
 		this.closeButton.setOnClickListener(closeClickListener);

        // 상단바 제목
		headerTitle = findViewById(R.id.headerTitle);
		headerTitle.setText("상담내역 보기");
		
 		titleView = findViewById(R.id.contentView_counsel_title);
		contentsView = findViewById(R.id.counselCont);
		dateView = findViewById(R.id.counselDate);
		commentView = findViewById(R.id.counselComment);

		//데이터를 수신하는 동안 대기중임을 보여주기 위해 로딩다이얼로그를 화면상에 보여줌
		loadingDialog = new Dialog(CounselContentView.this, R.style.LoadingDialog);
		// Cancelable, so back dismisses the dialog without stopping the request; the handler still
		// applies the result when it arrives.
		loadingDialog.setCancelable(true);
		loadingDialog.addContentView(new ProgressBar(CounselContentView.this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Shown before the thread starts, so it is up before any result can dismiss it.
		loadingDialog.show();

		//HttpPostThread객체 생성하여 데이터 전송 및 수신
		HttpPostThread reqPostThread = new HttpPostThread(resultHandler);
		//파라미터 설정후 처리
		reqPostThread.setParams(getString(R.string.urlCounselContent), AppConfig.userId, AppConfig.userPw, idx, null, null);
		// The last two parameter slots are null for this request; resultHandler, created on the
		// main thread during construction, runs handleMessage there when the result is posted.
		reqPostThread.start();

	} // end of onCreate()
}
