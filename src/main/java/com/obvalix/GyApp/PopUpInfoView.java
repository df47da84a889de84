/*
 * Displays one web page in a title-less activity and closes it with a slide-down animation.
 * onCreate inflates the layout, sets the WebView's default text encoding to UTF-8, turns on
 * JavaScript and loads AppConfig.mainUrl as it stands when the activity is created. Back and the
 * close button both finish the activity and apply the same hold/slide_out_down animation pair.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * Notice shown once after the first login when MAIN_POP is "Y": the page at MAIN_URL (AppConfig.mainUrl,
 * set by the login) in a WebView, with a close button.
 */
public class PopUpInfoView extends Activity
{
	WebView webView;
	Button closeButton;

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
		// This call must come before setContentView, because Android rejects window features
		// requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.popup_info_view);

		webView = findViewById(R.id.infoWebView);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this WebView, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(AppConfig.mainUrl);

		closeButton = findViewById(R.id.btnInfoClose);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				// This runs right after finish so that this exit animation replaces the default
				// one.
				overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
			}
		});
	}
}
