/*
 * Walks the four-screen account-finding flow: a phone number, then a six-character code sent to
 * that phone, then a name check that shows the id, then a new password. The helpers step1, step2
 * and step3 each call the one before, enter valid data and tap the entry button. Every test
 * therefore begins from a fresh launch through LoginView. The server's message log,
 * Host.server.lastMessageTo, supplies the codes. tap and toast keep the steps short, and the
 * password test ends with a real login to prove the change.
 */
package com.obvalix.GyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.media.HttpPostThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class LoginFindTest
{
	/**
	 * A member's registered number; step2 and the server's message log are keyed by it.
	 */
	static final String PHONE = "01023456789";

	@After
	public void stop()
	{
		Host.stop();
	}

	@Test
	public void thePhoneFieldTakesDigitsOnlyAndWantsTenOrMore() throws Exception
	{
		LoginFindStep1 step1 = step1();
		TextView phone = step1.findViewById(R.id.phoneInput);
		// The field refuses the dashed text entirely, so it stays empty and the first tap gets the
		// empty-number toast.
		phone.setText("010-2345-6789");
		assertEquals("", phone.getText().toString());
		tap(step1, R.id.entryBtn);
		assertEquals("핸드폰 번호를 입력하여 주세요!", ShadowToast.getTextOfLatestToast());
		// Nine digits, one short of the ten required.
		phone.setText("010234567");
		tap(step1, R.id.entryBtn);
		assertEquals("올바른 핸드폰번호를 입력하여 주세요!", ShadowToast.getTextOfLatestToast());
		// Eleven valid digits that no member has; the refusal comes from the server, so toast
		// waits for it.
		phone.setText("01099998888");
		tap(step1, R.id.entryBtn);
		toast("등록된 휴대폰 번호가 아닙니다.");
		// No refused number moves on to step2.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aKnownPhoneGetsANumberWhoseRightValueShowsTheMembersId() throws Exception
	{
		LoginFindStep2 step2 = step2();
		assertTrue(Host.read(step2.getWindow().getDecorView()).contains(PHONE + "로 인증번호를 전송했습니다."));
		String first = Host.server.lastMessageTo(PHONE);
		// The sent code is six characters long.
		assertEquals(6, first.length());

		// resend issues a new number; the first one is then refused
		tap(step2, R.id.resendView);
		// Resend only reveals the send button; the new code goes out on the tap below.
		assertEquals(View.VISIBLE, step2.findViewById(R.id.sendCertBtn).getVisibility());
		tap(step2, R.id.sendCertBtn);
		// First wait until a different code has gone out, then until the screen's decrypted certNo
		// matches it. Otherwise the old code might be checked before the screen knows the new one.
		Host.waitFor(() -> !first.equals(Host.server.lastMessageTo(PHONE)));
		Host.waitFor(() -> Host.server.lastMessageTo(PHONE).equals(HttpPostThread.decrypt(step2.certNo)));
		((TextView)step2.findViewById(R.id.authCodeInput)).setText(first);
		tap(step2, R.id.entryBtn);
		// The refusal toast is there right after the tap, with no screen started.
		assertEquals("올바른 인증번호를 입력하여 주세요!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		((TextView)step2.findViewById(R.id.authCodeInput)).setText(Host.server.lastMessageTo(PHONE));
		tap(step2, R.id.entryBtn);
		LoginFindStep3 step3 = Host.next();
		// The shown id text has no space before minsu.
		assertTrue(Host.read(step3.getWindow().getDecorView()).contains("아이디는minsu입니다."));
	}

	@Test
	public void theNameIsCheckedAndAWrongOneShowsTheServersMessageInRed() throws Exception
	{
		LoginFindStep3 step3 = step3();
		TextView result = step3.findViewById(R.id.loginFindResult);
		((TextView)step3.findViewById(R.id.loginFindName)).setText("이지영");
		tap(step3, R.id.loginFindCertifyBtn);
		// The result text fills in only when the server answers, so its length is awaited.
		Host.waitFor(() -> result.getText().length() > 0);
		assertEquals("입력하신 이름이 회원 정보와 일치하지 않습니다.", result.getText().toString());
		// A wrong name is reported in red.
		assertEquals(Color.RED, result.getCurrentTextColor());

		((TextView)step3.findViewById(R.id.loginFindName)).setText("김민수");
		tap(step3, R.id.loginFindCertifyBtn);
		assertTrue(Host.next() instanceof LoginFindStep4);
	}

	@Test
	public void theNewPasswordMustBeValidAndThenReplacesTheOldOne() throws Exception
	{
		LoginFindStep3 step3 = step3();
		((TextView)step3.findViewById(R.id.loginFindName)).setText("김민수");
		tap(step3, R.id.loginFindCertifyBtn);
		LoginFindStep4 step4 = Host.next();
		TextView pw = step4.findViewById(R.id.loginFindCertify);
		// Each bad value breaks the rule in one way: no digit, no letter, 13 characters, and 4
		// characters.
		for (String bad : new String[] { "abcdefg", "1234567", "abc123456789x", "abc1" })
		{
			pw.setText(bad);
			tap(step4, R.id.loginFindCertifyBtn);
			assertTrue(bad, ShadowToast.getTextOfLatestToast().startsWith("비밀번호는"));
		}
		pw.setText("newpw5678");
		tap(step4, R.id.loginFindCertifyBtn);
		// waitFor returns the dialog once one is showing; its positive button leads back to
		// LoginView.
		AlertDialog done = Host.waitFor(ShadowAlertDialog::getLatestAlertDialog);
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		LoginView login = Host.next();

		// The old password is now refused and the new one opens MainView, so the server's record
		// really changed.
		typeLogin(login, "minsu1234");
		toast("비밀번호가 일치하지 않습니다.");
		typeLogin(login, "newpw5678");
		assertTrue(Host.next() instanceof MainView);
	}

	@Test
	public void backOnEachStepReturnsToLogin() throws Exception
	{
		// Back is tried on steps 1 to 3 in turn; step 4 is reached through a correct name and
		// backed out of last.
		back(step1());
		back(step2());
		back(step3());
		LoginFindStep3 step3 = step3();
		((TextView)step3.findViewById(R.id.loginFindName)).setText("김민수");
		tap(step3, R.id.loginFindCertifyBtn);
		back(Host.next());
	}

	private static void back(Activity step) throws Exception
	{
		// Back must finish the step itself and bring up LoginView, not the previous step.
		step.onBackPressed();
		assertTrue(step.isFinishing());
		assertTrue(Host.next() instanceof LoginView);
	}

	private static LoginFindStep1 step1() throws Exception
	{
		// The launch goes through the splash to LoginView, whose findpw link opens step 1.
		Host.launch();
		tap(Host.next(), R.id.findpw);
		return Host.next();
	}

	private static LoginFindStep2 step2() throws Exception
	{
		LoginFindStep1 step1 = step1();
		((TextView)step1.findViewById(R.id.phoneInput)).setText(PHONE);
		tap(step1, R.id.entryBtn);
		return Host.next();
	}

	private static LoginFindStep3 step3() throws Exception
	{
		LoginFindStep2 step2 = step2();
		((TextView)step2.findViewById(R.id.authCodeInput)).setText(Host.server.lastMessageTo(PHONE));
		tap(step2, R.id.entryBtn);
		return Host.next();
	}

	private static void typeLogin(Activity login, String pw)
	{
		((TextView)login.findViewById(R.id.userid)).setText("minsu");
		((TextView)login.findViewById(R.id.userpw)).setText(pw);
		tap(login, R.id.login);
	}

	private static void tap(Activity screen, int id)
	{
		screen.findViewById(id).performClick();
	}

	private static void toast(String text)
	{
		try {
			// Waits for the expected toast. If the wait fails with an AssertionError, assertEquals
			// fails again in its place, with a message that shows the toast actually seen.
			Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		} catch (AssertionError e) {
			assertEquals(text, ShadowToast.getTextOfLatestToast());
		}
	}
}
