/*
 * Robolectric tests of the membership terms screen and the rejoin contract screen. Helpers log in,
 * clear the possible first-login popup, open the terms from MainView's menu, and treat a screen as
 * loaded once a given TextView has text. jung() reads a member's JUNG agreement record from
 * Host.server's data, so tests can check what was sent. The tests cover basic and extended terms,
 * the order in which required agreements are demanded, the optional safety agreement, who may go
 * on to the rejoin contract, and the reload after agreeing that shows each date.
 */
package com.obvalix.GyApp;

import static com.obvalix.GyApp.MainViewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

// JungAgreeView (membership terms) and JungAgreeReView (rejoin agreement)
@RunWith(RobolectricTestRunner.class)
public class JungAgreeViewTest
{
	@After
	public void stop()
	{
		Host.stop();
	}

	// Logs in, opens the side menu on MainView and taps the agreement entry; returns the loaded terms screen.
	private static JungAgreeView terms(String id) throws Exception
	{
		Activity main = Host.login(id, id + "1234");
		// a first login may open the main popup over MainView half a second later; the member closes it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// This takes the popup's start off the record if there was one, so Host.next below returns
		// the terms screen.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		main.findViewById(R.id.nav_back).performClick();
		main.findViewById(R.id.agreeMainButton).performClick();
		return loaded(Host.next(), R.id.contents1Text);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T loaded(Activity screen, int id)
	{
		// A screen counts as loaded once the given TextView has text, which is why the helper
		// waits for it.
		Host.waitFor(() -> text(screen, id).length() > 0);
		// The cast is unchecked, so T is whatever the caller assigns to, and a wrong screen type
		// fails at that assignment.
		return (T)screen;
	}

	private static boolean shown(Activity a, int id)
	{
		// isShown is false if the view or any of its ancestors is not visible.
		return a.findViewById(id).isShown();
	}

	private static void tick(Activity a, int id)
	{
		((CheckBox)a.findViewById(id)).setChecked(true);
	}

	private static String tap(Activity a, int id)
	{
		// The toast record is reset first, so the result is null when the tap shows no toast.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static JSONObject jung(String id) throws Exception
	{
		JSONArray members = Host.server.data().getJSONArray("members");
		for(int i = 0; i < members.length(); i++)
			if(id.equals(members.getJSONObject(i).getString("ID"))) return members.getJSONObject(i).getJSONObject("JUNG");
		throw new AssertionError(id);
	}

	@Test
	public void showsTheMembersTermsAndPricesWithDatesForAgreementsMade() throws Exception
	{
		JungAgreeView screen = terms("minsu");
		String read = Host.read(screen.getWindow().getDecorView());
		assertEquals("김민수님의 하늘매칭㈜ 정회원 이용약관", text(screen, R.id.titleText));
		assertEquals("정회원 5 1,800,000원", text(screen, R.id.serviceType) + " " + text(screen, R.id.minmatchCnt) + " " + text(screen, R.id.jungSetPriceBasic));
		assertTrue(read.contains("제1조 (목적)") && read.contains("신원인증을 위해") && read.contains("안심 서비스에"));
		// minsu gets the basic terms, so the extended contents and extLayout3 are hidden.
		assertFalse(shown(screen, R.id.extendedContentsLayout) || shown(screen, R.id.extLayout3));
		assertFalse(shown(screen, R.id.agreeJungCheck) || shown(screen, R.id.agreeCertCheck));
		assertEquals("2024-03-12", text(screen, R.id.agreeJungDate));
		// Agreements already made show their date instead of a checkbox.
		assertTrue(shown(screen, R.id.agreeJungDate) && shown(screen, R.id.agreeCertDate));
		// The safety agreement is not yet made, so its checkbox shows without a date and the
		// agreement area stays.
		assertTrue(shown(screen, R.id.agreeSafeCheck) && !shown(screen, R.id.agreeSafeDate) && shown(screen, R.id.agreeLayout));
	}

	@Test
	public void gMemberSeesTheExtendedTermsAndTheContractAgreement() throws Exception
	{
		JungAgreeView screen = terms("jiyoung");
		String read = Host.read(screen.getWindow().getDecorView());
		// jiyoung's extended terms show the service type, the match count and two prices.
		assertEquals("재가입 프리미엄 3 2,500,000원 500,000원", text(screen, R.id.serviceTypeExt) + " " + text(screen, R.id.minmatchCntExt) + " "
				+ text(screen, R.id.jungSetPriceExt) + " " + text(screen, R.id.jungSetPriceExt2));
		assertTrue(read, read.contains("회원가입 계약서: 계약 기간은"));
		assertFalse(shown(screen, R.id.basicContentsLayout));
		assertTrue(shown(screen, R.id.agreeJungCheck) && shown(screen, R.id.agreeGyCheck) && shown(screen, R.id.agreeCertCheck));
	}

	@Test
	public void agreeSendsTheAgreementsAndTheReloadedScreenShowsTheirDates() throws Exception
	{
		JungAgreeView screen = terms("jiyoung");
		tick(screen, R.id.agreeJungCheck);
		tick(screen, R.id.agreeGyCheck);
		tick(screen, R.id.agreeCertCheck);
		tick(screen, R.id.agreeSafeCheck);
		screen.findViewById(R.id.agreeButton).performClick();
		// Agreeing finishes the screen and opens a fresh one, whose dates come from the record the
		// server stored.
		JungAgreeView again = loaded(Host.next(), R.id.contents1Text);
		assertTrue(screen.isFinishing());
		JSONObject jung = jung("jiyoung");
		assertEquals("Y" + "Y" + "Y" + "Y", jung.getString("AGREEJUNGYN") + jung.getString("AGREEGYN") + jung.getString("AGREECERTYN") + jung.getString("AGREESAFEYN"));
		assertEquals(jung.getString("AGREEJUNGDATE"), text(again, R.id.agreeJungDate));
		assertEquals(jung.getString("AGREEGYNDATE"), text(again, R.id.agreeGyDate));
		assertEquals(jung.getString("AGREESAFEDATE"), text(again, R.id.agreeSafeDate));
		// With every agreement made, no checkbox remains and the agreement area is hidden.
		assertFalse(shown(again, R.id.agreeGyCheck) || shown(again, R.id.agreeSafeCheck) || shown(again, R.id.agreeLayout));
	}

	@Test
	public void agreeNamesTheFirstRequiredAgreementNotTickedAndSendsNothing() throws Exception
	{
		JungAgreeView screen = terms("jiyoung");
		// The required agreements are demanded in the order jung terms, contract, then identity
		// certification; the safety agreement is not among them.
		assertEquals("정회원 이용약관에 동의하여 주세요", tap(screen, R.id.agreeButton));
		tick(screen, R.id.agreeJungCheck);
		assertEquals("하늘매칭 회원가입 계약서에 동의하여 주세요", tap(screen, R.id.agreeButton));
		tick(screen, R.id.agreeGyCheck);
		assertEquals("신원인증관련 서류 및 절차에 동의하여 주세요", tap(screen, R.id.agreeButton));
		// The failed attempts send nothing and open no screen.
		assertEquals("N", jung("jiyoung").getString("AGREEJUNGYN"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void safetyAgreementIsOptionalAndKeepsTheAgreementAreaWhileOpen() throws Exception
	{
		JungAgreeView screen = terms("minsu");
		// minsu's required agreements already carry dates, so agree goes through with safety left
		// unticked.
		screen.findViewById(R.id.agreeButton).performClick();
		JungAgreeView again = loaded(Host.next(), R.id.contents1Text);
		assertEquals("N", jung("minsu").getString("AGREESAFEYN"));
		// Safety stays N, so its checkbox and the agreement area remain on the reloaded screen.
		assertTrue(shown(again, R.id.agreeSafeCheck) && shown(again, R.id.agreeLayout));
	}

	@Test
	public void nextTellsAMemberWhoIsNoRejoinMember() throws Exception
	{
		JungAgreeView screen = terms("minsu");
		// minsu is not a rejoin member, so next only shows a toast.
		assertEquals("추가약정 재가입 대상이 아닙니다.", tap(screen, R.id.nextButton));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void rejoinMemberAgreesAndTheReloadedScreenShowsTheDate() throws Exception
	{
		JungAgreeView terms = terms("jiyoung");
		terms.findViewById(R.id.nextButton).performClick();
		JungAgreeReView screen = loaded(Host.next(), R.id.agree_contents);
		assertTrue(terms.isFinishing());
		assertTrue(text(screen, R.id.agree_contents).startsWith("결혼정보서비스 재계약 청약서: "));
		// Before agreeing, the checkbox and the submit button show and the date view is hidden;
		// after agreeing, the reverse holds.
		assertTrue(shown(screen, R.id.chb_agree) && shown(screen, R.id.submitBtn) && !shown(screen, R.id.agreeDateView));
		// Submitting while the box is unticked only shows a toast.
		assertEquals("결혼정보서비스 재계약청약서에 동의하여 주세요.", tap(screen, R.id.submitBtn));
		tick(screen, R.id.chb_agree);
		screen.findViewById(R.id.submitBtn).performClick();
		JungAgreeReView again = loaded(Host.next(), R.id.agree_contents);
		assertTrue(screen.isFinishing());
		String date = jung("jiyoung").getString("YAKAGREEDATE");
		assertEquals("Y", jung("jiyoung").getString("YAKAGREE"));
		assertFalse(date.isEmpty());
		assertEquals(date, text(again, R.id.agreeDateView));
		assertTrue(shown(again, R.id.agreeDateView) && !shown(again, R.id.chb_agree) && !shown(again, R.id.submitBtn));
	}

	@Test
	public void aContractThatDidNotLoadCannotBeAgreedTo() throws Exception
	{
		Host.login("jiyoung", "jiyoung1234");
		// With the stored password changed after login, the contract does not load, so the screen
		// is waited on through its progress dialog rather than the contract text.
		MainViewTest.member("jiyoung").put("PW", "changed elsewhere");
		JungAgreeReView screen = Robolectric.buildActivity(JungAgreeReView.class).setup().get();
		Host.waitFor(() -> !screen.progressDialog.isShowing());
		tick(screen, R.id.chb_agree);
		screen.findViewById(R.id.submitBtn).performClick();
		// Ticking and submitting then neither finishes the screen nor records an agreement.
		assertFalse(screen.isFinishing());
		assertEquals("N", jung("jiyoung").getString("YAKAGREE"));
	}

	@Test
	public void memberWhoIsNoRejoinMemberCannotAgreeToTheRejoinContract() throws Exception
	{
		Host.login("minsu", "minsu1234");
		JungAgreeReView screen = loaded(Robolectric.buildActivity(JungAgreeReView.class).setup().get(), R.id.agree_contents);
		tick(screen, R.id.chb_agree);
		// The rejoin screen itself also refuses a member who is not a rejoin member, and records
		// nothing.
		assertEquals("추가약정 재가입 대상이 아닙니다.", tap(screen, R.id.submitBtn));
		assertEquals("N", jung("minsu").getString("YAKAGREE"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
