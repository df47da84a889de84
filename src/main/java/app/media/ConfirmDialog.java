/*
 * Shows a full-screen translucent dialog in one of three layouts chosen by type. Type 10 shows a
 * title, a message and an OK button; type 20 adds a Cancel button; type 30 inflates an exit layout
 * with only OK. The constructors only store their arguments. Views are inflated and listeners
 * attached in onCreate, so a public field such as dimAmount must be changed before the dialog is
 * first shown to take effect.
 */
package app.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obvalix.GyApp.R;

public class ConfirmDialog extends Dialog
{
	public int type;
	Activity ownerActivity;
	Context dialogContext;
	private String title;
	private String message;
	Button okButton;
	Button cancelButton;
	/**
	 * Read in onCreate as the window's dim level: 0 leaves the background undimmed and 1 makes it
	 * fully dark.
	 */
	public float dimAmount = 0.5f;
	private TextView messageText;
	private TextView titleText;
	private View.OnClickListener okListener;
	private View.OnClickListener cancelListener;

	public ConfirmDialog(Activity activity, Context context, int _type, String _title, String _message, View.OnClickListener _okListener)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		ownerActivity = activity;
		dialogContext = context;
		type          = _type;
		title         = _title;
		message       = _message;
		okListener    = _okListener;
	}

	public ConfirmDialog(Activity activity, Context context, int _type, String _title, String _message, View.OnClickListener _okListener, View.OnClickListener _cancelListener)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		ownerActivity  = activity;
		dialogContext  = context;
		type           = _type;
		title          = _title;
		message        = _message;
		okListener     = _okListener;
		cancelListener = _cancelListener;
	}

	@Override
	public void dismiss()
	{
		super.dismiss();
	}

	@Override
	public void onBackPressed()
	{
		// For types 10 and 20, back is ignored and super is never called, so the dialog stays up
		// until a button listener acts. For type 30, back closes every activity in the task and
		// then ends the process.
		if(type != 30)
		{
			return;
		}

		androidx.core.app.ActivityCompat.finishAffinity(ownerActivity);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Sets FLAG_DIM_BEHIND with dimAmount so the content behind the dialog is darkened.
		WindowManager.LayoutParams parameters = new WindowManager.LayoutParams();
		parameters.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		parameters.dimAmount = dimAmount;
		getWindow().setAttributes(parameters);

		setCancelable(false);

		// Any other type inflates no layout and leaves both buttons null.
		switch(type)
		{
			case 10:
				setContentView(R.layout.dialog_message);
				titleText   = this.findViewById(R.id.titleText);
				messageText = this.findViewById(R.id.messageText);
				titleText.setText(title);
				messageText.setText(message);
				okButton = this.findViewById(R.id.okButton);
				okButton.setOnClickListener(okListener);
				break;
			case 20:
				setContentView(R.layout.dialog_confirm);
				titleText   = this.findViewById(R.id.titleText);
				messageText = this.findViewById(R.id.messageText);
				titleText.setText(title);
				messageText.setText(message);
				okButton = this.findViewById(R.id.okButton);
				okButton.setOnClickListener(okListener);
				cancelButton = this.findViewById(R.id.cancelButton);
				cancelButton.setOnClickListener(cancelListener);
				break;
			case 30:
				setContentView(R.layout.dialog_exit);
				okButton = this.findViewById(R.id.okButton);
				okButton.setOnClickListener(okListener);
				break;
		}
	}
}
