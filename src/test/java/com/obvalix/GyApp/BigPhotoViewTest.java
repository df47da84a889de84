/*
 * Robolectric tests for the full-size photo viewer reached from a profile screen, and for the
 * ImgViewTouch pages it shows. Helpers open the viewer by picking a thumbnail and tapping the main
 * photo, find a pager page once its bitmap has arrived, and read the page count and the lit
 * indicator as a short string. The touch helpers build raw multi-pointer MotionEvents, so pans and
 * pinches go through the view's real touch handling. at() reads the resulting image matrix, and
 * Host.stop runs after each test.
 */
package com.obvalix.GyApp;

import static com.obvalix.GyApp.ReCommViewTest.list;
import static com.obvalix.GyApp.ReCommViewTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class BigPhotoViewTest
{
	@After
	public void stop()
	{
		Host.stop();
	}

	// the profile's thumbnail at `thumb` tapped, then its main photo: the viewer it opens
	static BigPhotoView viewer(ReCommProfileView profile, int thumb)
	{
		// The index 0 to 2 selects one of the three thumbnail ids. The wait on
		// ReCommProfileViewTest.photo makes sure that thumbnail has its picture before it is
		// tapped.
		int[] thumbs = { R.id.thumbnail_photo_1, R.id.thumbnail_photo_2, R.id.thumbnail_photo_3 };
		Host.waitFor(() -> ReCommProfileViewTest.photo(profile, thumbs[thumb]));
		profile.findViewById(thumbs[thumb]).performClick();
		// The viewer then opens on the chosen photo: picking thumbnail 2 gives getCurrentItem 2 in
		// the first test.
		profile.findViewById(R.id.main_photo).performClick();
		return open(BigPhotoView.class);
	}

	// the pager's page for position i (its layout params keep the position, not public), once its picture arrived
	static ImgViewTouch page(BigPhotoView viewer, int i)
	{
		ViewPager pager = viewer.findViewById(R.id.viewPager);
		return Host.waitFor(() -> {
			for(int c = 0; c < pager.getChildCount(); c++)
			{
				ImageView page = (ImageView)pager.getChildAt(c);
				// The order of the pager's children need not follow page order, so each child's
				// position is read from its LayoutParams. A page counts only once its drawable is
				// a BitmapDrawable, meaning its picture has arrived.
				if(ReflectionHelpers.<Integer>getField(page.getLayoutParams(), "position") == i && page.getDrawable() instanceof BitmapDrawable)
					return (ImgViewTouch)page;
			}
			return null;
		});
	}

	// the viewer's page count, the indicators shown and the one lit
	static String indicators(BigPhotoView viewer)
	{
		String s = ((ViewPager)viewer.findViewById(R.id.viewPager)).getAdapter().getCount() + ":";
		for(int id : new int[] { R.id.indicator1, R.id.indicator2, R.id.indicator3 })
		{
			ImageView v = viewer.findViewById(id);
			// A visible indicator adds "O" when it shows R.drawable.white and "o" otherwise, so
			// "3:ooO" means three pages with the third lit. Hidden indicators add nothing, so one
			// photo gives "1:O".
			if(v.getVisibility() == View.VISIBLE) s += shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.white ? "O" : "o";
		}
		return s;
	}

	@Test
	public void theViewerHasAPagePerPhotoEachDownloadedAndTheIndicatorFollowsThePageFromNum() throws Exception
	{
		Host.login("minsu", "minsu1234");
		// as MeetingView opens the partner of minsu's finished meeting, who has three photos
		Intent meet = new Intent(RuntimeEnvironment.getApplication(), ReCommProfileView.class)
				.putExtra("FROM", "MEET").putExtra("IDX", "4").putExtra("TITLE", "");
		// Thumbnail 2 is chosen, so the viewer starts on the third of this member's three pages.
		BigPhotoView viewer = viewer(Robolectric.buildActivity(ReCommProfileView.class, meet).setup().get(), 2);
		ViewPager pager = viewer.findViewById(R.id.viewPager);
		assertEquals(2, pager.getCurrentItem());
		assertEquals("3:ooO", indicators(viewer));
		page(viewer, 1);
		page(viewer, 2);
		// Passing false skips the smooth scroll, so the page switch and the indicator update
		// happen at once.
		pager.setCurrentItem(0, false);
		page(viewer, 0);
		assertEquals("3:Ooo", indicators(viewer));
		pager.setCurrentItem(1, false);
		assertEquals("3:oOo", indicators(viewer));
	}

	@Test
	public void theCloseTextAndBackCloseIt() throws Exception
	{
		ReCommProfileView profile = ReCommProfileViewTest.profile(list("minsu", 4), 0, "한혜진");
		BigPhotoView viewer = viewer(profile, 0);
		// This member has two photos: thumbnail 0 lights the first indicator and thumbnail 1 the
		// second.
		assertEquals("2:Oo", indicators(viewer));
		viewer.findViewById(R.id.closeText).performClick();
		assertTrue(viewer.isFinishing());
		viewer = viewer(profile, 1);
		assertEquals("2:oO", indicators(viewer));
		viewer.onBackPressed();
		assertTrue(viewer.isFinishing());
	}

	// ---- ImgViewTouch, driven by the fingers' MotionEvents

	static long downAt;

	// one event with a finger at each (x, y) given
	static void touch(View v, int action, float... xy)
	{
		// xy holds one x,y pair per finger, and the pointer ids are assigned 0 to n-1 in that
		// order.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for(int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Every event of a gesture shares the down time of its ACTION_DOWN, as MotionEvent
		// expects, so only ACTION_DOWN sets it.
		if(action == MotionEvent.ACTION_DOWN) downAt = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * This is ACTION_POINTER_DOWN with pointer index 1 packed into the index bits: 5 | (1 << 8) =
	 * 261, the event for the second finger going down. SECOND_UP gives 6 | 256 = 262 in the same
	 * way.
	 */
	static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	// two fingers put down `from` apart around (cx, cy), spread to `to` apart, lifted
	static void pinch(View v, float cx, float cy, float from, float to)
	{
		// With from 20 and to 80, the fingers start 20 px apart, end 80 px apart, and stay centred
		// on (cx, cy), which is a spread ratio of 4.
		touch(v, MotionEvent.ACTION_DOWN, cx - from / 2, cy);
		touch(v, SECOND_DOWN, cx - from / 2, cy, cx + from / 2, cy);
		touch(v, MotionEvent.ACTION_MOVE, cx - to / 2, cy, cx + to / 2, cy);
		touch(v, SECOND_UP, cx - to / 2, cy, cx + to / 2, cy);
		touch(v, MotionEvent.ACTION_UP, cx - to / 2, cy);
	}

	static void drag(View v, float x, float y, float dx, float dy)
	{
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	// scale, left, top of the image as drawn
	static float[] at(ImageView v)
	{
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		// Only scale and translation are read. No test here rotates or skews the image, so
		// MSCALE_X is the whole zoom factor.
		return new float[] { m[Matrix.MSCALE_X], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y] };
	}

	static void assertAt(ImageView v, float... scaleLeftTop)
	{
		// The half-pixel tolerance absorbs float rounding in the centring and in the edge
		// clamping.
		assertArrayEquals(scaleLeftTop, at(v), 0.5f);
	}

	@Test
	public void aPhotoPansWithOneFingerAndZoomsWithTwoAlwaysKeptInsideTheView() throws Exception
	{
		BigPhotoView viewer = viewer(ReCommProfileViewTest.profile(list("minsu", 4), 2, "윤소라"), 0);
		assertEquals("1:O", indicators(viewer));
		ImgViewTouch photo = page(viewer, 0);
		int w = photo.getWidth(), h = photo.getHeight();
		int bw = photo.getDrawable().getIntrinsicWidth(), bh = photo.getDrawable().getIntrinsicHeight();
		// This member's picture is between a quarter and two thirds of the view on each axis. It
		// is therefore smaller than the view at scale 1 and larger at scale 4, which the later
		// assertions rely on.
		assertTrue(w > 0 && h > 0 && bw * 3 < w * 2 && bh * 3 < h * 2 && bw * 4 > w && bh * 4 > h);

		// a picture smaller than the view sits in its middle at its own size, and one finger cannot move it
		assertAt(photo, 1, (w - bw) / 2f, (h - bh) / 2f);
		drag(photo, 100, 100, 60, 40);
		assertAt(photo, 1, (w - bw) / 2f, (h - bh) / 2f);

		// two fingers spread to four times their distance: four times the size, its edges kept at the view's
		pinch(photo, w / 2f, h / 2f, 20, 80);
		float[] z = at(photo);
		assertEquals(4, z[0], 0.01f);
		// Left and top are negative and the right and bottom edges lie past the view's, so the
		// enlarged picture overflows on all four sides.
		assertTrue(z[1] < -5 && z[1] > w - 4 * bw && z[2] < -3 && z[2] > h - 4 * bh);

		// one finger moves it by the finger's way, but no further than its edges
		drag(photo, 100, 100, 5, 3);
		assertAt(photo, 4, z[1] + 5, z[2] + 3);
		// A drag far to the right and down stops with the picture's left and top edges at the
		// view's edges, which is translation 0, 0.
		drag(photo, 100, 100, 5000, 5000);
		assertAt(photo, 4, 0, 0);
		drag(photo, 300, 300, -5000, -5000);
		// The opposite drag stops where the picture's right and bottom edges meet the view's, at w
		// - 4*bw and h - 4*bh.
		assertAt(photo, 4, w - 4 * bw, h - 4 * bh);

		// past ten times it keeps the last size; pinched smaller than its own size it goes back to it, centred
		pinch(photo, w / 2f, h / 2f, 20, 200);
		assertAt(photo, 4, w - 4 * bw, h - 4 * bh);
		// Pinching from 200 to 20 asks for a tenth of 4, which is 0.4 and below 1, so the picture
		// is reset to scale 1 and centred.
		pinch(photo, w / 2f, h / 2f, 200, 20);
		assertAt(photo, 1, (w - bw) / 2f, (h - bh) / 2f);
	}
}
