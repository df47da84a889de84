// Stands in for play-services-maps' Marker (Google Play services' maps renderer can't run here): a marker on the map
// and whether its info window is shown.
package com.google.android.gms.maps.model;

public final class Marker
{
	/**
	 * These fields are fixed at creation because this stub has no setPosition, setTitle or remove,
	 * all of which the library's Marker has.
	 */
	private final LatLng position;
	private final String title;
	private final String snippet;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options)
	{
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
	}

	public LatLng getPosition()
	{
		return position;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSnippet()
	{
		return snippet;
	}

	public void showInfoWindow()
	{
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown()
	{
		return infoWindowShown;
	}
}
