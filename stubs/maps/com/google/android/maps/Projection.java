// Stand-in for the Maps add-on's Projection: a flat Web Mercator view of the map's centre and zoom.
package com.google.android.maps;

import android.graphics.Point;

public class Projection
{
	private final MapView mapView;

	Projection(MapView mapView)
	{
		this.mapView = mapView;
	}

	// World size in pixels at the current zoom: 256 pixels at zoom 0, doubled at each level.
	private double worldSize()
	{
		return 256.0 * Math.pow(2, mapView.getZoomLevel());
	}

	private static double x(int longitudeE6)
	{
		return (longitudeE6 / 1E6 + 180) / 360;
	}

	private static double y(int latitudeE6)
	{
		double sin = Math.sin(Math.toRadians(latitudeE6 / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	public Point toPixels(GeoPoint in, Point out)
	{
		if (out == null)
		{
			out = new Point();
		}
		GeoPoint center = mapView.getMapCenter();
		out.x = (int) Math.round((x(in.getLongitudeE6()) - x(center.getLongitudeE6())) * worldSize() + mapView.getWidth() / 2.0);
		out.y = (int) Math.round((y(in.getLatitudeE6()) - y(center.getLatitudeE6())) * worldSize() + mapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y)
	{
		GeoPoint center = mapView.getMapCenter();
		double worldX = x(center.getLongitudeE6()) + (x - mapView.getWidth() / 2.0) / worldSize();
		double worldY = y(center.getLatitudeE6()) + (y - mapView.getHeight() / 2.0) / worldSize();
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
		return new GeoPoint((int) (latitude * 1E6), (int) ((worldX * 360 - 180) * 1E6));
	}
}
