/*
 * A confirmation activity shows a question built from the passed name and returns the member's
 * choice to the caller that started it for a result. onCreate builds the text, wires both buttons
 * to one shared listener, and creates the result Bundle and Intent that the listener fills. A tap
 * writes the action code, sets RESULT_OK and finishes with the slide-down animation.
 */
package com.obvalix.GyApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Asks whether to meet the member named in the "T_USERNAME" extra. The answer goes back through
 * setResult in "action": 1 for no, 2 for yes.
 */
public class PopUpRecomOKView extends Activity
{
	TextView messageView;
	Button noButton;
	Button yesButton;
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

		setContentView(R.layout.popup_recom_ok_view);

		String userName = getIntent().getStringExtra("T_USERNAME");

		messageView = findViewById(R.id.recomOkMessage);
		// If the T_USERNAME extra is missing, userName is null, and string concatenation prints it
		// as "null".
		messageView.setText(userName + "님과의 만남을 진행하시겠습니까?");

		noButton = findViewById(R.id.btnRecomNo);
		yesButton = findViewById(R.id.btnRecomYes);

		noButton.setOnClickListener(clickListener);
		yesButton.setOnClickListener(clickListener);

		// These are created at the end of onCreate, yet before any click can arrive, because
		// clicks are delivered on the main thread only after onCreate returns.
		resultBundle = new Bundle();
		resultIntent = new Intent();
	}

	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Only these two buttons use this listener, so exactly one of the two checks matches
			// and "action" is always set before setResult.
			if(v.getId() == R.id.btnRecomNo)
			{
				resultBundle.putInt("action", 1);
			}
			if(v.getId() == R.id.btnRecomYes)
			{
				resultBundle.putInt("action", 2);
			}
			resultIntent.putExtras(resultBundle);
			setResult(RESULT_OK, resultIntent);
			finish();
			overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
		}
	};
}
