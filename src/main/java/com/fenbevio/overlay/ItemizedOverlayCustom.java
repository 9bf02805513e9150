/*
 * Keeps two parallel lists matched by index: pins in overlays and the data to open them in data,
 * so addOverlay and addData must be called in the same order for each pin. addOverlay calls
 * populate after each add, so the base class sees the new size. A tap records the index for
 * getMarker and replaces any earlier bubble with a new one placed from the pin's screen point. A
 * click on the bubble builds an Intent through TypeManager from the stored data.
 */
package com.fenbevio.overlay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.manager.TypeManager;

import java.util.ArrayList;

/**
 * Pins with the data to open their items. A tapped pin gets the selected marker and a bubble with
 * its title and subtitle; a tap on the bubble opens the pin's item as a list row would.
 */
public class ItemizedOverlayCustom extends ItemizedOverlay<OverlayItem>
{
	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	/**
	 * Each entry is {url, type, color, subject, body, latitude, longitude, urls}; onClick reads it
	 * back by these positions with casts, so both orders must match.
	 */
	private ArrayList<Object[]> data = new ArrayList<Object[]>();
	private Drawable marker, selectedMarker;
	private Context context;
	private MapView mapView;
	private View bubble;
	private int selected = -1;

	public ItemizedOverlayCustom(Drawable marker, Drawable selectedMarker, Context context, MapView mapView)
	{
		// boundCenterBottom anchors a marker's bottom centre on its pin's point; the selected
		// marker gets the same bounds so the two line up when swapped.
		super(boundCenterBottom(marker));
		this.marker = marker;
		this.selectedMarker = boundCenterBottom(selectedMarker);
		this.context = context;
		this.mapView = mapView;
	}

	public void addOverlay(OverlayItem overlay)
	{
		overlays.add(overlay);
		// populate must follow every change to overlays, because it rebuilds the base class's
		// items through size and createItem.
		populate();
	}

	public void addData(String url, String type, int color, String subject, String body, double latitude, double longitude, String[] urls)
	{
		data.add(new Object[] { url, type, color, subject, body, latitude, longitude, urls });
	}

	@Override
	protected OverlayItem createItem(int i)
	{
		return overlays.get(i);
	}

	@Override
	public int size()
	{
		return overlays.size();
	}

	@Override
	protected Drawable getMarker(int i)
	{
		// selected starts at -1, so no pin is highlighted before the first tap.
		return i == selected ? selectedMarker : marker;
	}

	@Override
	protected boolean onTap(final int index)
	{
		selected = index;
		final OverlayItem item = overlays.get(index);
		if (bubble != null)
		{
			// Only one bubble exists at a time; the old one is removed before the new one is
			// inflated.
			mapView.removeView(bubble);
		}
		bubble = LayoutInflater.from(context).inflate(R.layout.dialog_itemized_overlay, mapView, false);
		((TextView) bubble.findViewById(R.id.textViewTitle)).setText(item.getTitle());
		((TextView) bubble.findViewById(R.id.textViewSubTitle)).setText(item.getSnippet());
		bubble.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// data must hold an entry at the tapped index, or get throws
				// IndexOutOfBoundsException.
				Object[] pinData = data.get(index);
				// color was boxed as Integer and the coordinates as Double in addData, so these
				// casts match what was stored.
				Intent intent = TypeManager.getInstance(context).getIntent((String) pinData[1], (String) pinData[0],
						(Integer) pinData[2], item.getTitle(), item.getSnippet(), (String) pinData[3], (String) pinData[4], null,
						(Double) pinData[5], (Double) pinData[6], (String[]) pinData[7]);
				// When getIntent returns null the click does nothing.
				if (intent != null)
				{
					context.startActivity(intent);
				}
			}
		});
		// The bubble stands above the pin.
		Point point = mapView.getProjection().toPixels(item.getPoint(), null);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
		// The bubble starts a quarter of the map width left of the pin and two selected-marker
		// heights above it, clamped at 0 so it stays within the left and top edges; a pin at x 300
		// on a 400-wide map gives leftMargin 200.
		layoutParams.leftMargin = Math.max(0, point.x - mapView.getWidth() / 4);
		layoutParams.topMargin = Math.max(0, point.y - selectedMarker.getIntrinsicHeight() * 2);
		mapView.addView(bubble, layoutParams);
		// Redraws so getMarker's new choice for the selected pin shows.
		mapView.invalidate();
		// Returning true consumes the tap.
		return true;
	}
}
