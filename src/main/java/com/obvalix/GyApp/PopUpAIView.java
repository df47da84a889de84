/*
 * Two-button popup that reports the pressed choice to the activity that started it. btnFirst
 * returns action 1 and btnSecond returns action 2, both with RESULT_OK, and the popup then closes
 * with a slide-down. Back closes it without setting a result, so the caller sees the default
 * RESULT_CANCELED.
 */
package com.obvalix.GyApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class PopUpAIView extends Activity
{
	Button firstButton;
	Button secondButton;
	Bundle resultBundle;
	Intent resultIntent;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.ai_popup_view);

		firstButton = findViewById(R.id.btnFirst);
		secondButton = findViewById(R.id.btnSecond);

		firstButton.setOnClickListener(clickListener);
		secondButton.setOnClickListener(clickListener);

		resultBundle = new Bundle();
		resultIntent = new Intent();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() 
	{
        @Override
        public void onClick(View v)
        {
			if(v.getId() == R.id.btnFirst)
			{
				resultBundle.putInt("action", 1);
			}
			if(v.getId() == R.id.btnSecond)
			{
				resultBundle.putInt("action", 2);
			}
			// The Bundle and Intent are created once in onCreate. The extras are copied into the
			// result just before finishing.
			resultIntent.putExtras(resultBundle);
			setResult(RESULT_OK, resultIntent);
			finish();
			overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
        }
	};
}
