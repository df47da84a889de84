/*
 * Hosts a members web page inside a WebView and connects it to native screens. onCreate configures
 * the WebView and attaches three handlers: PageClient for load and error events,
 * DialogChromeClient for script alert and confirm boxes, and JsBridge under the name "api". It
 * then shows a spinner dialog and loads one of five member pages chosen by the URL_PATH extra. The
 * spinner dialog is shared state: PageClient dismisses it when a page finishes or when the main
 * frame cannot connect. Leaving, by back press or by page script, opens MainView or MeetingView
 * and finishes this activity.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.ConfirmDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.net.URLEncoder;

public class MembersView extends Activity {
	WebView webView;
	Dialog progressDialog = null;
	String urlPath;
	ConfirmDialog alertDialog;

	@Override
	public void onBackPressed() {
		// Back starts MainView instead of popping the task stack, then finishes, so a later visit
		// creates this screen anew and reloads the page.
		Intent intent = new Intent(getApplicationContext(), MainView.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// FLAG_SECURE keeps the window out of screenshots and non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.members);
		Intent intent = getIntent();
		urlPath = intent.getStringExtra("URL_PATH");
		webView = findViewById(R.id.webview);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSaveFormData(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		DialogChromeClient chromeClient = new DialogChromeClient();
		webView.setWebChromeClient(chromeClient);
		JsBridge jsBridge = new JsBridge();
		webView.addJavascriptInterface(jsBridge, "api");

		PageClient client = new PageClient();
		webView.setWebViewClient(client);
		webView.getSettings().setDomStorageEnabled(true);
		// Returning true consumes the long click, so the WebView's own long-press handling, such
		// as text selection, does not run.
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		// Progressbar 설정
		progressDialog = new Dialog(MembersView.this, R.style.FullHeightDialog);
		// The spinner is cancelable, so the user can dismiss it if no page finishes, for example
		// when URL_PATH matches none of the values below and nothing is loaded.
		progressDialog.setCancelable(true);
		progressDialog.addContentView(new ProgressBar(MembersView.this), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		progressDialog.show();
		try {
			// The user id is URL-encoded before it is appended as param1. If this throws, the
			// stack trace is printed and no page loads.
			String param1 = URLEncoder.encode(AppConfig.userId, "UTF-8");

			// Each of "1" to "5" selects one page. Any other value, or a missing extra, fails
			// every test and nothing is loaded.
			if("1".equals(urlPath))	webView.loadUrl("https://mobile.site.example/members/index.asp?isApp=APP_KEY_PLACEHOLDER&param1="+param1);
			if("2".equals(urlPath))	webView.loadUrl("https://mobile.site.example/members/wish.asp?isApp=APP_KEY_PLACEHOLDER&param1="+param1);
			if("3".equals(urlPath))	webView.loadUrl("https://mobile.site.example/members/received_edit.asp?isApp=APP_KEY_PLACEHOLDER&param1="+param1);
			if("4".equals(urlPath))	webView.loadUrl("https://mobile.site.example/members/sent.asp?isApp=APP_KEY_PLACEHOLDER&param1="+param1);
			if("5".equals(urlPath))	webView.loadUrl("https://mobile.site.example/members/received_success.asp?isApp=APP_KEY_PLACEHOLDER&param1="+param1);

		} catch(Exception e) {
			e.printStackTrace();


		}

	}

	private class PageClient extends WebViewClient {
		PageClient() {
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The cache and its disk files are cleared after every finished page, so the next load
			// fetches from the network.
			view.clearCache(true);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return super.shouldOverrideUrlLoading(view, request);
		}

		/* 네트워크 에러 발생시 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			// Only connection and host-lookup failures hide the WebView. Blank is loaded first, so
			// the failed page's content is replaced.
			switch (errorCode) {
			case WebViewClient.ERROR_CONNECT:
			case WebViewClient.ERROR_HOST_LOOKUP:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				webView.loadUrl("about:blank");
				webView.setVisibility(View.GONE);
				break;
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			// Only the page itself failing clears the view; a picture or script that fails leaves it.
			if (!request.isForMainFrame()) {
				return;
			}
			int errorCode = error.getErrorCode();

			switch (errorCode) {
			case WebViewClient.ERROR_CONNECT:
			case WebViewClient.ERROR_HOST_LOOKUP:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				webView.loadUrl("about:blank");
				webView.setVisibility(View.GONE);
				break;
			}
		}
	}

	private class JsBridge {

		/**
		 * Page script calls this as api.movemain(). It opens MainView and finishes this activity,
		 * the same as back.
		 */
		@JavascriptInterface
		public void movemain() {
			Intent intent = new Intent(MembersView.this, MainView.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
			finish();
		}

		@JavascriptInterface
		public void movemeeting() {
			Intent intent = new Intent(MembersView.this, MeetingView.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
			finish();
		}

		@JavascriptInterface
		public void setCertGender(String gender) {
			// Writes the value as given into the static AppConfig.userSex, where other screens can
			// read it.
			AppConfig.userSex = gender;
		}

		@JavascriptInterface
		public void goBack() {
			// Lets the page take the same route as the hardware back key.
			onBackPressed();
		}

	}

	private  class DialogChromeClient extends WebChromeClient {
		@Override
		public void onCloseWindow(WebView view) {
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

			// Returning true tells the WebView that the app shows the alert itself. The page's
			// script waits until result.confirm() runs from the button.
			alertDialog = new ConfirmDialog(MembersView.this, MembersView.this, 10, "알림", message, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					alertDialog.dismiss();
					result.confirm();
				}
			});
			alertDialog.show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			
			// The first listener answers the page's confirm() with false via cancel, and the
			// second answers with true via confirm. The alertDialog field holds the current dialog
			// so that either listener can dismiss it.
			alertDialog = new ConfirmDialog(MembersView.this, MembersView.this, 20, "알림", message, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					alertDialog.dismiss();
					result.cancel();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					alertDialog.dismiss();
					result.confirm();
				}
			});

			alertDialog.show();
			return true;
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			return true;
		}

	}
}
