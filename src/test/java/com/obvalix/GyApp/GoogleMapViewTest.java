/*
 * Robolectric tests for the meeting-place map opened from a MeetingView row. The map is reached
 * through the static GoogleMapView.googleMap, which openMap clears before each opening so the wait
 * sees the new map. geocoded advances the main looper past the delayed address lookup and then
 * waits out the loading dialog. The tests check the marker and camera for a known address, the
 * unchanged starting camera for an unknown one, and the my-position marker from a network fix,
 * depending on coarse-location permission.
 */
package com.obvalix.GyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class GoogleMapViewTest
{
	@After
	public void stop()
	{
		Host.stop();
	}

	// Taps the place of minsu's finished meeting and waits for the map to be ready.
	static GoogleMapView openMap(MeetingView meetings) throws Exception
	{
		GoogleMapView.googleMap = null;
		MeetingViewTest.row(meetings, 0).findViewById(R.id.mapLayout).performClick();
		GoogleMapView map = Host.next();
		Host.waitFor(() -> GoogleMapView.googleMap != null);
		return map;
	}

	// The address lookup starts a second after the map is ready.
	static void geocoded(GoogleMapView map)
	{
		// idleFor moves the paused main looper's clock forward, which runs the lookup posted to
		// start one second later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Host.waitFor(() -> !map.loadingDialog.isShowing());
	}

	static void assertAt(double lat, double lng, LatLng at)
	{
		assertEquals(lat, at.latitude, 1e-7);
		assertEquals(lng, at.longitude, 1e-7);
	}

	@Test
	public void showsTheBranchAndMarksTheGeocodedMeetingPlace() throws Exception
	{
		GoogleMapView map = openMap(MeetingViewTest.meetings("minsu"));
		assertEquals("서울특별시 강남구 테헤란로 152 1층", MeetingViewTest.text(map, R.id.map_addr));
		assertEquals("카페 라운지 강남점", MeetingViewTest.text(map, R.id.map_nm));
		geocoded(map);
		List<Marker> markers = GoogleMapView.googleMap.getMarkers();
		assertEquals(1, markers.size());
		assertEquals("미팅장소", markers.get(0).getTitle());
		assertTrue(markers.get(0).isInfoWindowShown());
		// The marker and the camera both sit on the geocoded coordinates at zoom 16, with the
		// marker's info window open.
		assertAt(37.5003, 127.0364, markers.get(0).getPosition());
		CameraPosition camera = GoogleMapView.googleMap.getCameraPosition();
		assertAt(37.5003, 127.0364, camera.target);
		assertEquals(16f, camera.zoom, 0f);
	}

	@Test
	public void anAddressTheGeocoderDoesNotKnowLeavesTheStartingView() throws Exception
	{
		Activity main = Host.login("minsu", "minsu1234");
		// Changing the first meeting's address before MeetingView loads gives the geocoder an
		// address it has no result for.
		Host.server.data().getJSONArray("meetings").getJSONObject(0).put("M_ADDR", "제주특별자치도 어딘가 1");
		main.findViewById(R.id.main_meetingButton).performClick();
		MeetingView meetings = Host.next();
		Host.waitFor(() -> !meetings.progressDialog.isShowing());
		GoogleMapView map = openMap(meetings);
		geocoded(map);
		assertTrue(GoogleMapView.googleMap.getMarkers().isEmpty());
		// No marker is added, and the camera stays on the starting coordinates the map opened
		// with.
		assertAt(37.5018216, 127.0410846, GoogleMapView.googleMap.getCameraPosition().target);
	}

	static List<Marker> myPosition()
	{
		return GoogleMapView.googleMap.getMarkers().stream().filter(m -> "내위치".equals(m.getTitle())).collect(Collectors.toList());
	}

	static void networkFix(GoogleMapView map)
	{
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(37.55);
		fix.setLongitude(126.99);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the registered listeners, and idle then runs anything
		// they posted to the main thread.
		shadowOf((LocationManager)map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aNetworkFixAddsMyPositionOnlyWhereCoarseLocationIsGranted() throws Exception
	{
		MeetingView meetings = MeetingViewTest.meetings("minsu");
		GoogleMapView map = openMap(meetings);
		networkFix(map);
		// Without ACCESS_COARSE_LOCATION, the fix adds no 내위치 marker.
		assertTrue(myPosition().isEmpty());
		// Back closes the first map so that it can be reopened after the grant.
		map.onBackPressed();

		// Granting coarse location alone is enough for the network fix to be marked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		map = openMap(meetings);
		networkFix(map);
		assertEquals(1, myPosition().size());
		assertAt(37.55, 126.99, myPosition().get(0).getPosition());
	}
}
