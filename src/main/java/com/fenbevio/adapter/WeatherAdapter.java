/*
 * Builds weather list rows by choosing one of four layouts from each item's type string: forecast,
 * today, current, or a divider for any other value. Each branch inflates its layout and copies the
 * item's text fields into the matching views. Icons are set only when the item's resource id is
 * not -1, so -1 leaves the layout's own image in place.
 */
package com.fenbevio.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.item.WeatherItem;

import java.util.List;

/**
 * List adapter
 * 
 */
public class WeatherAdapter extends BaseArrayAdapter<WeatherItem> {
	private LayoutInflater layoutInflater;

	public WeatherAdapter(Context context, List<WeatherItem> objects) {
		super(context, 0, objects);
		layoutInflater = ((Activity) context).getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every item must have a non-null type, since getType is called below without a check.
		WeatherItem item = getItem(position);
		View rowView = null;

		// Matching ignores case, so "Forecast" and "FORECAST" both select the forecast layout.
		if (item.getType().compareToIgnoreCase("forecast") == 0) {
			rowView = layoutInflater.inflate(R.layout.row_weather_forecast, null);

			TextView textViewTemperatureDay = (TextView) rowView.findViewById(R.id.textViewTemperatureDay);
			textViewTemperatureDay.setText(item.getTemperatureDay());

			TextView textViewTemperatureNight = (TextView) rowView.findViewById(R.id.textViewTemperatureNight);
			textViewTemperatureNight.setText(item.getTemperatureNight());

			TextView textViewDate = (TextView) rowView.findViewById(R.id.textViewDate);
			textViewDate.setText(item.getDate());

			// A value of -1 means no icon; any other value is used as a drawable resource id.
			if (item.getWeatherIcon() != -1) {
				ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
				imageView.setImageResource(item.getWeatherIcon());
			}
		} else if (item.getType().compareToIgnoreCase("today") == 0) {
			rowView = layoutInflater.inflate(R.layout.row_weather_today, null);

			TextView textViewFromTo = (TextView) rowView.findViewById(R.id.textViewFromTo);
			textViewFromTo.setText(item.getFromTo());

			TextView textViewTemperature = (TextView) rowView.findViewById(R.id.textViewTemperature);
			textViewTemperature.setText(item.getTemperature());

			// Same -1 rule as the forecast branch.
			if (item.getWeatherIcon() != -1) {
				ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
				imageView.setImageResource(item.getWeatherIcon());
			}
		} else if (item.getType().compareToIgnoreCase("current") == 0) {
			rowView = layoutInflater.inflate(R.layout.row_weather_current, null);

			TextView textViewTemperature = (TextView) rowView.findViewById(R.id.textViewTemperature);
			textViewTemperature.setText(item.getTemperature());

			TextView textViewSunRise = (TextView) rowView.findViewById(R.id.textViewSunRise);
			textViewSunRise.setText(item.getSunRise());

			TextView textViewSunSet = (TextView) rowView.findViewById(R.id.textViewSunSet);
			textViewSunSet.setText(item.getSunSet());

			TextView textViewWindSpeed = (TextView) rowView.findViewById(R.id.textViewWindSpeed);
			textViewWindSpeed.setText(item.getWindSpeed());

			TextView textViewDate = (TextView) rowView.findViewById(R.id.textViewDate);
			textViewDate.setText(item.getDate());

			if (item.getWeatherIcon() != -1) {
				ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
				imageView.setImageResource(item.getWeatherIcon());
			}

			// Wind direction is also a drawable resource id, with -1 meaning no image is set.
			if (item.getWindDirection() != -1) {
				ImageView imageViewWindDirection = (ImageView) rowView.findViewById(R.id.imageViewWindDirection);
				imageViewWindDirection.setImageResource(item.getWindDirection());
			}
		} else {
			// Any type other than the three above, including an empty string, gets the divider
			// layout with no data bound.
			rowView = layoutInflater.inflate(R.layout.row_weather_divider, null);
		}

		return rowView;
	}
}
