/*
 * Builds a side-menu panel from a layout and fills it from static AppConfig values read once at
 * construction: user name, title, four count badges and the profile photo, which PhotoLoadTask
 * fetches off the main thread. When members is "N", some menu rows are swapped out. Taps go to
 * onClick, which mostly starts another activity with a slide animation and finishes the host. The
 * close row casts the host to NavActivity, so that tap needs a panel built with a NavActivity, or
 * it throws ClassCastException.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalix.GyApp.BigPhotoView;
import com.obvalix.GyApp.CounselView;
import com.obvalix.GyApp.JungAgreeView;
import com.obvalix.GyApp.MainView;
import com.obvalix.GyApp.MeetingView;
import com.obvalix.GyApp.MembersView;
import com.obvalix.GyApp.ProfilePhotoView;
import com.obvalix.GyApp.R;
import com.obvalix.GyApp.ReCommView;
import com.obvalix.GyApp.SettingView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NavigationView extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Host that starts every navigation intent and is finished by most menu taps.
	 */
	private Activity activity;
	ImageView photoView;
	ImageView settingsButton;
	TextView nameText;
	TextView titleText;
	public boolean opened;
	TextView firstCountText;
	TextView secondCountText;
	TextView thirdCountText;
	TextView fourthCountText;
	
	/**
	 * Fetches one image address with HttpURLConnection; on IOException the trace is printed and
	 * bmp stays null, so the photo view is then given null.
	 */
	private class PhotoLoadTask extends AsyncTask<String, Integer, Bitmap> {
    	Bitmap bmp;
        protected Bitmap doInBackground(String... imgPath) {
        	try {
            	URL myFileUrl = null;
            	// A malformed address throws MalformedURLException, which is an IOException, and
            	// lands in the catch below.
            	myFileUrl = new URL(imgPath[0]);
            	HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            	conn.setDoInput(true);
            	conn.connect();
            	InputStream is = conn.getInputStream();
                bmp = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        	return bmp;
        }

        protected void onPostExecute(Bitmap result) {
        	try {        	
        		// bmp and result are the same object here; any exception while setting it is
        		// printed and ignored.
        		photoView.setImageBitmap(bmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
	
	public NavigationView(Activity activity) {
		super(activity);
		this.activity = activity;
		// Inflating with this as root attaches the layout's views to this panel, so the
		// findViewById calls below can only find them after this call.
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.navigationview, this);
		
		photoView = findViewById(R.id.naviPhotoImage);
		settingsButton = findViewById(R.id.naviSettingButton);
		nameText = findViewById(R.id.naviNameText);
		titleText = findViewById(R.id.naviTitleText);
		nameText.setText(AppConfig.userName);
		titleText.setText(AppConfig.serviceGubun);
				
		// Variable numbers do not follow the ids: Menu2 is tonghapDiagnosis and Menu4 is
		// profPhotoButton, so go by the id when changing a row.
		LinearLayout Menu1Button = findViewById(R.id.userMainButton);
		LinearLayout Menu4Button = findViewById(R.id.profPhotoButton);
		LinearLayout Menu2Button = findViewById(R.id.tonghapDiagnosis);
		LinearLayout Menu3Button = findViewById(R.id.meetupButton);
		LinearLayout Menu5Button = findViewById(R.id.agreeMainButton);
		LinearLayout Menu6Button = findViewById(R.id.mainA);
		LinearLayout Menu7Button = findViewById(R.id.mainAA);
		LinearLayout Menu8Button = findViewById(R.id.mainB);
		LinearLayout Menu9Button = findViewById(R.id.mainBB);
		LinearLayout Menu10Button = findViewById(R.id.mainC);
		LinearLayout Menu11Button = findViewById(R.id.mainCC);
		LinearLayout Menu12Button = findViewById(R.id.mainAAA);
		LinearLayout Menu13Button = findViewById(R.id.mainBBB);
		LinearLayout Menu14Button = findViewById(R.id.mainCCC);
		LinearLayout Menu15Button = findViewById(R.id.mainDDD);
		LinearLayout Menu16Button = findViewById(R.id.mainEEE);
		LinearLayout Menu17Button = findViewById(R.id.mainFFF);
		
		// The literal comes first in the comparison, so a null members value counts as not "N"
		// and the layout's own visibility is kept.
		if ("N".equals(AppConfig.members)) {
			// Rows mainAA through mainEEE are removed from the layout and mainFFF is shown; Menu1
			// to Menu6 keep whatever visibility the layout gives them.
			Menu7Button.setVisibility(View.GONE);
			Menu8Button.setVisibility(View.GONE);
			Menu9Button.setVisibility(View.GONE);
			Menu10Button.setVisibility(View.GONE);
			Menu11Button.setVisibility(View.GONE);
			Menu12Button.setVisibility(View.GONE);
			Menu13Button.setVisibility(View.GONE);
			Menu14Button.setVisibility(View.GONE);
			Menu15Button.setVisibility(View.GONE);
			Menu16Button.setVisibility(View.GONE);
			Menu17Button.setVisibility(View.VISIBLE);
		}
		

		
		firstCountText = findViewById(R.id.firstCount);
		secondCountText = findViewById(R.id.secondCount);
		thirdCountText = findViewById(R.id.thirdCount);
		fourthCountText = findViewById(R.id.fourthCount);

		// The count strings are shown as they are, so "00" displays as "00" even though parseInt
		// below reads it as zero and hides its badge.
		firstCountText.setText(AppConfig.recommCount);
		secondCountText.setText(AppConfig.meetCount);
		thirdCountText.setText(AppConfig.damCount);
		fourthCountText.setText(AppConfig.noticeCount);
		
		// Each badge frame is hidden when its count parses to zero, and INVISIBLE keeps its space.
		// Example: counts "0", "x", "0", "0" hide the first frame, then parseInt("x") throws and
		// the last two frames stay visible.
		try {
			if (Integer.parseInt(AppConfig.recommCount) == 0) {
				FrameLayout frame = findViewById(R.id.firstCntFrame);
				frame.setVisibility(View.INVISIBLE);
			}
			if (Integer.parseInt(AppConfig.meetCount) == 0) {
				FrameLayout frame = findViewById(R.id.secondCntFrame);
				frame.setVisibility(View.INVISIBLE);
			}
			if (Integer.parseInt(AppConfig.damCount) == 0) {
				FrameLayout frame = findViewById(R.id.thirdCntFrame);
				frame.setVisibility(View.INVISIBLE);
			}
			if (Integer.parseInt(AppConfig.noticeCount) == 0) {
				FrameLayout frame = findViewById(R.id.fourthCntFrame);
				frame.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			// a count that is not a number leaves the remaining badges as they are
		}
		

		// This row's tap toggles the side menu instead of starting an activity.
		LinearLayout closeButton = findViewById(R.id.testButton);
		
		nameText.setOnClickListener(this);
		titleText.setOnClickListener(this);
		photoView.setOnClickListener(this);
		settingsButton.setOnClickListener(this);    
		// Only Menu1 to Menu11, the header views and the close row are routed to onClick; Menu12
		// to Menu17 only have their visibility set here.
		Menu1Button.setOnClickListener(this);
		Menu2Button.setOnClickListener(this);
		Menu3Button.setOnClickListener(this);
		Menu4Button.setOnClickListener(this);
		Menu5Button.setOnClickListener(this);
		Menu6Button.setOnClickListener(this);
		Menu7Button.setOnClickListener(this);
		Menu8Button.setOnClickListener(this);
		Menu9Button.setOnClickListener(this);
		Menu10Button.setOnClickListener(this);
		Menu11Button.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		
		try {
			// A new task is made for each panel, since an AsyncTask can be executed only once; its
			// result reaches photoView later on the main thread, and any failure to start is
			// ignored so the panel still builds.
			PhotoLoadTask task = new PhotoLoadTask();
			task.execute(AppConfig.defaultImg);
		} catch (Exception e) {
		}
		
	}	

	/**
	 * Dispatches on the tapped view's id. Menu branches start their target, apply the
	 * slide_in_left/slide_out_left transition and finish the host, so Back does not return to this
	 * screen; overridePendingTransition comes right after startActivity because it only affects
	 * the transition just requested.
	 */
	@Override
	public void onClick(View v) {
			// defaultImgCount "1", "2" or "3" opens the viewer with that many URLs, starting at index
			// 0. Any other value, including null, makes this tap do nothing.
			if (v.getId() == R.id.naviPhotoImage) {
				// The intent is built before the count is checked and is dropped when no count
				// matches.
				Intent intent = new Intent(activity, BigPhotoView.class);
				if ("1".equals(AppConfig.defaultImgCount)) {
					String[] imgs = new String[]{AppConfig.defaultImg};
					intent.putExtra("URL", imgs);
					// NUM is put as an int and URL as a String array, so the viewer opens at the
					// first image.
					intent.putExtra("NUM", 0);
					activity.startActivity(intent);
					// Unlike the menu rows, the host is not finished here, so leaving the viewer
					// returns to it.
					activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
				if ("2".equals(AppConfig.defaultImgCount)) {
					String[] imgs = new String[]{AppConfig.defaultImg, AppConfig.defaultImg2};
					intent.putExtra("URL", imgs);
					intent.putExtra("NUM", 0);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
				if ("3".equals(AppConfig.defaultImgCount)) {
					String[] imgs = new String[]{AppConfig.defaultImg, AppConfig.defaultImg2, AppConfig.defaultImg3};
					intent.putExtra("URL", imgs);
					intent.putExtra("NUM", 0);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}

			} else if (v.getId() == R.id.naviSettingButton) {
				activity.startActivity(new Intent(activity, SettingView.class));
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				activity.finish();				
			} else if (v.getId() == R.id.naviNameText || v.getId() == R.id.naviTitleText) {
				// tapping the name or title does nothing
			} else if (v.getId() == R.id.userMainButton) {
				activity.startActivity(new Intent(activity, MainView.class));
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				activity.finish();															
			} else if (v.getId() == R.id.tonghapDiagnosis) {
				activity.startActivity(new Intent(activity, ReCommView.class));
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				activity.finish();						
			} else if (v.getId() == R.id.meetupButton) {
				activity.startActivity(new Intent(activity, MeetingView.class));
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				activity.finish();						
			} else if (v.getId() == R.id.profPhotoButton) {
				activity.startActivity(new Intent(activity, CounselView.class));
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				activity.finish();							
			} else if (v.getId() == R.id.agreeMainButton) {
				activity.startActivity(new Intent(activity, JungAgreeView.class));
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				activity.finish();																			
			} else if (v.getId() == R.id.mainA) {
				activity.startActivity(new Intent(activity, ProfilePhotoView.class));
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				activity.finish();																			
			} else if (v.getId() == R.id.mainAA) {
				// mainAA, mainB, mainBB, mainC and mainCC all open MembersView and differ only in
				// URL_PATH "1" to "5", which is put as a String extra, not an int.
				Intent intent = new Intent(activity, MembersView.class);
				intent.putExtra("URL_PATH", "1");
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				activity.finish();																			
			} else if (v.getId() == R.id.mainB) {
				Intent intent = new Intent(activity, MembersView.class);
				intent.putExtra("URL_PATH", "2");
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				activity.finish();																			
			} else if (v.getId() == R.id.mainBB) {
				Intent intent = new Intent(activity, MembersView.class);
				intent.putExtra("URL_PATH", "3");
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				activity.finish();																			
			} else if (v.getId() == R.id.mainC) {
				Intent intent = new Intent(activity, MembersView.class);
				intent.putExtra("URL_PATH", "4");
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				activity.finish();																			
			} else if (v.getId() == R.id.mainCC) {
				Intent intent = new Intent(activity, MembersView.class);
				intent.putExtra("URL_PATH", "5");
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				activity.finish();																			
			} else if (v.getId() == R.id.testButton) {
				((NavActivity)activity).toggleSideMenu();
			}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the view's normal handling still runs.
		return false;
	}
}
