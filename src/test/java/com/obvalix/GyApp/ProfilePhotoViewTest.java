/*
 * Tests of the profile photo screen's three slots, which cover agreement, the gallery, the camera,
 * cropping, rotation, delete and upload. Each test opens the screen through the side menu and
 * waits until every slot shows a server picture. It then drives the chain the screen uses for a
 * slot: PopUpView picks the action, then comes the gallery chooser or the camera, then CropImage,
 * then an upload to Host.server. The started activities do not answer on their own, so answer,
 * pick and crop build each one from its intent and feed its result back with receiveResult, in the
 * order the screen expects. The Gallery provider and the DeviceMedia shadow hand over and decode a
 * real JPEG, so orientation can be checked by pixel colour.
 */
package com.obvalix.GyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.android.camera.CropImage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDate;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

/**
 * NATIVE graphics gives bitmaps real pixels and real JPEG encoding and decoding, which
 * assertUpright depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ProfilePhotoViewTest.DeviceMedia.class)
public class ProfilePhotoViewTest
{
	@After
	public void stop()
	{
		Host.stop();
	}

	@Test
	public void showsTheSlotsTheTextAndTheAgreementDate() throws Exception
	{
		ProfilePhotoView screen = open("minsu", "minsu1234");
		String text = Host.read(screen.getWindow().getDecorView());
		// An account that has agreed: its agreement date is shown and the agree box is hidden.
		assertTrue(text, text.contains("등록하신 프로필 사진은 추천 회원에게") && text.contains("2024-03-12"));
		assertEquals(View.GONE, screen.findViewById(R.id.cbAgree).getVisibility());
		// All three slots hold 120-pixel-wide server pictures, and the third slot's URL is the
		// no_img picture.
		for (int id : new int[] { R.id.image1, R.id.image2, R.id.image3 }) assertEquals(120, Host.waitFor(() -> shown(screen, id)).getWidth());
		assertTrue(screen.photoUrl3.contains("no_img"));
	}

	@Test
	public void withoutTheAgreementATapGetsTheToastUntilTheBoxIsTicked() throws Exception
	{
		ProfilePhotoView screen = open("jiyoung", "jiyoung1234");
		// An account that has not agreed shows no date and shows the box.
		assertEquals(View.GONE, screen.findViewById(R.id.adgreeDateText).getVisibility());
		CheckBox box = screen.findViewById(R.id.cbAgree);
		assertEquals(View.VISIBLE, box.getVisibility());
		screen.findViewById(R.id.image2).performClick();
		// Before the box is ticked, a tap only toasts and starts no popup.
		assertEquals("프로필 사진 이용에 동의하여 주세요", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		box.setChecked(true);
		screen.findViewById(R.id.image2).performClick();
		assertEquals(PopUpView.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	// jiyoung agrees now and fills slot 1 from the gallery with a picture taken sideways (EXIF: turn 90°).
	@Test
	public void galleryPictureIsTurnedUprightCroppedAndUploadedWithTheAgreement() throws Exception
	{
		ProfilePhotoView screen = open("jiyoung", "jiyoung1234");
		((CheckBox)screen.findViewById(R.id.cbAgree)).setChecked(true);
		// EXIF orientation 6 means the picture must be turned 90 degrees clockwise. Turning the
		// 400x200 red-left picture that way puts red on top.
		gallery(screen, R.id.image1, picture("pick.jpg", 6));
		toast("등록되었습니다");
		// The upload also stores today's date as the member's agreement date on the server.
		assertEquals(LocalDate.now().toString(), member("jiyoung").getString("PHOTOAGREEDATE"));

		ProfilePhotoView again = reopen(screen);
		assertTrue(Host.read(again.getWindow().getDecorView()).contains(LocalDate.now().toString()));
		assertTrue(again.photoUrl1.contains("/img/upload/jiyoung_1_"));
		// The slot shows a 1024x1024 picture with red on top, so the orientation was applied
		// before the crop.
		assertUpright(Host.waitFor(() -> shown(again, R.id.image1)), 1024);
	}

	@Test
	public void cameraAsksForThePermissionFirstThenUploadsTheUprightShot() throws Exception
	{
		ProfilePhotoView screen = open("minsu", "minsu1234");
		// The permission is denied first, so the camera button asks for it rather than starting a
		// camera.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		Activity popup = popup(screen, R.id.image3);
		popup.findViewById(R.id.btnCamera).performClick();
		answer(screen, popup);
		assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// Robolectric records the permission request as an activity started with this action.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// The grant is delivered by hand with request code 0, and the screen confirms it with a
		// toast.
		screen.onRequestPermissionsResult(0, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("카메라 권한이 승인됨", ShadowToast.getTextOfLatestToast());

		// the phone's camera app: takes the shot into the file it is handed and answers RESULT_OK
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera2";
		camera.activityInfo.name = "com.android.camera.CaptureActivity";
		// Registering a camera app for ACTION_IMAGE_CAPTURE lets the screen find one and start it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		popup = popup(screen, R.id.image3);
		popup.findViewById(R.id.btnCamera).performClick();
		answer(screen, popup);
		IntentForResult shot = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// EXTRA_OUTPUT is the Uri the screen wants the shot written to; writing the sideways JPEG
		// there stands for the camera app.
		Uri into = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File taken = picture("shot.jpg", 6);
		try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(into)) {
			out.write(java.nio.file.Files.readAllBytes(taken.toPath()));
		}
		// RESULT_OK with no data intent: the screen must read the shot from the Uri it handed out.
		shadowOf(screen).receiveResult(shot.intent, Activity.RESULT_OK, null);
		crop(screen);
		toast("등록되었습니다");
		// PHOTOS index 2 is slot 3, and the stored path names the member and the slot.
		assertTrue(photos("minsu").getString(2).startsWith("img/upload/minsu_3_"));

		ProfilePhotoView again = reopen(screen);
		assertUpright(Host.waitFor(() -> shown(again, R.id.image3)), 1024);
	}

	@Test
	public void largeViewShowsThatSlotsPhoto() throws Exception
	{
		ProfilePhotoView screen = open("junho", "junho1234");
		Activity popup = popup(screen, R.id.image2);
		popup.findViewById(R.id.btnBigView).performClick();
		answer(screen, popup);
		BigPhotoView big = Host.next();
		// BigPhotoView receives this slot's URL as the first of its images.
		assertEquals(screen.photoUrl2, big.imageUrls[0]);
		assertEquals(160, Host.waitFor(() -> shown(big, R.id.photoView)).getHeight());
	}

	@Test
	public void deleteDropsThePhotoAndReloadsButLeavesAnEmptySlotAlone() throws Exception
	{
		ProfilePhotoView screen = open("minsu", "minsu1234");
		// An upload or delete would show a progress dialog, so an unchanged count means nothing
		// was posted.
		int dialogs = ShadowDialog.getShownDialogs().size();
		// Slot 3 holds the no_img picture, so delete and rotate are tried on an empty slot.
		for (int button : new int[] { R.id.btnDelete, R.id.btnRotate }) {
			Activity popup = popup(screen, R.id.image3);
			popup.findViewById(button).performClick();
			answer(screen, popup);
		}
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // no "업로드 중" / "삭제 중": nothing is posted
		assertFalse(screen.isFinishing());

		Activity popup = popup(screen, R.id.image2);
		popup.findViewById(R.id.btnDelete).performClick();
		answer(screen, popup);
		// Deleting slot 2 finishes the screen and starts a fresh one, which reloads the slots.
		ProfilePhotoView reloaded = Host.next();
		assertTrue(screen.isFinishing());
		// The server's entry for slot 2 is emptied.
		assertEquals("", photos("minsu").getString(1));
		// waitFor returns once photoUrl2 is no longer null.
		Host.waitFor(() -> reloaded.photoUrl2);
		assertTrue(reloaded.photoUrl2.contains("no_img"));
	}

	// A picture (red left half, blue right half) in slot 3 from the gallery, then turned: red must come to the top.
	@Test
	public void rotateTurnsThePhotoClockwiseShowsAndUploadsIt() throws Exception
	{
		ProfilePhotoView screen = open("minsu", "minsu1234");
		// Orientation 1 leaves the picture as stored, so the crop keeps red on the left; only the
		// rotate below should bring red to the top.
		gallery(screen, R.id.image3, picture("pick.jpg", 1));
		toast("등록되었습니다");
		String first = photos("minsu").getString(2);
		screen = reopen(screen);

		Activity popup = popup(screen, R.id.image3);
		popup.findViewById(R.id.btnRotate).performClick();
		answer(screen, popup);
		assertUpright(shown(screen, R.id.image3), 1024);
		// Rotating uploads a new file, so the stored path changes; the test waits for that change.
		Host.waitFor(() -> !photos("minsu").optString(2).equals(first));
		ProfilePhotoView again = reopen(screen);
		assertUpright(Host.waitFor(() -> shown(again, R.id.image3)), 1024);
	}

	@Test
	public void picturesTheGalleryCannotHandOverGetTheToastAndNoCrop() throws Exception
	{
		ProfilePhotoView screen = open("minsu", "minsu1234");
		// Without a picture, the chooser comes back unanswered so the test can answer it itself.
		IntentForResult chooser = pick(screen, R.id.image3, null);
		// RESULT_OK with an intent that has no data Uri gives the longer toast, and no crop
		// starts.
		shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
		assertEquals("사진을 불러올 수 없습니다.\n일반 갤러리를 이용해주세요.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		// A file that does not exist makes the provider's openFile throw, which gives the shorter
		// toast.
		pick(screen, R.id.image3, new File("/nonexistent/removed.jpg"));
		assertEquals("사진을 불러올 수 없습니다.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
	}

	// A cloud gallery hands the picture over as a stream, not as a file.
	@Test
	public void aPictureTheGalleryStreamsIsCopiedCroppedAndUploaded() throws Exception
	{
		ProfilePhotoView screen = open("minsu", "minsu1234");
		File picture = picture("cloud.jpg", 1);
		// The stream is registered for the same Uri that pick answers with, so reading that Uri
		// yields the picture's bytes.
		shadowOf(screen.getContentResolver()).registerInputStream(Uri.parse("content://media/external/images/media/31"),
				new ByteArrayInputStream(Files.readAllBytes(picture.toPath())));
		gallery(screen, R.id.image3, picture);
		toast("등록되었습니다");
	}

	@Test
	public void anUploadThatCannotReachTheServerIsNotReportedAsRegistered() throws Exception
	{
		ProfilePhotoView screen = open("minsu", "minsu1234");
		pick(screen, R.id.image3, picture("pick.jpg", 1));
		// Host is stopped after the pick and before the crop, so the upload cannot connect.
		Host.stop();
		crop(screen);
		Host.waitFor(() -> !screen.progressDialog.isShowing());
		// The toast carries the connection error, and the success toast never appears.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
		assertFalse(ShadowToast.showedToast("등록되었습니다"));
	}

	@Test
	public void cancelledStepsChangeNothing() throws Exception
	{
		ProfilePhotoView screen = open("junho", "junho1234");
		Activity popup = popup(screen, R.id.image1);
		popup.findViewById(R.id.btnCancel).performClick();
		answer(screen, popup);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		pick(screen, R.id.image1, picture("pick.jpg", 1));
		int dialogs = ShadowDialog.getShownDialogs().size();
		// A cancelled chooser shows no dialog and no toast.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLoadTheServerRefusesShowsItsMessage() throws Exception
	{
		Activity main = Host.login("minsu", "minsu1234");
		// Changing the password on the server makes the screen's load be refused with the message
		// below.
		member("minsu").put("PW", "changed elsewhere");
		main.findViewById(R.id.nav_back).performClick();
		main.findViewById(R.id.mainA).performClick();
		ProfilePhotoView screen = Host.next();
		toast("회원 정보가 확인되지 않습니다. 다시 로그인하여 주세요.");

		// with no slot loaded, delete and rotate post nothing
		((CheckBox)screen.findViewById(R.id.cbAgree)).setChecked(true);
		int dialogs = ShadowDialog.getShownDialogs().size();
		for (int button : new int[] { R.id.btnDelete, R.id.btnRotate }) {
			Activity popup = popup(screen, R.id.image2);
			popup.findViewById(button).performClick();
			answer(screen, popup);
		}
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertFalse(screen.isFinishing());
	}

	// ---- helpers

	// Logs in, opens the side menu and taps "프로필 사진 등록"; waits for the slots to load.
	private static ProfilePhotoView open(String id, String pw) throws Exception
	{
		// Host.login returns the main screen that fromMenu opens the menu on.
		return fromMenu(Host.login(id, pw));
	}

	private static ProfilePhotoView fromMenu(Activity main) throws Exception
	{
		main.findViewById(R.id.nav_back).performClick();
		main.findViewById(R.id.mainA).performClick();
		Activity next = Host.next();
		while (!(next instanceof ProfilePhotoView)) next = Host.next(); // jiyoung's main screen also opens its notice popup
		ProfilePhotoView screen = (ProfilePhotoView)next;
		// A slot counts as loaded once it shows something other than dummy_loading.
		Host.waitFor(() -> shown(screen, R.id.image1) != null && shown(screen, R.id.image2) != null && shown(screen, R.id.image3) != null);
		while (shadowOf(screen).getNextStartedActivityForResult() != null) ; // only what this screen starts from here on
		return screen;
	}

	// Back to the main screen and in again through the menu.
	private static ProfilePhotoView reopen(ProfilePhotoView screen) throws Exception
	{
		// Back starts the main screen, which Host.next returns for the menu.
		screen.onBackPressed();
		return fromMenu(Host.next());
	}

	// Taps the slot and opens the popup the screen starts.
	private static Activity popup(ProfilePhotoView screen, int slot)
	{
		screen.findViewById(slot).performClick();
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		// The popup is built from the very intent the screen started, so it gets the same extras.
		return Robolectric.buildActivity(PopUpView.class, started.intent).setup().get();
	}

	private static void toast(String text)
	{
		// Polls, because the toast appears only once the server has answered.
		Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	// Hands the finished activity's answer back to the screen, as the system does.
	private static void answer(ProfilePhotoView screen, Activity done)
	{
		// The popup or crop activity must have finished before its result is delivered.
		assertTrue(done.isFinishing());
		// Drops intents queued on the application so that later reads see only what comes after
		// this answer.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Passes the finished activity's own intent as the request intent, with its result code
		// and data, to the screen.
		shadowOf(screen).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	// The gallery app: the user picks the picture; the chooser answers RESULT_OK with its content Uri. Then the crop.
	private static void gallery(ProfilePhotoView screen, int slot, File picture) throws Exception
	{
		pick(screen, slot, picture);
		crop(screen);
	}

	// Taps the slot and 앨범에서 선택; with a picture, the gallery hands it over (else the caller answers the chooser).
	private static IntentForResult pick(ProfilePhotoView screen, int slot, File picture) throws Exception
	{
		Activity popup = popup(screen, slot);
		popup.findViewById(R.id.btnGallery).performClick();
		answer(screen, popup);
		IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
		// The chooser wraps an intent that asks for any image type.
		assertEquals("image/*", ((Intent)chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		if (picture == null) return chooser;
		// A static field read by the provider's openFile; it must be set before the Uri is
		// answered.
		Gallery.picked = picture;
		// Registers the provider under the authority "media", which the content Uri below uses.
		Robolectric.setupContentProvider(Gallery.class, "media");
		shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/31")));
		return chooser;
	}

	// Runs the crop activity the screen starts, with its intent, and feeds its answer back.
	private static void crop(ProfilePhotoView screen)
	{
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), started.intent.getComponent().getClassName());
		// Only create() runs: CropImage has already set RESULT_OK during onCreate, which is
		// checked next.
		Activity crop = Robolectric.buildActivity(CropImage.class, started.intent).create().get();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
	}

	// A 400x200 JPEG, red left half and blue right half, with the EXIF orientation given.
	private static File picture(String name, int orientation) throws Exception
	{
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// Blue everywhere, then red drawn only inside the clip of the left 200 columns.
		Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		Canvas left = new Canvas(bitmap);
		left.clipRect(0, 0, 200, 200);
		left.drawColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 95 keeps the colours within the thresholds of assertUpright.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		// Rewrites the file with the given orientation tag.
		exif.saveAttributes();
		return file;
	}

	// Red on top, blue below, size x size.
	private static void assertUpright(Bitmap bitmap, int size)
	{
		assertEquals(size, bitmap.getWidth());
		assertEquals(size, bitmap.getHeight());
		// Samples the centre column at one eighth and seven eighths of the height, for example
		// (512,128) and (512,896) at 1024, away from the red-blue edge.
		int top = bitmap.getPixel(size / 2, size / 8), bottom = bitmap.getPixel(size / 2, size * 7 / 8);
		// The thresholds allow for JPEG colour drift, and the hex pixel value appears in the
		// failure message.
		assertTrue(Integer.toHexString(top), Color.red(top) > 200 && Color.blue(top) < 60);
		assertTrue(Integer.toHexString(bottom), Color.blue(bottom) > 200 && Color.red(bottom) < 60);
	}

	// The bitmap a slot shows once it is no longer the loading picture, or null.
	private static Bitmap shown(Activity screen, int id)
	{
		ImageView view = screen.findViewById(id);
		// The bitmap of the loading drawable, to compare against what the slot shows.
		Bitmap loading = ((BitmapDrawable)screen.getDrawable(R.drawable.dummy_loading)).getBitmap();
		Bitmap shown = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable)view.getDrawable()).getBitmap() : null;
		// && binds tighter than ||. The result is null when the slot shows the loading bitmap
		// itself or one with the same pixels, and also when it shows no bitmap.
		return shown == loading || shown != null && shown.sameAs(loading) ? null : shown;
	}

	private static org.json.JSONObject member(String id)
	{
		JSONArray members = Host.server.data().optJSONArray("members");
		// Returns the first member whose ID matches, or null when none does.
		for (int i = 0; i < members.length(); i++) if (members.optJSONObject(i).optString("ID").equals(id)) return members.optJSONObject(i);
		return null;
	}

	private static JSONArray photos(String id)
	{
		// Reads under Host.server's lock, the same lock PartyViewTest holds to keep the server
		// from answering.
		synchronized (Host.server) { return member(id).optJSONArray("PHOTOS"); }
	}

	// The phone's gallery: serves the picked picture as image/jpeg.
	public static class Gallery extends ContentProvider
	{
		/**
		 * Static so the provider instance that Robolectric creates can see the file the test
		 * picked.
		 */
		static File picked;

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
		{
			// Read-only; a missing file throws FileNotFoundException, which leads to the shorter
			// toast.
			return ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	// The phone's MediaStore decodes the picture at the Uri (Robolectric's own stand-in answers a blank 100x100 bitmap).
	@Implements(MediaStore.Images.Media.class)
	public static class DeviceMedia
	{
		@Implementation
		protected static Bitmap getBitmap(android.content.ContentResolver resolver, Uri uri) throws java.io.IOException
		{
			// Decodes whatever the resolver serves for the Uri; decodeStream returns null for data
			// it cannot decode.
			try (java.io.InputStream in = resolver.openInputStream(uri)) { return android.graphics.BitmapFactory.decodeStream(in); }
		}
	}
}
