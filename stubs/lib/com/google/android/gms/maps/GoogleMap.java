// Stands in for play-services-maps' GoogleMap (Google Play services' maps renderer can't run here): keeps the camera and
// the markers added as state. getMarkers() is this stand-in's own, for reading the markers back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap
{
	private CameraPosition cameraPosition;
	private final List<Marker> markers = new ArrayList<Marker>();

	GoogleMap()
	{
	}

	public void moveCamera(CameraUpdate update)
	{
		cameraPosition = update.position;
	}

	/**
	 * Gives null until moveCamera is first called, whereas the library always reports the current
	 * camera position.
	 */
	public CameraPosition getCameraPosition()
	{
		return cameraPosition;
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers()
	{
		return Collections.unmodifiableList(markers);
	}
}
