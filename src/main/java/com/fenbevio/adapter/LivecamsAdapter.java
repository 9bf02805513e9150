/*
 * Adapter for a list of LivecamsItem objects shown by a Livecams activity, whose context it casts
 * to Livecams to report the current position and image touches. Each row is inflated fresh and
 * shows only the parts the item has: the camera image or a message when loading gave no image, a
 * livestream button that opens Video with the item's stream URL, and the name, altitude,
 * temperature, date, wind, pressure and humidity texts, each made visible only when its value is
 * not null.
 */
package com.fenbevio.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.item.LivecamsItem;
import com.fenbevio.livecams.Livecams;
import com.fenbevio.video.Video;

import java.util.List;

public class LivecamsAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<LivecamsItem> list;
	/**
	 * Must be a Livecams activity; getItemId and the touch listener cast it without checking.
	 */
	private Context context;
	private int color;

	public LivecamsAdapter(Context context, List<LivecamsItem> list, int color) {
		this.context = context;
		layoutInflater = ((Activity) context).getLayoutInflater();
		this.list = list;
		this.color = color;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * Besides returning the position as id, reports it to Livecams as the navigation point, so
	 * each call by the list view moves that point.
	 */
	public long getItemId(int position) {
		((Livecams) context).setNavigationPoint(position);
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated for every call and convertView is ignored, so the visibility
		// changes below never have to be undone.
		View view = layoutInflater.inflate(R.layout.livecams_item, parent, false);
		final LivecamsItem item = list.get(position);

		// Bild
		if (item.getImageLoaded()) {
			// Once loading has finished the spinner goes, and either the image with its expand
			// icon or the message text takes its place; until then only the spinner shows.
			ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			progressBar.setVisibility(View.GONE);

			if (item.getImage() != null) {
				ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
				imageView.setImageBitmap(item.getImage());

				view.findViewById(R.id.imageViewExpand).setVisibility(View.VISIBLE);

				FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.frameLayout1);
				frameLayout.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {

						((Livecams) context).imageTouched();

						// Returning false leaves the touch unconsumed, so the event still goes on
						// to the view's own handling.
						return false;
					}
				});
			} else {
				TextView textView = (TextView) view.findViewById(R.id.textViewMessage);
				textView.setVisibility(View.VISIBLE);
			}
		}

		if (item.getVideo() != null) {

			FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.frameLayoutLivestream);

			ImageButton imageButtonLivestream = (ImageButton) view.findViewById(R.id.imageButtonLivestream);

			ImageView imageViewOval = (ImageView) view.findViewById(R.id.imageViewOval);
			// Tints the oval image of the livestream area with the adapter color.
			imageViewOval.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

			imageButtonLivestream.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {

					Intent intent = new Intent(context, Video.class);
					intent.putExtra("url", item.getVideo());
					context.startActivity(intent);

				}

			});

			frameLayout.setVisibility(View.VISIBLE);

		}

		// Name
		if (item.getTitle() != null) {
			TextView textView = (TextView) view.findViewById(R.id.textViewName);
			textView.setText(item.getTitle());
			textView.setVisibility(View.VISIBLE);
		}

		// Höhenmeter
		if (item.getAltitude() != null) {
			TextView textView = (TextView) view.findViewById(R.id.textViewAltitude);
			textView.setText(item.getAltitude());
			textView.setVisibility(View.VISIBLE);
		}

		// Temperatur
		if (item.getTemperature() != null) {
			TextView textView = (TextView) view.findViewById(R.id.textViewTemperature);
			textView.setText(item.getTemperature());
			textView.setVisibility(View.VISIBLE);
		}

		// Datum
		if (item.getDate() != null) {
			TextView textView = (TextView) view.findViewById(R.id.textViewDate);
			textView.setText(item.getDate());
			textView.setVisibility(View.VISIBLE);
		}

		// Wind
		if (item.getWindSpeed() != null) {
			// Speed and direction join with a space, e.g. "10" and "N" give "10 N"; when only one
			// of them exists it is shown alone.
			TextView textView = (TextView) view.findViewById(R.id.textViewWind);
			if (item.getWindDirection() != null) {
				textView.setText(item.getWindSpeed() + " " + item.getWindDirection());
			} else {
				textView.setText(item.getWindSpeed());
			}
			view.findViewById(R.id.linearLayoutWind).setVisibility(View.VISIBLE);
		} else if (item.getWindDirection() != null) {
			TextView textView = (TextView) view.findViewById(R.id.textViewWind);
			textView.setText(item.getWindDirection());
			view.findViewById(R.id.linearLayoutWind).setVisibility(View.VISIBLE);
		}

		// Luftdruck
		if (item.getPressure() != null) {
			TextView textView = (TextView) view.findViewById(R.id.textViewAirPressure);
			textView.setText(item.getPressure());
			view.findViewById(R.id.linearLayoutAirPressure).setVisibility(View.VISIBLE);
		}

		// Feuchtigkeit
		if (item.getHumidity() != null) {
			TextView textView = (TextView) view.findViewById(R.id.textViewHumidity);
			textView.setText(item.getHumidity());
			view.findViewById(R.id.linearLayoutHumidity).setVisibility(View.VISIBLE);
		}

		return view;

	}

}
