/*
 * Binds EventItem rows with title, subtitle and description, tinting the title and icon with the
 * color passed in. Tapping the icon opens a calendar edit screen filled from the item. Rows whose
 * item has no type are disabled.
 */
package com.fenbevio.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.item.EventItem;

import java.util.List;

public class EventAdapter extends BaseArrayAdapter<EventItem> {

	private int color;
	private LayoutInflater layoutInflater;
	private Context context;

	public EventAdapter(Context context, List<EventItem> objects, int color) {
		super(context, 0, objects);
		layoutInflater = ((Activity) context).getLayoutInflater();
		this.context = context;
		this.color = color;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated for every position; convertView is not reused.
		View rowView = layoutInflater.inflate(R.layout.row_event, null);
		final EventItem item = getItem(position);

		TextView textView = (TextView) rowView.findViewById(R.id.textViewTitle);
		textView.setText(item.getTitle());
		textView.setTextColor(color);

		textView = (TextView) rowView.findViewById(R.id.textViewSubTitle);
		textView.setText(item.getSubTitle());

		textView = (TextView) rowView.findViewById(R.id.textViewDescription);
		textView.setText(item.getDescription());

		ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewIcon);
		imageView.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

		imageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				// A timed event spans one hour: with beginTime t, endTime is t + 3,600,000 ms; an
				// all-day event gets the same begin and end time.
				intent.putExtra("beginTime", item.getDate().getTime());
				if (item.getAllDay()) {
					intent.putExtra("allDay", true);
					intent.putExtra("endTime", item.getDate().getTime());
				} else {
					intent.putExtra("endTime", item.getDate().getTime() + 1000 * 60 * 60);
				}
				intent.putExtra("title", item.getTitle());
				// The item's URL is appended to the description after a blank line.
				intent.putExtra("description", item.getDescription() + "\n\n" + item.getUrl());
				context.startActivity(intent);
			}

		});

		return rowView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returns false when the item's type is null, so the list does not treat that row as
		// clickable.
		return getItem(position).getType() != null;
	}

}
