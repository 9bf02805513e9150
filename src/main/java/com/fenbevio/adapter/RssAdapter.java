/*
 * Renders each RSS entry as a list row showing its title in the colour given at construction and,
 * when present, its description; rows whose entry has no type are reported as disabled.
 */
package com.fenbevio.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.item.RssItem;

import java.util.List;

public class RssAdapter extends BaseArrayAdapter<RssItem> {
	private LayoutInflater layoutInflater;
	private int color;

	public RssAdapter(Context context, List<RssItem> objects, int color) {
		super(context, 0, objects);
		// The context must be an Activity, because the inflater is taken from it by a cast; any
		// other Context throws ClassCastException here.
		layoutInflater = ((Activity) context).getLayoutInflater();
		this.color = color;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row and ignores convertView.
		View rowView = layoutInflater.inflate(R.layout.row_rss, null);
		RssItem item = getItem(position);

		TextView textView = (TextView) rowView.findViewById(R.id.textViewTitle);
		textView.setText(item.getTitle());
		textView.setTextColor(color);

		TextView textViewDescription = (TextView) rowView.findViewById(R.id.textViewDescription);
		if (item.getDescription() != null) {
			textViewDescription.setText(item.getDescription());
		} else {
			// A null description hides its view with GONE, so the row leaves no space for it.
			textViewDescription.setVisibility(View.GONE);
		}

		return rowView;
	}

	@Override
	public boolean isEnabled(int position) {
		// An entry whose type is null cannot be selected.
		return getItem(position).getType() != null;
	}
}
