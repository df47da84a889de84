/*
 * Shows one member's profile screen and lets the user ask a manager for a consultation or agree to
 * a meeting. onCreate reads the FROM, IDX and TITLE extras, puts a placeholder image in every
 * photo view, opens a loading dialog and starts two HttpPostThread requests: the profile goes to
 * profileHandler and the event banner to bannerHandler. Each handler expects a JSON array whose
 * first object holds RESULT and MSG and whose second object holds the data. clickListener swaps
 * the main photo between thumbnails, opens the photo viewer, the accept popup or the banner link,
 * and sends consult requests. consultHandler handles the reply to those requests and returns to
 * ReCommView.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.BitmapDownloadTask;
import app.media.HttpPostThread;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReCommProfileView extends Activity {

	/**
	 * Set from the FROM extra; onCreate calls equals on it directly, so the extra has to be
	 * present.
	 */
	String fromSource;
	/**
	 * Member index from the IDX extra; it is sent with the profile request and with both kinds of
	 * consult request.
	 */
	String recomIdx;
	String titleText;
	/**
	 * Holds the "action" value returned by PopUpRecomOKView; only 2 leads to a meeting ("O")
	 * request.
	 */
	int actionResult = 0;
	/**
	 * Filled from T_USERNAME when the profile arrives and passed to the accept popup; it stays
	 * null until then.
	 */
	String userName;
	ViewGroup recomContainer;
	ScrollView scrollView; 
	TextView titleView;
	/**
	 * Shown in onCreate and dismissed by the first profile reply.
	 */
	Dialog loadingDialog = null;


	String mainImageUrl = "";	
	/**
	 * Thumbnail URLs for slots 0 to 2, which map to thumbPhoto1 to thumbPhoto3; an empty string
	 * means the slot has no photo, and the click handlers test for that.
	 */
	String thumbUrls[] = {"", "", ""};
	ImageView mainPhoto;
	ImageView thumbPhoto1;
	ImageView thumbPhoto2;
	ImageView thumbPhoto3;

	FrameLayout thumbFrame1;
	FrameLayout thumbFrame2;
	FrameLayout thumbFrame3;
	/**
	 * Zero-based slot currently copied into mainPhoto; it is sent to the viewer as NUM.
	 */
	int selectedIndex = 0;


	/**
	 * Handles the profile reply: it fills every profile field from the second JSON object and
	 * shows or hides optional sections.
	 */
	Handler profileHandler = new Handler () {

		@Override
		public void handleMessage(Message msg) {

			// Dismissed before the result code is checked, so the spinner closes on success,
			// server error and network failure alike.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}

			// 1000: request succeeded, -1000: request failed
			if (msg.what == 1000) {

				String json = msg.getData().getString("Result");
				try {
					JSONArray jArray = new JSONArray(json);
					JSONObject jObject = jArray.getJSONObject(0);

					String resultCode = jObject.getString("RESULT");
					String resultMsg = jObject.getString("MSG");

					// A non-OK result shows the server's MSG and stops, so all views keep their
					// placeholder content.
					if (!resultCode.equals("OK")) {
						Toast.makeText(getApplicationContext(), resultMsg, Toast.LENGTH_SHORT).show();
						return;
					}

					// The second array element holds every profile field read below.
					jObject = jArray.getJSONObject(1);
					mainImageUrl = jObject.getString("T_USERIMG");
					if (!mainImageUrl.equals("")) {
						// Failures to start a download are swallowed so the remaining fields still
						// get filled. The banner download here uses whatever AppConfig.bannerFile
						// holds at this moment, which bannerHandler also sets.
						try {
							BitmapDownloadTask downloadPhoto = new BitmapDownloadTask(mainImageUrl, mainPhoto);
							downloadPhoto.execute();

							BitmapDownloadTask downloadBanner = new BitmapDownloadTask(AppConfig.bannerFile, bannerImage);
							downloadBanner.execute();

						} catch(Exception ex) {
						}
					}
					// The slot is stored even when it is empty, because later clicks treat "" as
					// no photo.
					thumbUrls[0] = jObject.getString("T_USERIMG1");
					if (!thumbUrls[0].equals("")) {
						try {
							BitmapDownloadTask downloadPhoto1 = new BitmapDownloadTask(thumbUrls[0], thumbPhoto1);
							downloadPhoto1.execute();
						} catch(Exception ex) {
						}
					}
					thumbUrls[1] = jObject.getString("T_USERIMG2");
					if (!thumbUrls[1].equals("")) {
						try {
							BitmapDownloadTask downloadPhoto2 = new BitmapDownloadTask(thumbUrls[1], thumbPhoto2);
							downloadPhoto2.execute();
						} catch(Exception ex) {
						}
					}
					thumbUrls[2] = jObject.getString("T_USERIMG3");
					if (!thumbUrls[2].equals("")) {
						try {
							BitmapDownloadTask downloadPhoto3 = new BitmapDownloadTask(thumbUrls[2], thumbPhoto3);
							downloadPhoto3.execute();
						} catch(Exception ex) {
						}
					}

					TextView tv = findViewById(R.id.age_content_text);
					tv.setText(jObject.getString("T_BIRTHY"));

					tv = findViewById(R.id.marriage_cnt_text);
					tv.setText(jObject.getString("T_MARRYCNT"));

					tv = findViewById(R.id.bonkwan_content_text);
					tv.setText(jObject.getString("T_USER_BONKWAN"));

					tv = findViewById(R.id.user_name_text);
					tv.setText(jObject.getString("T_USERNAME"));
					userName = jObject.getString("T_USERNAME");

					
					tv = findViewById(R.id.recom_msg_content_text);
					tv.setText(jObject.getString("T_USERRECOMCONT"));

					// An empty recommendation message hides the text, its bottom layout and its
					// image, not just the text.
					if (jObject.getString("T_USERRECOMCONT").equals("")) {
						tv.setVisibility(View.GONE);
						LinearLayout ll = findViewById(R.id.recom_bottom_layout);
						ll.setVisibility(View.GONE);
						
						ImageView iv = findViewById(R.id.recom_image_B);
						iv.setVisibility(View.GONE);
					}

					tv = findViewById(R.id.recom_eval_0_star_text);
					tv.setText(jObject.getString("T_USERRECOMA"));

					tv = findViewById(R.id.recom_eval_1_star_text);
					tv.setText(jObject.getString("T_USERRECOMB"));

					tv = findViewById(R.id.recom_eval_2_star_text);
					tv.setText(jObject.getString("T_USERRECOMC"));

					tv = findViewById(R.id.recom_eval_3_star_text);
					tv.setText(jObject.getString("T_USERRECOMD"));

					tv = findViewById(R.id.recom_eval_4_star_text);
					tv.setText(jObject.getString("T_USERRECOME"));
					
					// An empty fifth rating hides both its text and its star line.
					if ("".equals(jObject.getString("T_USERRECOME"))) {
						tv.setVisibility(View.GONE);
						ImageView iv = findViewById(R.id.star_line_5_layout);
						iv.setVisibility(View.GONE);
					}



					tv = findViewById(R.id.area_text);
					tv.setText(jObject.getString("T_USERADDR"));

					tv = findViewById(R.id.height_text);
					tv.setText(jObject.getString("T_USERHEIGHT"));

					tv = findViewById(R.id.religion_text);
					tv.setText(jObject.getString("T_USERRELIGION"));

					tv = findViewById(R.id.eyeware_text);
					tv.setText(jObject.getString("T_USEREYEWEAR"));

					tv = findViewById(R.id.blood_text);
					tv.setText(jObject.getString("T_USERBLOODTYPE"));

					tv = findViewById(R.id.smoking_text);
					tv.setText(jObject.getString("T_USERSMOKINGTYPE"));

					tv = findViewById(R.id.school_info_text);
					tv.setText(jObject.getString("T_USERSCHOOLINFO"));

					tv = findViewById(R.id.hobby_text);
					tv.setText(jObject.getString("T_USERINTEREST"));

					tv = findViewById(R.id.character_text);
					tv.setText(jObject.getString("T_USERTEMPER"));

					tv = findViewById(R.id.brotherhood_text);
					tv.setText(jObject.getString("T_USERBROTHERS"));

					tv = findViewById(R.id.parents_info_text);
					tv.setText(jObject.getString("T_USERFAMILY_INFO"));

					// The children rows are made visible only when T_USERFAMILY_CHILD has text;
					// otherwise they keep the visibility given by the layout.
					if (!jObject.getString("T_USERFAMILY_CHILD").equals("")) {
						
						LinearLayout ll = findViewById(R.id.has_babies_layout);
						ll.setVisibility(View.VISIBLE);

						ll = findViewById(R.id.babies_info_layout);
						ll.setVisibility(View.VISIBLE);

						tv = findViewById(R.id.babies_info_text);
						tv.setText(jObject.getString("T_USERFAMILY_CHILD"));
					}

					tv = findViewById(R.id.contact_text);
					tv.setText(jObject.getString("T_USERFAMILYCON"));

					tv = findViewById(R.id.title_text);
					tv.setText(jObject.getString("T_JOBNAME"));

					tv = findViewById(R.id.company_type_text);
					tv.setText(jObject.getString("T_JOBFIELD"));

					tv = findViewById(R.id.major_text);
					tv.setText(jObject.getString("T_JOBCATE"));

					tv = findViewById(R.id.position_text);
					tv.setText(jObject.getString("T_JOBPOSITION"));

					tv = findViewById(R.id.major_content_text);
					tv.setText(jObject.getString("T_JOBDETAIL"));

					
					// Any non-empty MEETINGYN hides the action buttons, so a member whose meeting
					// is already set cannot be accepted or consulted on again.
					if (!jObject.getString("MEETINGYN").equals("")) {
						LinearLayout ll = findViewById(R.id.profile_button_layout);
						ll.setVisibility(View.GONE);
					} 


				} catch (JSONException e) {
					// A missing key throws here. Views filled before that key keep their new
					// values, and views after it keep their layout defaults.
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}


			} else if (msg.what == -1000) {
				// On failure the Result entry carries an error description instead of JSON.
				String desc = msg.getData().getString("Result");
				Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
			}
		}

	};

	/**
	 * One listener serves every clickable view and picks the action by view id. The checks are
	 * separate ifs, not else-ifs, but a view id matches at most one of them.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {	

			if (v.getId() ==  R.id.ask_consult_button) {
				HttpPostThread consultThread = new HttpPostThread(consultHandler);
				// Mode "X" asks for a consultation. consultHandler later reads MODE from the reply
				// to choose its dialog text.
				consultThread.setParams(getString(R.string.url_consult_manager), AppConfig.userId, AppConfig.userPw, recomIdx, "X", null);
				consultThread.start();
			}

			if (v.getId() ==  R.id.recom_ok_button) {
				Intent intent = new Intent(getApplicationContext(), PopUpRecomOKView.class);
				intent.putExtra("T_USERNAME", userName);				
				// Request code 0 is the case that onActivityResult handles.
				startActivityForResult(intent, 0);				
			}

			if (v.getId() ==  R.id.close_button) {
				finish();
				overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
			}	

			// Counts the non-empty slots and sends the first count entries to the viewer. For
			// example {"a","b",""} gives count 2 and URL {"a","b"}. With no photos at all, count
			// is 0 and nothing opens.
			if (v.getId() ==  R.id.main_photo) {
				Intent intent = new Intent(getApplicationContext(), BigPhotoView.class);
				int count = 0;
				for(int i=0; i<thumbUrls.length; i++) {
					if (!thumbUrls[i].equals("")) {
						count++;
					}
				}

				if (count == 1)	{
					String urls[] = {""};					
					urls[0] = thumbUrls[0];

					intent.putExtra("URL", urls);
					intent.putExtra("NUM", selectedIndex);
					
					startActivity(intent);
					overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right);
				} else if (count == 2) {
					String urls[] = {"", ""};

					urls[0] = thumbUrls[0];
					urls[1] = thumbUrls[1];

					intent.putExtra("URL", urls);
					intent.putExtra("NUM", selectedIndex);
					
					startActivity(intent);
					overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right);
				} else if (count == 3) {
					String urls[] = {"", "", ""};

					urls[0] = thumbUrls[0];
					urls[1] = thumbUrls[1];
					urls[2] = thumbUrls[2];

					intent.putExtra("URL", urls);
					intent.putExtra("NUM", selectedIndex);
					
					startActivity(intent);
					overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right);
				}
			}

			if (v.getId() ==  R.id.thumbnail_photo_1) {
				// Only a slot with a URL reacts. It copies whatever drawable the thumbnail shows
				// at that moment, which is the placeholder if its download has not finished.
				if (!thumbUrls[0].equals("")) {

					mainPhoto.setImageDrawable(thumbPhoto1.getDrawable());
					selectedIndex = 0;

					// All three frames are reset to white, and then the selected frame's
					// background is replaced by the border drawable, so exactly one frame looks
					// selected.
					thumbFrame1.setBackgroundColor(Color.WHITE);
					thumbFrame2.setBackgroundColor(Color.WHITE);
					thumbFrame3.setBackgroundColor(Color.WHITE);

					thumbFrame1.setBackgroundResource(R.drawable.img_zoom_border);
				}
			}

			if (v.getId() ==  R.id.thumbnail_photo_2) {
				if (!thumbUrls[1].equals("")) {
					mainPhoto.setImageDrawable(thumbPhoto2.getDrawable());
					selectedIndex = 1;

					thumbFrame1.setBackgroundColor(Color.WHITE);
					thumbFrame2.setBackgroundColor(Color.WHITE);
					thumbFrame3.setBackgroundColor(Color.WHITE);

					thumbFrame2.setBackgroundResource(R.drawable.img_zoom_border); 
				}
			}

			if (v.getId() ==  R.id.thumbnail_photo_3) {
				if (!thumbUrls[2].equals("")) {
					mainPhoto.setImageDrawable(thumbPhoto3.getDrawable());
					selectedIndex = 2;

					thumbFrame1.setBackgroundColor(Color.WHITE);
					thumbFrame2.setBackgroundColor(Color.WHITE);
					thumbFrame3.setBackgroundColor(Color.WHITE);

					thumbFrame3.setBackgroundResource(R.drawable.img_zoom_border); 
				}
			}

			if (v.getId() ==  R.id.bottom_banner_image) {
				Intent intent = new Intent(Intent.ACTION_VIEW);

				// Adds the tracking parameters with "&" when the URL already has a query, so
				// "page?a=1" becomes "page?a=1&gb=2&userid=...", and with "?" otherwise.
				if (AppConfig.bannerUrl.indexOf("?") >= 0) {
					intent.setData(Uri.parse(AppConfig.bannerUrl + "&gb=2&userid=" + AppConfig.userId));
				} else
					intent.setData(Uri.parse(AppConfig.bannerUrl + "?gb=2&userid=" + AppConfig.userId));

				startActivity(intent);
			}

		}  
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on RESULT_OK for request 0. The returned intent's extras are read without a
		// null check.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0 :
				actionResult = data.getExtras().getInt("action");
				if (actionResult == 2) {
					HttpPostThread consultThread = new HttpPostThread(consultHandler);
					consultThread.setParams(getString(R.string.url_consult_manager), AppConfig.userId, AppConfig.userPw, recomIdx, "O", null);
					consultThread.start();
				}
				break; 
			}
		}
	}

	@SuppressLint("HandlerLeak")
	Handler consultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1000) {

				String json = msg.getData().getString("Result"); 

				try {
					JSONArray jArray = new JSONArray(json);
					JSONObject jObject = jArray.getJSONObject(0);

					String resultCode = jObject.getString("RESULT");
					String resultMsg = jObject.getString("MSG");

					// A non-OK result only shows MSG, and the screen stays open.
					if (!resultCode.equals("OK")) {
						Toast.makeText(getApplicationContext(), resultMsg, Toast.LENGTH_SHORT).show();
						return;
					}

					jObject = jArray.getJSONObject(1);
					String mode = jObject.getString("MODE");
					String title = "";
					String dialogMessage = "";

					if (mode.equals("X")) {
						title = "상담필요";
						dialogMessage = "담당 매니저에게 상담 요청 되었습니다.";
					} else {
						title = "만남진행";
						dialogMessage = "이 회원님과 만남을 진행하도록 하겠습니다";
					}
					new AlertDialog.Builder(ReCommProfileView.this).setTitle(title).setMessage(dialogMessage)
							.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Starts ReCommView and then finishes this screen, so back
									// navigation does not return to a profile that has already
									// been acted on.
									Intent intent = new Intent(getApplicationContext(), ReCommView.class);
									startActivity(intent);
									finish();
								}
							}).show();


				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}    		

			} else if (msg.what == -1000) {
				String desc = msg.getData().getString("Result");
				Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
			}
		}

	};

	@Override
	public void onBackPressed() {
		 super.onBackPressed();
		 // Uses the same slide-out animation as the close button.
		 overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}

	ImageView closeButton;
	/**
	 * Target of banner downloads started by both profileHandler and bannerHandler.
	 */
	ImageView bannerImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Marks the window secure, so Android blocks screenshots of the profile and hides it on
		// non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.recom_profile_layout);

		Intent intent = getIntent();
		fromSource = intent.getStringExtra("FROM");
		recomIdx = intent.getStringExtra("IDX");
		titleText = intent.getStringExtra("TITLE");

		recomContainer = findViewById(R.id.header_recom_layout);
		scrollView = findViewById(R.id.recom_scrollview);

		TextView titleTxt = findViewById(R.id.user_title_text);
		titleTxt.setText(titleText);

		Button consultButton = findViewById(R.id.ask_consult_button);
		consultButton.setOnClickListener(clickListener);

		Button okButton = findViewById(R.id.recom_ok_button);
		okButton.setOnClickListener(clickListener);

		// One placeholder drawable is shared by the main photo and all three thumbnails until the
		// downloads replace it.
		Drawable defimg = getResources().getDrawable(R.drawable.dummy_loading);
		mainPhoto = findViewById(R.id.main_photo);
		mainPhoto.setImageDrawable(defimg);
		mainPhoto.setOnClickListener(clickListener);

		thumbFrame1 = findViewById(R.id.thumbnail_border_1);

		thumbPhoto1 = findViewById(R.id.thumbnail_photo_1);
		thumbPhoto1.setImageDrawable(defimg);
		thumbPhoto1.setOnClickListener(clickListener);

		thumbFrame2 = findViewById(R.id.thumbnail_border_2);

		thumbPhoto2 = findViewById(R.id.thumbnail_photo_2);
		thumbPhoto2.setImageDrawable(defimg);
		thumbPhoto2.setOnClickListener(clickListener);

		thumbFrame3 = findViewById(R.id.thumbnail_border_3);

		thumbPhoto3 = findViewById(R.id.thumbnail_photo_3);
		thumbPhoto3.setImageDrawable(defimg);
		thumbPhoto3.setOnClickListener(clickListener);

		// Shown before the profile request starts; because it is cancelable, the user can close it
		// before the reply arrives.
		loadingDialog = new Dialog(this, R.style.NewDialog);
		loadingDialog.setCancelable(true);
		loadingDialog.addContentView(new ProgressBar(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		loadingDialog.show();

		HttpPostThread profileThread = new HttpPostThread(profileHandler);
		// Sends the stored credentials and recomIdx; the reply arrives in profileHandler as what
		// 1000 or -1000.
		profileThread.setParams(getString(R.string.url_user_profile_info), AppConfig.userId, AppConfig.userPw, recomIdx, null, null);
		profileThread.start();

		LinearLayout tl = findViewById(R.id.titlebar);
		tl.setBackgroundColor(Color.parseColor("#525253"));
		
		closeButton = findViewById(R.id.close_button);
		closeButton.setOnClickListener(clickListener);
		
		titleView = findViewById(R.id.popup_recom_profile);
		// Only "MEET" shows the meeting-member title; every other FROM value shows the
		// recommended-member title.
		if (fromSource.equals("MEET")) {
			titleView.setText("미팅 회원");
		} else {
			titleView.setText("추천 회원");
		}

		bannerImage = findViewById(R.id.bottom_banner_image);
		bannerImage.setOnClickListener(clickListener);
		
		HttpPostThread bannerThread = new HttpPostThread(bannerHandler);
		// The banner request carries no credentials or index.
		bannerThread.setParams(getString(R.string.url_event_banner), null, null, null, null, null);
		bannerThread.start();
	}

	
	@SuppressLint("HandlerLeak")
	Handler bannerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1000) {

				String json = msg.getData().getString("Result"); 

				try {
					JSONArray jArray = new JSONArray(json);
					JSONObject jObject = jArray.getJSONObject(0);

					String resultCode = jObject.getString("RESULT");
					String resultMsg = jObject.getString("MSG");

					if (!resultCode.equals("OK")) {
						recomContainer.setVisibility(View.GONE);
						return;
					}

					jObject = jArray.getJSONObject(1);
					AppConfig.bannerFile = jObject.getString("FILE");
					AppConfig.bannerUrl = jObject.getString("URL");
					
					try {
						BitmapDownloadTask bannerTask = new BitmapDownloadTask(AppConfig.bannerFile, bannerImage);
						bannerTask.execute(); 
					} catch(Exception ex) {
					}


				} catch (JSONException e) {
				}    		

			}
		}

	};
}
