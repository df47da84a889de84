/*
 * Side-menu tests for the main screen. After Host.login, the bar's back button toggles a
 * NavigationView whose texts, badges and photo come from the logged-in member. Each menu row
 * starts a screen, which MainViewTest.started() reports. The menu's views exist only while it is
 * open, and both openMenu and the null checks rely on this. Three accounts cover full counts, zero
 * counts and hidden members rows.
 */
package com.obvalix.GyApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import app.media.AppConfig;
import app.media.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
	@After
	public void stop()
	{
		Host.stop();
	}

	/**
	 * The short class name is relative to the package, so for example ".MainView".
	 */
	static String screen(Intent intent)
	{
		return intent.getComponent().getShortClassName();
	}

	// Opens the side menu with the bar's back button and returns the menu's root.
	static View openMenu(Activity a)
	{
		a.findViewById(R.id.nav_back).performClick();
		// naviNameText exists only while the menu is open; its ancestors are walked until the
		// NavigationView itself is reached.
		View menu = a.findViewById(R.id.naviNameText);
		while(!(menu instanceof NavigationView)) menu = (View)menu.getParent();
		return menu;
	}

	@Test
	public void barOpensAndClosesTheSideMenuAndGoesHomeOrToCounsel() throws Exception
	{
		MainView main = Host.login("minsu", "minsu1234");
		// With the menu closed, none of its views are in the hierarchy.
		assertNull(main.findViewById(R.id.naviNameText));
		main.findViewById(R.id.nav_back).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.naviNameText).getVisibility());
		main.findViewById(R.id.nav_back).performClick();
		assertNull(main.findViewById(R.id.naviNameText));
		main.findViewById(R.id.nav_home).performClick();
		assertEquals(".MainView", screen(MainViewTest.started()));
		main.findViewById(R.id.nav_menu).performClick();
		assertEquals(".CounselView", screen(MainViewTest.started()));
		// The counsel button finishes the main screen as it starts CounselView.
		assertTrue(main.isFinishing());
	}

	@Test
	public void sideMenuShowsTheMemberCountsAndPhotoWhichOpensBigPhotoView() throws Exception
	{
		MainView main = Host.login("minsu", "minsu1234");
		View menu = openMenu(main);
		String text = Host.read(menu);
		// Host.read gives one line per text, so each count sits on the line after its label.
		assertTrue(text, text.startsWith("김민수\n정회원\n새 공지 \n2\n"));
		// four recommendations, two meetings, two counsel posts, two unread notices
		assertTrue(text, text.contains("추천회원 목록\n4\n나의 미팅 현황\n2\n담당매니저 상담\n2\n"));
		assertTrue(text, text.contains("멤버스 홈\n"));
		ImageView photo = main.findViewById(R.id.naviPhotoImage);
		// the server's 120x160 picture in place of the layout's icon; a tap shows the member's photos
		Host.waitFor(() -> ((BitmapDrawable)photo.getDrawable()).getBitmap().getHeight() == 160);
		photo.performClick();
		Intent intent = MainViewTest.started();
		assertEquals(".BigPhotoView", screen(intent));
		// The URL extra lists both of the member's photos, and NUM 0 opens the first one.
		assertArrayEquals(new String[] { AppConfig.defaultImg, AppConfig.defaultImg2 }, intent.getStringArrayExtra("URL"));
		assertTrue(AppConfig.defaultImg2.endsWith("/img/member/minsu_2"));
		assertEquals(0, intent.getIntExtra("NUM", -1));
	}

	@Test
	public void countsOfZeroHideTheirBadgesAndMembersItemsHideForN() throws Exception
	{
		// An account whose counts are all zero: the four badge frames become INVISIBLE and keep
		// their space, and the members rows stay visible.
		MainView main = Host.login("junho", "junho1234");
		openMenu(main);
		for(int frame : new int[] { R.id.firstCntFrame, R.id.secondCntFrame, R.id.thirdCntFrame, R.id.fourthCntFrame })
			assertEquals(View.INVISIBLE, main.findViewById(frame).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.mainAA).getVisibility());

		Host.stop();
		// For this account, meeting and counsel show no number and the members rows are hidden, so
		// the text ends with the photo row.
		main = Host.login("jiyoung", "jiyoung1234");
		String text = Host.read(openMenu(main));
		assertTrue(text, text.contains("추천회원 목록\n2\n나의 미팅 현황\n담당매니저 상담\n정회원 약관 동의\n프로필 사진 등록\n"));
		assertTrue(text, text.endsWith("프로필 사진 등록\n"));
	}

	@Test
	public void eachItemOpensItsScreen() throws Exception
	{
		MainView main = Host.login("minsu", "minsu1234");
		openMenu(main);
		// Parallel arrays: the i-th click must start the i-th screen.
		int[] items = { R.id.userMainButton, R.id.tonghapDiagnosis, R.id.meetupButton, R.id.profPhotoButton, R.id.agreeMainButton,
				R.id.mainA, R.id.naviSettingButton };
		String[] screens = { ".MainView", ".ReCommView", ".MeetingView", ".CounselView", ".JungAgreeView", ".ProfilePhotoView", ".SettingView" };
		for(int i = 0; i < items.length; i++)
		{
			main.findViewById(items[i]).performClick();
			assertEquals(screens[i], screen(MainViewTest.started()));
		}
		// The five members entries pass URL_PATH "1" to "5" in order, which are the pages
		// MembersViewTest expects.
		int[] members = { R.id.mainAA, R.id.mainB, R.id.mainBB, R.id.mainC, R.id.mainCC };
		for(int i = 0; i < members.length; i++)
		{
			main.findViewById(members[i]).performClick();
			Intent intent = MainViewTest.started();
			assertEquals(".MembersView", screen(intent));
			assertEquals(String.valueOf(i + 1), intent.getStringExtra("URL_PATH"));
		}
		// The menu taps finish the main screen, yet its views can still be found and clicked.
		assertTrue(main.isFinishing());
		// the menu's own close row
		main.findViewById(R.id.testButton).performClick();
		assertNull(main.findViewById(R.id.naviNameText));
	}
}
