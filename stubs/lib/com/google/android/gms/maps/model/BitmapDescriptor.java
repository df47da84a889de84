// Stands in for play-services-maps' BitmapDescriptor (Google Play services' maps renderer can't run here): names the
// image a marker is drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
	final int resourceId;

	BitmapDescriptor(int resourceId)
	{
		this.resourceId = resourceId;
	}
}
