// Stand-in for the Maps add-on's ItemizedOverlay: draws a marker per item and finds the tapped one.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker)
	{
		this.defaultMarker = defaultMarker;
	}

	// Puts the drawable's bottom centre on the point.
	protected static Drawable boundCenterBottom(Drawable drawable)
	{
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		drawable.setBounds(-width / 2, -height, width - width / 2, 0);
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate()
	{
		items.clear();
		for (int i = 0; i < size(); i++)
		{
			items.add(createItem(i));
		}
	}

	public Item getItem(int position)
	{
		return items.get(position);
	}

	// The drawable to draw item i with; the default marker unless a subclass says otherwise.
	protected Drawable getMarker(int i)
	{
		return defaultMarker;
	}

	/**
	 * The shadow flag is ignored here and each marker is drawn once, whereas the add-on's overlay
	 * draws marker shadows on the shadow pass.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		Point point = new Point();
		for (int i = 0; i < items.size(); i++)
		{
			mapView.getProjection().toPixels(items.get(i).getPoint(), point);
			canvas.save();
			canvas.translate(point.x, point.y);
			boundCenterBottom(getMarker(i)).draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView)
	{
		Point tap = mapView.getProjection().toPixels(geoPoint, null);
		Point point = new Point();
		for (int i = items.size() - 1; i >= 0; i--)
		{
			mapView.getProjection().toPixels(items.get(i).getPoint(), point);
			Rect bounds = boundCenterBottom(getMarker(i)).copyBounds();
			bounds.offset(point.x, point.y);
			if (bounds.contains(tap.x, tap.y))
			{
				return onTap(i);
			}
		}
		return false;
	}

	protected boolean onTap(int index)
	{
		return false;
	}
}
