/*
 * Shows a full-screen, swipeable gallery of images whose URLs arrive in the starting Intent,
 * opening on the page given by the "NUM" extra. onCreate reads the extras into imageUrls, and the
 * inner ImagePagerAdapter reads that array both for its page count and for the URL it downloads
 * into each inflated page. Up to three indicator images mark the current page. onCreate shows as
 * many indicators as there are URLs, from one to three, and a page-change listener dims all of
 * them and then highlights the one for the selected page. The window is flagged secure, and both
 * the close text and the back button exit with the same fade transition.
 */
package com.obvalix.GyApp;

import app.media.BitmapDownloadTask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;



public class BigPhotoView extends Activity {
	
	ImgViewTouch photoView;
	TextView closeButton;
    /**
     * Filled once in onCreate from the "URL" extra before the adapter is attached; the adapter
     * indexes it directly.
     */
    String[] imageUrls;

    private ViewPager viewPager;
	
    // 상세페이지닫기버튼 이벤트 처리--START
 	private View.OnClickListener closeClickListener = new View.OnClickListener() {
         public void onClick(View v) {
        	 
        	 // The id check means the listener ignores any view other than the close text.
        	 if(v.getId()==R.id.closeText) {
        		 finish();
        		 // Runs right after finish() so the exit uses the fade/hold animations instead of
        		 // the default ones.
        		 overridePendingTransition(R.anim.fade,R.anim.hold);
 		  	}
        	 
         }
     };
 	// 상세페이지닫기버튼 이벤트 처리--END
     
     
 	//--------------------------------
 	@Override
 	public boolean dispatchTouchEvent(MotionEvent ev) {
 		// An IllegalArgumentException thrown while dispatching is printed and the event is
 		// reported as not consumed (false) instead of ending the activity; other exceptions still
 		// propagate.
 		try{
 			return super.dispatchTouchEvent(ev);
 		}catch(IllegalArgumentException e){
 			e.printStackTrace();
 			return false;
 		}

 	}
 	//--------------------------------
 	
    
    public class ImagePagerAdapter extends PagerAdapter {
        Context context;

        public ImagePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return imageUrls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Casts the stored Context to Activity to reach its inflater, so the adapter must be
            // built with an Activity, as onCreate does with this.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View view = inflater.inflate(R.layout.image_item, container, false);
            ImgViewTouch photoView = view.findViewById(R.id.photoView);
            // Each instantiated page starts its own download of imageUrls[position] into that
            // page's ImgViewTouch; a page removed in destroyItem downloads again when it is
            // instantiated again.
            BitmapDownloadTask downloadTask = new BitmapDownloadTask(imageUrls[position], photoView);
            downloadTask.execute();
            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

	 @Override
	 public void onBackPressed() { //이벤트처리-1)폰의 백버튼
		super.onBackPressed();
		overridePendingTransition(R.anim.fade,R.anim.hold);
	  }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); //TitleBar 없애기
		// FLAG_SECURE blocks screenshots and keeps the window content off non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.viewpager); 
		
		Intent intent = getIntent();
		
		imageUrls = intent.getStringArrayExtra("URL");
		int startPosition = intent.getIntExtra("NUM", 0);
		
 		// 닫기버튼 처리
 		this.closeButton = findViewById(R.id.closeText);		
 		this.closeButton.setOnClickListener(closeClickListener);
        
        this.photoView = findViewById(R.id.photoView);
        viewPager = findViewById(R.id.viewPager);
        ImagePagerAdapter adapter = new ImagePagerAdapter(this);
        viewPager.setAdapter(adapter);
    
        // 인디케이터 이미지
        ImageView indicator1 = findViewById(R.id.indicator1);
        ImageView indicator2 = findViewById(R.id.indicator2);
        ImageView indicator3 = findViewById(R.id.indicator3);
        
        // 초기 이미지 설정
        indicator1.setImageResource(R.drawable.white);
        // Only lengths 1, 2 and 3 change visibility; with more URLs none of these branches runs.
        // Example: two URLs make indicator1 and indicator2 visible, with indicator1 already
        // highlighted.
        if (imageUrls.length == 1) {
        	indicator1.setVisibility(View.VISIBLE);
        } else if (imageUrls.length == 2) {
        	indicator1.setVisibility(View.VISIBLE);
        	indicator2.setVisibility(View.VISIBLE);
        } else if (imageUrls.length == 3) {
        	indicator1.setVisibility(View.VISIBLE);
        	indicator2.setVisibility(View.VISIBLE);
        	indicator3.setVisibility(View.VISIBLE);
        }
        
        // 페이지 전환 이벤트를 감지하여 인디케이터 이미지 변경
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				ImageView indicator1 = findViewById(R.id.indicator1);
		        ImageView indicator2 = findViewById(R.id.indicator2);
		        ImageView indicator3 = findViewById(R.id.indicator3);
		        
		        indicator1.setImageResource(R.drawable.white2);
		        indicator2.setImageResource(R.drawable.white2);
		        indicator3.setImageResource(R.drawable.white2);
				
				// Positions above 2 leave all three indicators dimmed, since only the first three
				// pages have one.
				if (position == 0) {
			        indicator1.setImageResource(R.drawable.white);
				} else if (position == 1) {
			        indicator2.setImageResource(R.drawable.white);
				} else if(position == 2) {
			        indicator3.setImageResource(R.drawable.white);
				}
				
			}
			
		});
        // Set after the listener is added, so a nonzero start page fires onPageSelected and the
        // highlight follows it; page 0 keeps the highlight set above.
        viewPager.setCurrentItem(startPosition);
        
	}

}
