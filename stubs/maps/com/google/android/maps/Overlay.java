// Stand-in for the Maps add-on's Overlay: drawn by MapView, asked first about taps.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay
{
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
	}

	public boolean onTap(GeoPoint point, MapView mapView)
	{
		return false;
	}
}
