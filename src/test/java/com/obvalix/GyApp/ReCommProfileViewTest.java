/*
 * Opens ReCommProfileView either from a recommendation row or as MeetingView would, and checks its
 * fields, photos, thumbnails, banner and request buttons against the data held by Host.server.
 * profile taps a row using ReCommViewTest's helpers and opens the screen that was started. loaded
 * waits until the name is filled in, and photo and shown read single views. A consult or meeting
 * request ends in a dialog whose OK closes the profile back into the list; find then reads the
 * MEETINGYN value the server stored.
 */
package com.obvalix.GyApp;

import static com.obvalix.GyApp.MainViewTest.text;
import static com.obvalix.GyApp.ReCommViewTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import app.media.AppConfig;

import java.time.LocalDate;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ReCommProfileViewTest
{
	@After
	public void stop()
	{
		Host.stop();
	}

	// the profile the list's row opens, once its fields arrived
	static ReCommProfileView profile(ReCommView list, int row, String name)
	{
		// The tap has to come first, because open takes the next started intent for that class.
		tap(list, row);
		return loaded(open(ReCommProfileView.class), name);
	}

	static ReCommProfileView loaded(ReCommProfileView profile, String name)
	{
		// The name is used as the sign that the fields have arrived; photos load separately and
		// are waited for by the callers.
		Host.waitFor(() -> text(profile, R.id.user_name_text).equals(name));
		return profile;
	}

	// shows a downloaded picture, not the loading placeholder
	static boolean photo(ReCommProfileView profile, int id)
	{
		Drawable d = ((ImageView)profile.findViewById(id)).getDrawable();
		// A BitmapDrawable is not enough, since the loading placeholder is a bitmap too; the
		// resource it was made from tells the two apart.
		return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() != R.drawable.dummy_loading;
	}

	static int shown(ReCommProfileView profile, int id)
	{
		return profile.findViewById(id).getVisibility();
	}

	// the dialog that answers a request: its message, then its close button; the profile closes into the list
	static void answered(ReCommProfileView profile, String title, String message)
	{
		// Waits until a dialog exists and returns it.
		AlertDialog d = Host.waitFor(ShadowAlertDialog::getLatestAlertDialog);
		assertEquals(title, shadowOf(d).getTitle().toString());
		assertEquals(message, shadowOf(d).getMessage().toString());
		// OK dismisses the dialog and finishes the profile; started then consumes the list intent,
		// so a later open or started call does not find it.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(profile::isFinishing);
		started(ReCommView.class);
	}

	@Test
	public void aRecommendationShowsItsProfileFieldsAndPhotos() throws Exception
	{
		// Row 0 of minsu's four is the member whose profile key on the server is "hyejin".
		ReCommProfileView profile = profile(list("minsu", 4), 0, "한혜진");
		Host.waitFor(() -> photo(profile, R.id.main_photo) && photo(profile, R.id.thumbnail_photo_1) && photo(profile, R.id.thumbnail_photo_2));
		// This member has two photos, so the third thumbnail never gets a downloaded picture.
		assertTrue(!photo(profile, R.id.thumbnail_photo_3));
		assertEquals("추천 회원", text(profile, R.id.popup_recom_profile));
		// The title is the recommendation's date, two days ago, the same date row 0 shows in the
		// list.
		assertEquals(LocalDate.now().minusDays(2).toString(), text(profile, R.id.user_title_text));
		String shown = Host.read(profile.findViewById(R.id.recom_scrollview));
		JSONObject fields = Host.server.data().getJSONObject("profiles").getJSONObject("hyejin");
		for(Iterator<String> k = fields.keys(); k.hasNext(); )
		{
			Object v = fields.get(k.next());
			// Only string fields are checked; each must appear in the scroll view's text followed
			// by a newline. The value is the failure message.
			assertTrue(v.toString(), !(v instanceof String) || shown.contains(v + "\n"));
		}
		// no fifth rating, no children: their rows stay hidden; not answered yet: the buttons show
		for(int id : new int[] { R.id.recom_eval_4_star_text, R.id.star_line_5_layout, R.id.has_babies_layout, R.id.babies_info_layout })
			assertEquals(View.GONE, shown(profile, id));
		assertEquals(View.VISIBLE, shown(profile, R.id.profile_button_layout));
	}

	@Test
	public void fromAMeetingItHasTheMeetingTitleAndEmptyOrFilledFieldsHideOrShowTheirRows() throws Exception
	{
		Host.login("minsu", "minsu1234");
		// The server data is edited before the screen opens. The empty T_USERRECOMCONT should hide
		// the message row, while the filled rating and child fields should show their rows.
		Host.server.data().getJSONObject("profiles").getJSONObject("yuna")
				.put("T_USERRECOMCONT", "").put("T_USERRECOME", "대화가 잘 통합니다").put("T_USERFAMILY_CHILD", "자녀 1명");
		// as MeetingView opens the partner of minsu's finished meeting
		Intent meet = new Intent(RuntimeEnvironment.getApplication(), ReCommProfileView.class)
				.putExtra("FROM", "MEET").putExtra("IDX", "4").putExtra("TITLE", "2024-05-01 추천");
		// Built straight from the intent rather than by a tap, so no list screen exists here.
		ReCommProfileView profile = loaded(Robolectric.buildActivity(ReCommProfileView.class, meet).setup().get(), "강유나");
		assertEquals("미팅 회원", text(profile, R.id.popup_recom_profile));
		assertEquals("2024-05-01 추천", text(profile, R.id.user_title_text));
		// Opened from a meeting, the message, the bottom banner, image B and the answer buttons
		// all stay hidden.
		for(int id : new int[] { R.id.recom_msg_content_text, R.id.recom_bottom_layout, R.id.recom_image_B, R.id.profile_button_layout })
			assertEquals(View.GONE, shown(profile, id));
		for(int id : new int[] { R.id.recom_eval_4_star_text, R.id.star_line_5_layout, R.id.has_babies_layout, R.id.babies_info_layout })
			assertEquals(View.VISIBLE, shown(profile, id));
		assertEquals("대화가 잘 통합니다", text(profile, R.id.recom_eval_4_star_text));
		assertEquals("자녀 1명", text(profile, R.id.babies_info_text));
	}

	@Test
	public void aThumbnailWithAPhotoBecomesTheMainPhotoWhichOpensTheViewerFromIt() throws Exception
	{
		ReCommProfileView profile = profile(list("minsu", 4), 0, "한혜진");
		Host.waitFor(() -> photo(profile, R.id.thumbnail_photo_2));
		ImageView main = profile.findViewById(R.id.main_photo), second = profile.findViewById(R.id.thumbnail_photo_2);
		second.performClick();
		// The third thumbnail has no photo, so the main photo should still show the second one
		// (the same Drawable instance).
		profile.findViewById(R.id.thumbnail_photo_3).performClick(); // no photo there: nothing changes
		assertSame(second.getDrawable(), main.getDrawable());
		// Only the chosen thumbnail gets the zoom border; the others keep a plain white
		// background.
		assertEquals(R.drawable.img_zoom_border, shadowOf(profile.findViewById(R.id.thumbnail_border_2).getBackground()).getCreatedFromResId());
		for(int border : new int[] { R.id.thumbnail_border_1, R.id.thumbnail_border_3 })
			assertEquals(Color.WHITE, ((ColorDrawable)profile.findViewById(border).getBackground()).getColor());

		main.performClick();
		// The viewer gets both photo URLs and the index of the one shown. The second thumbnail,
		// counted from 0, gives NUM 1.
		Intent viewer = started(BigPhotoView.class);
		// Image URLs use only the host part of the rest_user string, followed by /img/profile/ and
		// the member key with a photo number.
		String img = "http://" + Uri.parse(profile.getString(R.string.rest_user)).getAuthority() + "/img/profile/hyejin_";
		assertArrayEquals(new String[] { img + "1", img + "2" }, viewer.getStringArrayExtra("URL"));
		assertEquals(1, viewer.getIntExtra("NUM", -1));
	}

	@Test
	public void askingAManagerIsSentAndAnsweredAndTheStoredAnswerHidesTheButtonsNextTime() throws Exception
	{
		ReCommView list = list("minsu", 4);
		ReCommProfileView profile = profile(list, 0, "한혜진");
		profile.findViewById(R.id.ask_consult_button).performClick();
		answered(profile, "상담필요", "담당 매니저에게 상담 요청 되었습니다.");
		// A consult request stores "X" as the recommendation's MEETINGYN. Opening the row again
		// then hides the answer buttons.
		assertEquals("X", find("recomms", "IDX", "1").getString("MEETINGYN"));
		assertEquals(View.GONE, shown(profile(list, 0, "한혜진"), R.id.profile_button_layout));
	}

	@Test
	public void meetingIsSentOnlyWhenItsPopupIsAnsweredYes() throws Exception
	{
		ReCommProfileView profile = profile(list("minsu", 4), 0, "한혜진");
		// There are three passes: No, back (marked 0 because it is not a view id) and Yes. Only
		// the last should send the request.
		for(int button : new int[] { R.id.btnRecomNo, 0, R.id.btnRecomYes })
		{
			profile.findViewById(R.id.recom_ok_button).performClick();
			PopUpRecomOKView popup = open(PopUpRecomOKView.class);
			assertEquals("한혜진님과의 만남을 진행하시겠습니까?", text(popup, R.id.recomOkMessage));
			if(button == 0) popup.onBackPressed();
			else popup.findViewById(button).performClick();
			// The popup's result goes back to the profile each time; after No or back, no screen
			// may start.
			answer(profile, popup);
			if(button != R.id.btnRecomYes) nothingStarted();
		}
		// Only after Yes does the confirmation dialog appear, and the server stores "O".
		answered(profile, "만남진행", "이 회원님과 만남을 진행하도록 하겠습니다");
		assertEquals("O", find("recomms", "IDX", "1").getString("MEETINGYN"));
	}

	@Test
	public void theEventBannerShowsAndOpensItsLinkAndWithoutABannerItsRowHides() throws Exception
	{
		ReCommView list = list("minsu", 4);
		ReCommProfileView profile = profile(list, 0, "한혜진");
		Host.waitFor(() -> photo(profile, R.id.bottom_banner_image));
		profile.findViewById(R.id.bottom_banner_image).performClick();
		// The banner opens a browser intent with no component, so it is matched by its action.
		Intent link = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
		assertEquals("http://" + Uri.parse(profile.getString(R.string.rest_user)).getAuthority() + "/event/summer?gb=2&userid="
				+ AppConfig.userId, link.getDataString());
		assertEquals(View.VISIBLE, shown(profile, R.id.header_recom_layout));

		// After the event banner is removed on the server, a freshly opened profile should hide
		// the banner's header row once its data arrives.
		Host.server.data().getJSONObject("banners").remove("event");
		ReCommProfileView again = profile(list, 0, "한혜진");
		Host.waitFor(() -> shown(again, R.id.header_recom_layout) == View.GONE);
	}
}
