/*
 * Combines a counselling request form with the user's counselling history. onCreate wires up an
 * admin spinner, title and content fields, a history list and a call header. It then posts the
 * stored credentials so that loadHandler can fill them from a reply split on "%%" into four JSON
 * sections: the admin list, the contact name and phone, the history rows, and a preselected
 * spinner index. Submitting checks the fields, URL-encodes them, and posts them with the chosen
 * admin's id; submitHandler then restarts this screen on success so the list reloads. Tapping a
 * history row opens CounselContentView for that row's IDX.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.HttpPostThread;
import app.media.MemberInfo;
import app.media.NavActivity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 상담 등록 및 상담내역 목록
 *
 */
public class CounselView extends NavActivity implements AdapterView.OnItemSelectedListener {

	Spinner categorySpinner = null;
	/**
	 * Parallel to adminNames: the spinner shows names, and the same position indexes this list for
	 * the id that is sent.
	 */
	ArrayList<String> adminIds = null;
	ArrayList<String> adminNames = null;
	ArrayAdapter<String> adminAdapter = null;

	EditText titleInput = null;			// 제목정보
	EditText contentInput = null;		// 내용정보
	Button submitButton = null;			// 확인(등록)버튼

	ListView commentList = null;

	Dialog loadingDialog = null;		// 처리중임을 보여주기 위한 다이얼로그

	/**
	 * Rows reuse MemberInfo: email holds IDX, nickname the title, birthYear the comment text and
	 * region the comment colour string.
	 */
	ArrayList<MemberInfo> counselItems = null;	// 상담내역 저장용
	CounselAdapter counselAdapter = null;

	/**
	 * Replaced by COMTP in loadHandler; an empty value turns the call header into a no-op.
	 */
	String phoneNumber = "000-0000-0000";

	// 결과를 처리할 핸들러 : 네트워크의 처리가 끝나면 UI를 처리할 때 사용한다.
	@SuppressLint("HandlerLeak")
	Handler loadHandler = new Handler () {

 	    public void handleMessage(Message msg) {

 	    	if(loadingDialog!=null) loadingDialog.dismiss();

 	    	switch (msg.what) {

 	    	case 1000 :		//처리성공

 	    		try {
 	    			Bundle bundle = msg.getData();
 	    			String jsonStr = bundle.getString("Result");   // 수신한 문자열 데이터(JSON형식)를 가져옴

					//JSON 배열데이터 편집
 	    			String[] jsonDivStr = jsonStr.split("\\%%");
 	    			int L = jsonDivStr.length;

  	    		    JSONArray jaResult = new JSONArray(jsonDivStr[0]);

					// Appends to both lists in step without clearing them, relying on onCreate
					// having created them first.
					for(int i=0; i< jaResult.length(); i++) {

						JSONObject jResult = jaResult.getJSONObject(i);

						String adminId = jResult.getString("ADMINID");
						String adminName = jResult.getString("ADMINNAME");

						// 아이디를 별도의 배열에 저장함. 어댑터에 의해 보여지는 항목은 아니지만
						// 이후 처리를 위한 데이터
						adminIds.add(adminId);

						// 선택 항목을 보여주기 위한 데이터로 대표명을 어댑터에 추가함
						adminNames.add(adminName);
					}
					// 어댑터에 자료 변경을 알림
					adminAdapter.notifyDataSetChanged();

					////////////////
					jaResult = new JSONArray(jsonDivStr[1]);
					// Section 1: ADMINNAMECOMTP becomes the call label and COMTP the dial number.
					JSONObject jResult = jaResult.getJSONObject(0);		//첫번째 항목은 결과값으로 사용

					TextView tv = findViewById(R.id.callName);
					String adminNameComtp = jResult.getString("ADMINNAMECOMTP");

					// Cleared before the read, so a missing COMTP throws with the number already
					// empty and dialing stays disabled.
					phoneNumber = "";
					phoneNumber = jResult.getString("COMTP");

					tv.setText(adminNameComtp);
					
					///////////////
 	    			jaResult = new JSONArray(jsonDivStr[2]);
 	    			// Element 0 is the status; history rows start at element 1, so the loop below
 	    			// begins at i = 1.
 	    			jResult = jaResult.getJSONObject(0);		//첫번째 항목은 결과값으로 사용
 	    			String resultCode = jResult.getString("RESULT");   //결과코드
 	    			String resultMessage = jResult.getString("MSG");

 	    		    if(resultCode.equals("OK")) {
 	    		    	for(int i=1; i< jaResult.length(); i++) {
 	    		    		jResult = jaResult.getJSONObject(i);

 	    		    		String idx = jResult.getString("IDX");
 	    		    		String title = jResult.getString("TITLE");
 	    		    		String comment = jResult.getString("COMMENT");
 	    		    		String commentColor = jResult.getString("COMMENTCOLOR");

 	    		    		MemberInfo item = new MemberInfo();
 	    		    		item.setEmail(idx);				// 아이디
 	    		    		item.setNickname(title);		// 제목
 	    		    		item.setBirthYear(comment);		// 코멘트
 	    		    		item.setRegion(commentColor);	// 색상
 	    		    		counselItems.add(item);
 	    				}
 	    			    counselAdapter.notifyDataSetChanged();

 	    			    // listView의 높이를 재설정함
						int height = calculateListHeight(CounselView.this, commentList);
 	    			    ViewGroup.LayoutParams params = commentList.getLayoutParams();
						params.height = height + 100;
 				        commentList.setLayoutParams(params);

 	    		    }
 	    		    else {
 	    		    	// A non-OK status hides the list and shows the noImgLayout placeholder
 	    		    	// instead.
 	    		    	commentList.setVisibility(View.GONE);

 	    		    	LinearLayout ll = findViewById(R.id.noImgLayout);
 				        ll.setVisibility(View.VISIBLE);
 	    		    }
 	    			//////////

 	    			//////////
 	    			//*selidx
 	    			jaResult = new JSONArray(jsonDivStr[3]);
 	    			jResult = jaResult.getJSONObject(0);		//첫번째 항목은 결과값으로 사용
 	    			String selIdx = jResult.getString("SELIDX");   //번호

 	    			// An empty SELIDX keeps the spinner's current position; otherwise it is parsed
 	    			// as a position, so "2" selects the third admin.
 	    			if(!selIdx.equals("")) {
 	    				categorySpinner.setSelection(Integer.parseInt(selIdx));
 	    			}
 	    			//////////

 	    		}
 	    		catch (JSONException e) {
 	    			Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT);
					toast.show();
 	    		}
 	    		break;
 	    	case -1000 :	//처리실패
 	    		Bundle bundle = msg.getData();
		   		String err = bundle.getString("Result");   // 수신한 문자열 데이터를 가져옴
		   		
				Toast toast = Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT);
				toast.show();
		   		break;
 	    	}
 	    } // end of handleMessage()
	};

//---------------------------------------------------
//버튼클릭처리관련 리스너
//---------------------------------------------------
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			// Two views share this listener, the submit button and the call header, told apart by
			// id.
			if(v.getId()==R.id.counsel_submit_button) {	//상담등록 버튼

				// 입력 체크사항...

				// 제목 입력체크...
				if(TextUtils.isEmpty(titleInput.getText().toString())) {

					Toast toast = Toast.makeText(getApplicationContext(), "제목을 입력해 주세요", Toast.LENGTH_SHORT);
					toast.show();
					titleInput.requestFocus();
					return;
				}
				// 내용 입력체크...
				if(TextUtils.isEmpty(contentInput.getText().toString())) {
	
					Toast toast = Toast.makeText(getApplicationContext(), "내용을 입력해 주세요", Toast.LENGTH_SHORT);
					toast.show();
					contentInput.requestFocus();
					return;
				}

				// With no admins loaded, the position is INVALID_POSITION (-1) and there is no one to
				// send to.
				int selectIdx = categorySpinner.getSelectedItemPosition();
				if(selectIdx < 0) {
					Toast toast = Toast.makeText(getApplicationContext(), "상담 받으실 담당자가 없습니다", Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				// Valid because loadHandler fills adminIds and adminNames together, so spinner
				// positions line up with both.
				String adminId = adminIds.get(selectIdx);
				
				String title = titleInput.getText().toString();
				String cont = contentInput.getText().toString();
				
				// The raw text stays as the fallback if UTF-8 encoding throws, so the request
				// still goes out, unencoded.
				String encodedTitle = title;
				String encodedCont = cont;
				
				try {
					encodedTitle = URLEncoder.encode(title, "UTF-8");
					encodedCont = URLEncoder.encode(cont, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// 처리중 대화상자 표시
				loadingDialog = new Dialog(CounselView.this, R.style.LoadingDialog);
				loadingDialog.setCancelable(true);
				loadingDialog.addContentView(new ProgressBar(CounselView.this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				loadingDialog.show();

				HttpPostThread reqPostThread = new HttpPostThread(submitHandler);
				// Parameter order is user id, encrypted admin id, title, content; the slot that
				// the other requests use for the password carries the admin id here.
				reqPostThread.setParams(getString(R.string.urlCounselSubmit), AppConfig.userId, HttpPostThread.encrypt(adminId), encodedTitle, encodedCont, null);
				reqPostThread.start();
			}

			if(v.getId()==R.id.counsel_head_call) {

				if(!phoneNumber.equals("")) {
					// ACTION_DIAL opens the dialer prefilled with the number without needing a
					// call permission; the user still places the call.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + phoneNumber));
					startActivity(intent);
				}
			}
		}
	};

	//----------------------------------------
	// commentList 의 전체 높이 계산
	//----------------------------------------
	static int calculateListHeight(CounselView parent, ListView listView) {
        return parent.measureListHeight(listView);
    }

	private int measureListHeight(ListView listView) {
		int totalHeight = 0;
    	for (int index = 0, length = counselAdapter.getCount(); index < length; index++) {
            View listItem = counselAdapter.getView(index, null, listView);
            // measure(0, 0) passes an UNSPECIFIED spec on both axes, so each row reports its
            // natural height; a null convertView makes getView inflate a fresh row each time.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
    	return totalHeight;
	}
	
	//----------------------------------------
	// submitHandler
	//----------------------------------------
	// 결과를 처리할 핸들러 : 네트워크의 처리가 끝나면 UI를 처리할 때 사용한다.
	@SuppressLint("HandlerLeak")
	Handler submitHandler = new Handler () {

 	    public void handleMessage(Message msg) {

 	    	if(loadingDialog!=null) loadingDialog.dismiss();

 	    	switch (msg.what) {

 	    	case 1000 :		//처리성공

 	    		try {
 	    			Bundle bundle = msg.getData();
 	    			String jsonStr = bundle.getString("Result");   // 수신한 문자열 데이터(JSON형식)를 가져옴

					//JSON 배열데이터 편집
  	    		    JSONArray jaResult = new JSONArray(jsonStr);

 	    		    // Only element 0 is read here: RESULT and MSG.
 	    		    JSONObject jResult = jaResult.getJSONObject(0);		//첫번째 항목은 결과값으로 사용
 	    		    String resultCode = jResult.getString("RESULT");   //결과코드
 	    		    String resultMsg = jResult.getString("MSG");

 	    		    // 등록에 성공하면 화면을 새로 띄움
 	    		    if(resultCode.equals("OK")) {
 	    		    	 
 	    		    	// Success starts a new CounselView and finishes this one, so the form is
 	    		    	// cleared and the history is fetched again by the new onCreate.
 	    		    	Intent intent = new Intent( getApplicationContext(), CounselView.class);
 	    		    	startActivity(intent);
 	    		    	finish();
 	    		    	
 	    		    }
 	    		    else {
 							Toast toast = Toast.makeText(getApplicationContext(), resultMsg, Toast.LENGTH_SHORT);
 							toast.show();
 	    		    }
 	    		}
 	    		catch (JSONException e) {
 	    			Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT);
					toast.show();
 	    		}

 	    		break;
 	    	case -1000 :	//처리실패
 	    		Bundle bundle = msg.getData();
		   		String err = bundle.getString("Result");   // 수신한 문자열 데이터를 가져옴
		   		
				Toast toast = Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT);
				toast.show();
		   		break;
 	    	}
 	    } // end of handleMessage()
	};

	@Override
	 public void onBackPressed() { //이벤트처리-1)핸드폰의 백버튼
		// Back always goes to MainView and finishes this screen instead of returning to the
		// activity that started it.
		startActivity(new Intent(CounselView.this, MainView.class));
		overridePendingTransition(R.anim.fade, R.anim.hold);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //TitleBar 없애기

		setContentView(R.layout.activity_counsel_view);

		super.setupPage("COUNSEL");

		// 어댑터 연결
		categorySpinner = findViewById(R.id.counsel_select_spinner);
		adminIds = new ArrayList<String>();		// 카테고리 선택에 사용함(아이디)
		adminNames = new ArrayList<String>();	// 카테고리 선택에 사용함(명)
		// 어댑터를 생성하고, 리스너를 연결함
		adminAdapter =new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, adminNames);
		categorySpinner.setPrompt("담당자 선택");		// 선택 안내 문구
		categorySpinner.setAdapter(adminAdapter); 				//위에서 spinner 어댑터를 뷰와 연결한다
		categorySpinner.setOnItemSelectedListener(this); 	//spinner 아이템 선택 리스너 구현

		// 제목정보
		titleInput		= findViewById(R.id.edit_counsel_title);
		// 내용정보
		contentInput	= findViewById(R.id.edit_counsel_content);

		submitButton = this.findViewById(R.id.counsel_submit_button);
		submitButton.setOnClickListener(buttonClickListener);
		
		commentList = findViewById(R.id.counsel_history_listview);

		counselItems = new ArrayList<MemberInfo>();
		counselAdapter = new CounselAdapter(CounselView.this, R.layout.activity_counsel_view_listitem, counselItems);
		commentList.setAdapter(counselAdapter);
		commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// 클릭된 뷰의 색상을 지정함
				view.setBackgroundColor(Color.BLUE);

				// 상담정보보기 화면을 띄움
				openCounselItem(parent, view, position, id);
			}
		});
		
		LinearLayout ll = findViewById(R.id.counsel_head_call);
		ll.setOnClickListener(buttonClickListener);

		//--------------------------------------------
		//데이터를 전송하기 전에 대기중임을 보여주기 위해 로딩다이얼로그를 화면상에 보여줌
		loadingDialog = new Dialog(CounselView.this, R.style.LoadingDialog);
		loadingDialog.setCancelable(true);
		loadingDialog.addContentView(new ProgressBar(CounselView.this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		loadingDialog.show();

		HttpPostThread reqPostThread = new HttpPostThread(loadHandler);
		// The initial load sends only the id and password; the parsed reply is handled by
		// loadHandler.
		reqPostThread.setParams(getString(R.string.urlCounselView), AppConfig.userId, AppConfig.userPw, null, null, null);
		reqPostThread.start();

	} // onCreate()

	//----------------------------------------
	// 목록화면에서 상담정보보기 처리함수
	//----------------------------------------
	void openCounselItem(AdapterView<?> parent, View view, int position, long id) {

		// The position indexes counselItems directly; the email field holds the record IDX that is
		// passed on as "IDX".
		MemberInfo item = counselItems.get(position);

		Intent intent = new Intent( getApplicationContext(), CounselContentView.class);
		intent.putExtra("IDX", item.getEmail());
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in,R.anim.hold);
	}

	//---------------------------------------------------
// 기능 : 카테고리 선택
//---------------------------------------------------
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	//---------------------------------------------------
// About CounselAdapter
//---------------------------------------------------
	private class CounselAdapter extends ArrayAdapter<MemberInfo> {

		private ArrayList<MemberInfo> items;

		public CounselAdapter(Context context, int textViewResourceId,
				ArrayList<MemberInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
 		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
   			View v = convertView;
   			// A recycled row is reused as is; when there is none, a new row is inflated with no
   			// parent.
   			if (v == null) {
   				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   				v = vi.inflate(R.layout.activity_counsel_view_listitem, null);
   			}

   			try {
   				MemberInfo item = items.get(position);

   				if (item != null) {
   					TextView titleText = v.findViewById(R.id.contentView_counsel_title);
   					TextView commentText = v.findViewById(R.id.counsel_item_comment);	// 코멘트

   					if (titleText != null) {
   						titleText.setText(item.getNickname());		//제목
   						titleText.setFocusable(false);
   						titleText.setClickable(false);
   					}
   					if (commentText != null) {
   						commentText.setText(item.getBirthYear());		// 코멘트 텍스트
   						commentText.setFocusable(false);
   						commentText.setClickable(false);
   						// Color.parseColor takes strings such as "#RRGGBB"; an unparseable value
   						// throws into the catch below after the text is already set, leaving the
   						// colour unchanged.
   						commentText.setTextColor(Color.parseColor(item.getRegion()));	// 색상
   					}
   				}
  			}
   			catch (Exception e) {
   			}

   			// The row is returned even when filling it threw, so a bad item shows stale or partial
   			// content.
   			return v;
  		}
 	}
}
