// Stand-in for the Maps add-on's MapView (the add-on is not served): no tiles, a plain surface that
// keeps zoom, centre and the satellite and street flags, draws its overlays and hands taps to them.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout
{
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 1;
	private boolean satellite, streetView;

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController()
	{
		return controller;
	}

	public List<Overlay> getOverlays()
	{
		return overlays;
	}

	public Projection getProjection()
	{
		return projection;
	}

	public int getZoomLevel()
	{
		return zoomLevel;
	}

	/**
	 * Always 21 here, where the add-on reports the highest zoom available at the current centre.
	 */
	public int getMaxZoomLevel()
	{
		return 21;
	}

	public GeoPoint getMapCenter()
	{
		return center;
	}

	public void setSatellite(boolean satellite)
	{
		this.satellite = satellite;
		postInvalidate();
	}

	public boolean isSatellite()
	{
		return satellite;
	}

	public void setStreetView(boolean streetView)
	{
		this.streetView = streetView;
		postInvalidate();
	}

	public boolean isStreetView()
	{
		return streetView;
	}

	int zoom(int zoomLevel)
	{
		this.zoomLevel = Math.max(1, Math.min(getMaxZoomLevel(), zoomLevel));
		postInvalidate();
		return this.zoomLevel;
	}

	void center(GeoPoint point)
	{
		center = point;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Only a flat colour is drawn here, with no map tiles as in the add-on.
		canvas.drawColor(satellite ? 0xFF2E4A2E : 0xFFE8E4D8);
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
		{
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--)
			{
				if (overlays.get(i).onTap(point, this))
				{
					return true;
				}
			}
		}
		return true;
	}
}
