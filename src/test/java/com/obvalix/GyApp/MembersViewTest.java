/*
 * Robolectric tests for the members web screen. Each test either logs in through Host and taps a
 * members entry in the main screen's side menu, or builds the screen straight from an intent that
 * carries URL_PATH. It then checks what the WebView loaded, or drives the web clients and the
 * "api" script bridge that the screen installed. Host.next hands back the activity a tap started.
 * AppConfig.userId and userSex are static values set by the login, so the tests read them after
 * logging in. stop() runs after every test, so each test's login starts afresh.
 */
package com.obvalix.GyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.media.AppConfig;
import app.media.ConfirmDialog;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsResult;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MembersViewTest
{
	/**
	 * Base of every members page URL; the tests append the page name and the query.
	 */
	private static final String PAGES = "https://mobile.site.example/members/";

	/**
	 * Runs after every test so the next test's Host.login starts from a fresh state.
	 */
	@After
	public void stop()
	{
		Host.stop();
	}

	/**
	 * Skips the menu so that any URL_PATH can be tried, including unknown values and null. setup()
	 * runs create, start and resume, so whatever the screen loads has been requested before get()
	 * returns.
	 */
	private static MembersView members(String path)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MembersView.class).putExtra("URL_PATH", path);
		return Robolectric.buildActivity(MembersView.class, intent).setup().get();
	}

	// Opens the side menu on a main screen and taps one of the members entries.
	private static MembersView menu(Activity main, int item) throws Exception
	{
		// The bar's back button opens the side menu; its entries can only be found and clicked
		// after this.
		main.findViewById(R.id.nav_back).performClick();
		main.findViewById(item).performClick();
		return Host.next();
	}

	private static MembersView login() throws Exception
	{
		// mainAA is the first members entry, which NavigationTest maps to URL_PATH "1", the index
		// page.
		return menu(Host.login("minsu", "minsu1234"), R.id.mainAA);
	}

	private static String loaded(MembersView screen)
	{
		// The shadow records the last URL given to loadUrl; the result is null when nothing was
		// loaded.
		return shadowOf((WebView)screen.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	// Calls window.api.<name>(args) as the page's script would: only methods marked @JavascriptInterface are reachable.
	private static void page(MembersView screen, String name, Object... args) throws Exception
	{
		// The object the screen registered under the name "api", which the page sees as
		// window.api.
		Object api = shadowOf((WebView)screen.findViewById(R.id.webview)).getJavascriptInterface("api");
		// getMethods lists public methods, inherited ones included. The annotation check copies
		// the WebView rule, so a method without @JavascriptInterface fails the test with the
		// AssertionError below.
		for(Method m : api.getClass().getMethods())
			if(m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class))
			{
				// Lets invoke work when the bridge's class is itself not public, as with an inner
				// or anonymous class.
				m.setAccessible(true);
				// The args must match the method's parameters, for example setCertGender gets the
				// single string "F".
				m.invoke(api, args);
				return;
			}
		throw new AssertionError("window.api." + name + " is not reachable");
	}

	private static String opened()
	{
		// getNextStartedActivity removes the oldest started intent, so each call uses up one
		// start.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void sideMenuOpensTheMembersPageWithTheMemberId() throws Exception
	{
		MembersView screen = login();
		// The id is URL-encoded as UTF-8, so characters such as + or / stay inside the one
		// parameter; the encoding test traces this.
		assertEquals(PAGES + "index.asp?isApp=APP_KEY_PLACEHOLDER&param1=" + URLEncoder.encode(AppConfig.userId, "UTF-8"), loaded(screen));
	}

	@Test
	public void aFailedPictureLeavesThePageAndAFailedPageHidesIt() throws Exception
	{
		MembersView screen = login();
		String page = loaded(screen);
		WebView web = screen.findViewById(R.id.webview);
		// One host-lookup error, reported first for a sub-resource and then for the page itself.
		WebResourceError lookup = new WebResourceError()
		{
			@Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			@Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
		};
		// isForMainFrame false: a failed picture must leave the web view visible and load nothing
		// else.
		shadowOf(web).getWebViewClient().onReceivedError(web, request(PAGES + "img/banner.png", false), lookup);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(page, loaded(screen));

		// isForMainFrame true: the screen hides the web view and loads about:blank in place of the
		// failed page.
		shadowOf(web).getWebViewClient().onReceivedError(web, request(page, true), lookup);
		assertEquals(View.GONE, web.getVisibility());
		assertEquals("about:blank", loaded(screen));
	}

	// What the web view asked for when a load failed.
	private static WebResourceRequest request(String url, boolean page)
	{
		// The proxy answers only isForMainFrame and getUrl; any other method of the request
		// returns null.
		return (WebResourceRequest)Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] { WebResourceRequest.class },
				(proxy, method, args) -> method.getName().equals("isForMainFrame") ? page : method.getName().equals("getUrl") ? Uri.parse(url) : null);
	}

	@Test
	public void eachUrlPathLoadsItsPageWithTheEncodedIdAndAnyOtherNone() throws Exception
	{
		// URLEncoder turns "a+b/c=" into "a%2Bb%2Fc%3D": + becomes %2B, / becomes %2F and =
		// becomes %3D.
		AppConfig.userId = "a+b/c=";
		String[] pages = { "index", "wish", "received_edit", "sent", "received_success" };
		// URL_PATH "1" to "5" map in order to index, wish, received_edit, sent and
		// received_success.
		for(int i = 0; i < pages.length; i++)
			assertEquals(PAGES + pages[i] + ".asp?isApp=APP_KEY_PLACEHOLDER&param1=a%2Bb%2Fc%3D", loaded(members(String.valueOf(i + 1))));
		// Any other path, and a missing extra, loads nothing, so the last loaded URL stays null.
		assertNull(loaded(members("6")));
		assertNull(loaded(members(null)));
	}

	@Test
	public void pageMovesToMainAndMeeting() throws Exception
	{
		MembersView screen = login();
		// movemain finishes this screen and starts the main screen, which Host.next returns so its
		// menu can be opened again.
		page(screen, "movemain");
		assertTrue(screen.isFinishing());
		MainView main = Host.next();
		// mainB is the second members entry, URL_PATH "2".
		screen = menu(main, R.id.mainB);
		page(screen, "movemeeting");
		assertEquals(MeetingView.class.getName(), opened());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pageGoBackAndBackOpenMainView() throws Exception
	{
		MembersView screen = login();
		page(screen, "goBack");
		assertTrue(screen.isFinishing());
		MainView main = Host.next();
		// The third entry, URL_PATH "3"; back here starts MainView rather than only finishing.
		screen = menu(main, R.id.mainBB);
		screen.onBackPressed();
		assertEquals(MainView.class.getName(), opened());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pageSetsTheMembersGender() throws Exception
	{
		MembersView screen = login();
		// The login sets userSex to "M" for this account; setCertGender overwrites the static
		// value.
		assertEquals("M", AppConfig.userSex);
		page(screen, "setCertGender", "F");
		assertEquals("F", AppConfig.userSex);
	}

	@Test
	public void pageAlertAndConfirmShowInConfirmDialogAndAnswerThePage() throws Exception
	{
		MembersView screen = login();
		WebView web = screen.findViewById(R.id.webview);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// Each JsResult's callback records getResult() when the result completes, so the list
		// gains one entry for each answer that completes.
		List<Boolean> answers = new ArrayList<>();

		// True tells the WebView that the app shows the dialog itself and will answer the
		// JsResult.
		assertTrue(chrome.onJsAlert(web, PAGES, "저장되었습니다.", new JsResult(r -> answers.add(r.getResult()))));
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert instanceof ConfirmDialog && alert.isShowing());
		// The alert has the fixed title 알림 and the page's message as its body.
		assertEquals("알림", ((TextView)alert.findViewById(R.id.titleText)).getText().toString());
		assertEquals("저장되었습니다.", ((TextView)alert.findViewById(R.id.messageText)).getText().toString());
		alert.findViewById(R.id.okButton).performClick();
		assertFalse(alert.isShowing());

		JsResult no = new JsResult(r -> answers.add(r.getResult()));
		// The confirm reuses ConfirmDialog: okButton carries 취소 and cancels, and cancelButton
		// carries 확인 and confirms.
		assertTrue(chrome.onJsConfirm(web, PAGES, "삭제하시겠습니까?", no));
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("삭제하시겠습니까?", ((TextView)confirm.findViewById(R.id.messageText)).getText().toString());
		confirm.findViewById(R.id.okButton).performClick(); // labelled 취소
		assertFalse(confirm.isShowing());
		assertTrue(((ShadowJsResult)Shadow.extract(no)).wasCancelled()); // Robolectric's JsResult records cancel()
		chrome.onJsConfirm(web, PAGES, "삭제하시겠습니까?", new JsResult(r -> answers.add(r.getResult())));
		ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick(); // labelled 확인
		// The cancelled confirm adds no entry, so the list holds only the alert's OK and the
		// second confirm's 확인.
		assertEquals(List.of(true, true), answers);
	}
}
