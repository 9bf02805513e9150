/*
 * Holds the user's latitude and longitude, which are set separately, and on each draw projects
 * them to screen pixels and paints the location marker there.
 */
package com.fenbevio.overlay;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.fenbevio.feratelpanoramatv.R;

/**
 * Draws R.drawable.user_location, centred on the user's place, once both coordinates are known.
 */
public class UserLocationOverlay extends Overlay
{
	private Drawable drawable;
	/**
	 * -1 means not yet known; draw paints nothing until both setters have replaced it.
	 */
	private double latitude = -1, longitude = -1;

	public UserLocationOverlay(Resources resources)
	{
		drawable = resources.getDrawable(R.drawable.user_location);
		int width = drawable.getIntrinsicWidth(), height = drawable.getIntrinsicHeight();
		// Bounds are centred on 0,0, so translating the canvas to the point centres the image on
		// it; for width 21 the bounds run from -10 to 11 and still cover all 21 pixels.
		drawable.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		if (latitude != -1 && longitude != -1)
		{
			// GeoPoint takes degrees times 1E6 as ints, so 47.2692 becomes about 47269200 after
			// truncation.
			Point point = mapView.getProjection().toPixels(new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6)), null);
			// save and restore undo the translate, so later overlays draw from the original
			// origin.
			canvas.save();
			canvas.translate(point.x, point.y);
			drawable.draw(canvas);
			canvas.restore();
		}
	}
}
