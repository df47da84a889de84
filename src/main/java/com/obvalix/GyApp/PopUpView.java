/*
 * A menu activity returns one photo action code to the caller that started it for a result.
 * onCreate wires all six buttons to a single listener and creates the Bundle and Intent that the
 * listener fills. The listener maps the tapped button to its code, stores the code under "action",
 * sets RESULT_OK and finishes. The cancel button finishes before any result is set.
 */
package com.obvalix.GyApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Photo menu of ProfilePhotoView. The chosen item goes back through setResult in "action": 1 gallery,
 * 2 camera, 3 large view, 4 delete, 6 rotate. Cancel and back answer nothing.
 */
public class PopUpView extends Activity
{
	Button galleryButton;
	Button cameraButton;
	Button bigViewButton;
	Button deleteButton;
	Button rotateButton;
	Button cancelButton;
	Bundle resultBundle;
	Intent resultIntent;

	@Override
	public void onBackPressed()
	{
		// Back finishes without calling setResult, so the caller gets RESULT_CANCELED and no data.
		super.onBackPressed();

		overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.popup_view);

		galleryButton = findViewById(R.id.btnGallery);
		cameraButton = findViewById(R.id.btnCamera);
		bigViewButton = findViewById(R.id.btnBigView);
		deleteButton = findViewById(R.id.btnDelete);
		rotateButton = findViewById(R.id.btnRotate);
		cancelButton = findViewById(R.id.btnCancel);

		galleryButton.setOnClickListener(clickListener);
		cameraButton.setOnClickListener(clickListener);
		bigViewButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
		rotateButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);

		resultBundle = new Bundle();
		resultIntent = new Intent();
	}

	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// 취소: no result, as with back.
			if(v.getId() == R.id.btnCancel)
			{
				finish();
				overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
				return;
			}
			// The checks are independent ifs. Each button id matches at most one branch, and the
			// cancel id has already returned, so every path that reaches setResult has put exactly
			// one code.
			if(v.getId() == R.id.btnGallery)
			{
				resultBundle.putInt("action", 1);
			}
			if(v.getId() == R.id.btnCamera)
			{
				resultBundle.putInt("action", 2);
			}
			if(v.getId() == R.id.btnBigView)
			{
				resultBundle.putInt("action", 3);
			}
			if(v.getId() == R.id.btnDelete)
			{
				resultBundle.putInt("action", 4);
			}
			if(v.getId() == R.id.btnRotate)
			{
				resultBundle.putInt("action", 6);
			}
			// putExtras copies the bundle's entries into the intent that is delivered to the
			// caller's onActivityResult.
			resultIntent.putExtras(resultBundle);
			setResult(RESULT_OK, resultIntent);
			finish();
			overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
		}
	};
}
