/*
 * Binds ListItem rows in three layouts picked by cell type: a resort info row for
 * "panotvResortinfo" in any case, a header row for any other cell type, and a category row when
 * the cell type is null. Rows are recycled through convertView, so each branch first resets what
 * an earlier item may have changed, then binds text, colors and images. Images load lazily: when
 * an item's image is not loaded, loadImage() is called and the progress bar stays until a later
 * bind. View types come from the cellTypes map keyed by cell type.
 */
package com.fenbevio.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.item.ListItem;
import com.fenbevio.manager.VisualConfigurationManager;

import java.util.HashMap;
import java.util.List;

public class ListAdapter extends BaseArrayAdapter<ListItem> {

	private LayoutInflater layoutInflater;

	private VisualConfigurationManager visualConfigurationManager;

	/**
	 * Maps each cell type string to its view type number; getItemViewType looks up the item's cell
	 * type, so the map must hold an entry for every cell type in the list, including null when
	 * category rows exist.
	 */
	private HashMap<String, Integer> cellTypes;

	public ListAdapter(Context context, List<ListItem> objects, HashMap<String, Integer> cellTypes) {
		super(context, 0, objects);
		layoutInflater = ((Activity) context).getLayoutInflater();
		visualConfigurationManager = VisualConfigurationManager.getInstance(context);
		this.cellTypes = cellTypes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ListItem item = getItem(position);

		View rowView = convertView;

		// convertView is only handed back for the same view type, so a recycled row already has
		// the layout this item needs as long as cellTypes gives each layout its own number.
		if (rowView == null) {
			if (item.getCellType() != null) {
				if (item.getCellType().compareToIgnoreCase("panotvResortinfo") == 0) {
					rowView = layoutInflater.inflate(R.layout.row_panotvresortinfo, null);
				} else {
					rowView = layoutInflater.inflate(R.layout.row_header, null);
				}
			} else {
				rowView = layoutInflater.inflate(R.layout.row_category, null);
			}
		}

		TextView textView;

		if (item.getCellType() != null) {

			if (item.getCellType().compareToIgnoreCase("panotvResortinfo") == 0) {

				textView = (TextView) rowView.findViewById(R.id.textViewTitle);
				textView.setTextColor(visualConfigurationManager.getDefaultTextColor());
				textView.setText(item.getTitle());

				textView = (TextView) rowView.findViewById(R.id.textViewSubTitle);
				textView.setTextColor(visualConfigurationManager.getDefaultTextColor());
				textView.setText(item.getSubTitle());

				textView = (TextView) rowView.findViewById(R.id.textViewTemperature);
				textView.setTextColor(visualConfigurationManager.getDefaultTextColor());
				textView.setText(item.getTemperature());

				ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewIcon);
				// The filter is set on the view on each bind, so a recycled row takes the new
				// item's icon color.
				imageView.setColorFilter(item.getIconColor(), PorterDuff.Mode.SRC_ATOP);

				// -1 means no color was set. Because -1 is also opaque white, white can't be set
				// here and the layout default is kept, also on a recycled row.
				rowView.findViewById(R.id.frameLayoutRoot).setBackgroundColor(Color.TRANSPARENT);
				if (item.getBackgroundColor() != -1) {

					FrameLayout frameLayout = (FrameLayout) rowView.findViewById(R.id.frameLayoutRoot);
					frameLayout.setBackgroundColor(item.getBackgroundColor());

				}

			} else {

				// Height is 0.5625 (9/16) of the display width, so a 1080 pixel wide screen gives
				// a 607 pixel tall image.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						(int) (visualConfigurationManager.getDisplayWidth() * 0.5625));

				ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
				imageView.setLayoutParams(layoutParams);

				// Three image states. Not loaded yet: loading starts and the progress bar stays.
				// Loaded with a bitmap: the image and play icon are shown. Loaded without a
				// bitmap: both are hidden. A recycled row is first put back to the not-loaded state.
				imageView.setImageBitmap(null);
				imageView.setVisibility(View.VISIBLE);
				rowView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				rowView.findViewById(R.id.imageViewPlay).setVisibility(View.GONE);
				if (item.getImageLoaded()) {
					ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar);
					if (item.getImage() != null) {
						progressBar.setVisibility(View.GONE);
						imageView.setImageBitmap(item.getImage());
						rowView.findViewById(R.id.imageViewPlay).setVisibility(View.VISIBLE);
					} else {
						progressBar.setVisibility(View.GONE);
						imageView.setVisibility(View.GONE);
					}
				} else {

					// This bind leaves the progress bar visible; the image appears on a later bind
					// once getImageLoaded() is true.
					item.loadImage();

				}

				FrameLayout frameLayout = (FrameLayout) rowView.findViewById(R.id.frameLayoutRoot);
				frameLayout.setBackgroundColor(visualConfigurationManager.getDefaultBackgroundColor());

			}

		} else {

			// A recycled category row may keep the previous item's hidden subtitle, larger title or
			// visible icon frames, so these are reset before binding.
			resetLayout(rowView);

			textView = (TextView) rowView.findViewById(R.id.textViewTitle);
			textView.setTextColor(visualConfigurationManager.getDefaultTextColor());
			textView.setText(item.getTitle());

			// Untertitel der Kategoriezeile wird nur angezeigt, wenn auch einer vergeben wurde
			if (item.getSubTitle().length() != 0) {

				textView = (TextView) rowView.findViewById(R.id.textViewSubTitle);
				textView.setTextColor(visualConfigurationManager.getDefaultTextColor());
				textView.setText(item.getSubTitle());

			} else {

				// Layout-Anpassung, wenn nur ein Titel vorhanden ist
				textView = (TextView) rowView.findViewById(R.id.textViewTitle);
				// Enlarges the lone title from the 16 sp set by resetLayout to 18 dip.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				textView = (TextView) rowView.findViewById(R.id.textViewSubTitle);
				textView.setVisibility(View.GONE);

			}

			// A local drawable id wins over an image URL; -1 means no local image.
			if (item.getImageId() != -1) {

				// Standard-Bild

				ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewIconLeftOfflineOvalCircleIcon);
				imageView.setImageResource(item.getImageId());

				FrameLayout frameLayout = (FrameLayout) rowView.findViewById(R.id.frameLayoutIconLeftOfflineOvalCircle);
				frameLayout.setVisibility(View.VISIBLE);

				frameLayout = (FrameLayout) rowView.findViewById(R.id.frameLayoutIconLeft);
				frameLayout.setVisibility(View.VISIBLE);

			} else if (item.getImageUrl() != null) {

				// Online-Bild

				ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewIconLeftOnline);
				ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.progressBarIconLeftOnline);

				// Layout-Anpassung
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imageView.getLayoutParams().width, (int) (imageView
						.getLayoutParams().width * 0.5625));
				// The height is 9/16 of the current width, so 160 gives 90.
				layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
				imageView.setLayoutParams(layoutParams);

				// imageView.getLayoutParams() now returns the params just set, so the progress bar
				// becomes a square as wide as the new image height, e.g. 90 by 90 for a 160 wide
				// image.
				layoutParams = new FrameLayout.LayoutParams(imageView.getLayoutParams().height, imageView.getLayoutParams().height);
				layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
				progressBar.setLayoutParams(layoutParams);

				// Loaded with a bitmap: show it in the online frame. Loaded without one: hide
				// image and spinner and leave both icon frames hidden as resetLayout left them.
				// Not loaded: start loading and show the frames with the spinner.
				if (item.getImageLoaded()) {

					if (item.getImage() != null) {

						progressBar.setVisibility(View.GONE);

						imageView.setImageBitmap(item.getImage());

						FrameLayout frameLayout = (FrameLayout) rowView.findViewById(R.id.frameLayoutIconLeftOnline);
						frameLayout.setVisibility(View.VISIBLE);

						frameLayout = (FrameLayout) rowView.findViewById(R.id.frameLayoutIconLeft);
						frameLayout.setVisibility(View.VISIBLE);

					} else {

						progressBar.setVisibility(View.GONE);

						imageView.setVisibility(View.GONE);

					}

				} else {

					item.loadImage();

					FrameLayout frameLayout = (FrameLayout) rowView.findViewById(R.id.frameLayoutIconLeftOnline);
					frameLayout.setVisibility(View.VISIBLE);

					frameLayout = (FrameLayout) rowView.findViewById(R.id.frameLayoutIconLeft);
					frameLayout.setVisibility(View.VISIBLE);

				}

			}

			textView = (TextView) rowView.findViewById(R.id.textViewDistance);
			textView.setTextColor(visualConfigurationManager.getDefaultTextColor());
			textView.setText(item.getDistanceFormatted());

			// Cleared first so a recycled row does not keep the previous item's color; -1 leaves
			// it transparent.
			rowView.findViewById(R.id.frameLayoutRoot).setBackgroundColor(Color.TRANSPARENT);
			if (item.getBackgroundColor() != -1) {

				FrameLayout frameLayout = (FrameLayout) rowView.findViewById(R.id.frameLayoutRoot);
				frameLayout.setBackgroundColor(item.getBackgroundColor());

			}

		}

		return rowView;

	}

	/**
	 * Puts a category row back to the defaults each bind relies on: subtitle visible, title 16 sp,
	 * all icon frames hidden, online image empty with its spinner showing. The binding code then
	 * only turns on what the item needs.
	 */
	private void resetLayout(View rowView) {

		rowView.findViewById(R.id.textViewSubTitle).setVisibility(View.VISIBLE);
		((TextView) rowView.findViewById(R.id.textViewTitle)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		FrameLayout frameLayout = (FrameLayout) rowView.findViewById(R.id.frameLayoutIconLeftOfflineOvalCircle);
		frameLayout.setVisibility(View.GONE);

		ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewIconLeftOnline);
		imageView.setImageBitmap(null);
		imageView.setVisibility(View.VISIBLE);

		ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.progressBarIconLeftOnline);
		progressBar.setVisibility(View.VISIBLE);

		frameLayout = (FrameLayout) rowView.findViewById(R.id.frameLayoutIconLeftOnline);
		frameLayout.setVisibility(View.GONE);

		frameLayout = (FrameLayout) rowView.findViewById(R.id.frameLayoutIconLeft);
		frameLayout.setVisibility(View.GONE);

	}

	@Override
	public int getViewTypeCount() {
		// At least 1, because an adapter must report one or more view types even when cellTypes is
		// empty.
		return Math.max(1, cellTypes.size());
	}

	@Override
	public int getItemViewType(int position) {
		// Unboxes the map value, so a cell type with no entry throws a NullPointerException.
		return cellTypes.get(getItem(position).getCellType());
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows whose item has a null type are shown but cannot be clicked.
		return getItem(position).getType() != null;
	}

}
