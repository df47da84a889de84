/*
 * Tests of the party list screen. After a login, open builds PartyView from a bare intent and
 * waits until its progress dialog closes, which marks the end of the list load. Each row's picture
 * is downloaded and kept in the static ImageCache.bitmapCache, keyed by URL, so tests clear that
 * cache when a real download must happen. A row tap starts an ACTION_VIEW intent whose URL carries
 * the party's idx and the member id in Base64.
 */
package com.obvalix.GyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import app.media.AppConfig;
import app.media.HttpPostThread;
import app.media.ImageCache;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PartyViewTest
{
	@After
	public void stop()
	{
		Host.stop();
	}

	// No screen starts the parties: after a login the host opens the screen by its intent.
	static PartyView open() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		PartyView screen = Robolectric.buildActivity(PartyView.class, new Intent(RuntimeEnvironment.getApplication(), PartyView.class)).setup().get();
		// The counts and rows checked afterwards are final once the dialog has closed.
		Host.waitFor(() -> !screen.progressDialog.isShowing());
		return screen;
	}

	static Bitmap image(ImageView view)
	{
		return ((BitmapDrawable)view.getDrawable()).getBitmap();
	}

	@Test
	public void headerFromTheLoginAndOneImagePerParty() throws Exception
	{
		// Cleared so that both pictures must come from the server, which proves the screen itself
		// wrote the cache entries checked below.
		ImageCache.bitmapCache.clear();
		Host.login("minsu", "minsu1234");
		PartyView screen = open();
		assertEquals("여름 미팅파티 안내\n02-555-0100\nparty@example.com\n", Host.read((View)screen.findViewById(R.id.titleView2).getParent()));
		ListView list = screen.findViewById(R.id.listView);
		assertEquals(2, list.getCount());
		shadowOf(list).populateItems();
		ImageView first = list.getChildAt(0).findViewById(R.id.imageView), second = list.getChildAt(1).findViewById(R.id.imageView);
		Host.waitFor(() -> image(first) != null && image(second) != null);
		assertEquals(120, image(first).getWidth());
		assertEquals(160, image(second).getHeight());
		// Picture URLs use the partylist_uri string with its trailing "/partylist_uri" cut off as
		// their base.
		String base = screen.getString(R.string.partylist_uri).replace("/partylist_uri", "");
		assertTrue(ImageCache.bitmapCache.get(base + "/img/party/summer") != null);
		assertTrue(ImageCache.bitmapCache.get(base + "/img/party/wine") != null);
	}

	@Test
	public void aTapOpensThePartyPageWithItsIdxAndTheMemberIdInBase64() throws Exception
	{
		Host.login("minsu", "minsu1234");
		ListView list = open().findViewById(R.id.listView);
		shadowOf(list).populateItems();
		// Row 1 is the second party, whose idx 12 follows partyUrl in the page URL.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		String url = page.getDataString();
		String prefix = Host.server.data().getString("partyUrl") + "12&mid=";
		assertTrue(url, url.contains(prefix));
		// the page reads the one-line Base64 text as it was sent
		String mid = page.getData().getQueryParameter("mid");
		// NO_WRAP keeps the Base64 text on one line, and mid must equal exactly that text.
		assertEquals(Base64.encodeToString(AppConfig.userId.getBytes(), Base64.NO_WRAP), mid);
		// Decrypting the Base64-decoded mid gives back the login id, so userId holds the id in the
		// form that decrypt reverses.
		assertEquals("minsu", HttpPostThread.decrypt(new String(Base64.decode(mid, Base64.DEFAULT))));
	}

	@Test
	public void aRowLaidOutAgainKeepsItsImageDownload() throws Exception
	{
		Host.login("minsu", "minsu1234");
		ListView list = open().findViewById(R.id.listView);
		ImageView first;
		synchronized(Host.server)
		{
			// the server answers nothing while the rows are laid out twice; no picture is at hand yet
			ImageCache.bitmapCache.clear();
			shadowOf(list).populateItems();
			first = list.getChildAt(0).findViewById(R.id.imageView);
			Drawable loading = first.getDrawable();
			((ArrayAdapter<?>)list.getAdapter()).notifyDataSetChanged();
			shadowOf(list).populateItems();
			// The row's ImageView is reused, and it still shows the same loading drawable, so its
			// one download is neither restarted nor replaced.
			assertSame(first, list.getChildAt(0).findViewById(R.id.imageView));
			assertSame(loading, first.getDrawable());
		}
		// Once the lock is released, that download finishes and the picture appears.
		Host.waitFor(() -> image(first) != null);
	}

	@Test
	public void noPartiesShowsTheEmptyState() throws Exception
	{
		Host.login("minsu", "minsu1234");
		// The server data is emptied before open, so the screen's load finds no parties.
		Host.server.data().put("parties", new JSONArray());
		PartyView screen = open();
		assertEquals(View.GONE, screen.findViewById(R.id.listView).getVisibility());
		assertEquals("진행중인 미팅파티가 없습니다.\n", Host.read(screen.findViewById(R.id.emptyLayout)));
	}
}
