// Stand-in for the Maps add-on's MapController: moves and zooms its MapView.
package com.google.android.maps;

public class MapController
{
	private final MapView mapView;

	MapController(MapView mapView)
	{
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel)
	{
		return mapView.zoom(zoomLevel);
	}

	public void setCenter(GeoPoint point)
	{
		mapView.center(point);
	}

	/**
	 * Jumps to the point at once, where the add-on animates the move.
	 */
	public void animateTo(GeoPoint point)
	{
		mapView.center(point);
	}

	// Picks the closest zoom at which the span still fits into the view (256 pixels when not laid out).
	public void zoomToSpan(int latitudeSpanE6, int longitudeSpanE6)
	{
		int pixels = Math.max(256, Math.min(mapView.getWidth(), mapView.getHeight()));
		double span = Math.max(Math.max(latitudeSpanE6, longitudeSpanE6), 1) / 1E6;
		setZoom((int) Math.floor(Math.log(360.0 * pixels / 256 / span) / Math.log(2)));
	}
}
