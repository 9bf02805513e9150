/*
 * Shows a horizontal gallery of livecams, with a row of dots marking the current entry, for the
 * URL and title-bar color passed in the intent extras. onCreate starts LoadDataTask, which fetches
 * the JSON in the background, parses it into LivecamsItem objects, dots and an adapter, and looks
 * up the views. Its onPostExecute then either builds the screen through createView or shows the
 * error message. createView starts LoadImagesTask, which downloads each title image in turn and
 * refreshes the adapter after each one. The backPressed flag lets both tasks stop early once the
 * screen is left.
 */
package com.fenbevio.livecams;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.BaseActivity;
import com.fenbevio.adapter.LivecamsAdapter;
import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.item.LivecamsItem;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.picturegallery.PictureGallery;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Livecams extends BaseActivity
{
	private Context context;
	private Intent intent;
	private LoadDataTask loadDataTask;
	private String url;
	private Bundle extras;
	private String data;
	private String title;
	private FrameLayout frameLayoutLoading;
	private TextView textViewTitleBar;
	private List<LivecamsItem> listLivecamsItem;
	private LivecamsAdapter adapter;
	private Gallery gallery;
	private LoadImagesTask loadImagesTask;
	private List<ImageView> listImageView;
	private LinearLayout linearLayoutNavigationPoints;
	private ImageView imageView;
	private int prevPosition = 0;
	private LinearLayout.LayoutParams layoutParams;
	private int color;
	private JSONObject jsonObject;
	private SimpleDateFormat simpleDateFormatLong;
	/**
	 * Time of the last imageTouched() call; it is 0 until the first call.
	 */
	private long timestamp = 0;
	/**
	 * Set in onBackPressed and polled by both background tasks.
	 */
	private boolean backPressed = false;
	private ImageButton imageButtonTitleBar;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.livecams);

		context = this;

		extras = getIntent().getExtras();
		color = extras.getInt("color");

		setTitleBarColor();

		imageButtonTitleBar = (ImageButton) findViewById(R.id.imageButtonTitleBar);
		// The title-bar button sends a broadcast with the action "<package>.FINISH_ACTION" rather
		// than finishing this activity itself.
		imageButtonTitleBar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setAction(getPackageName() + ".FINISH_ACTION");
				sendBroadcast(intent);
			}
		});

		loadDataTask = new LoadDataTask();
		loadDataTask.execute();
	}

	private void findViewsById()
	{
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		gallery = (Gallery) findViewById(R.id.gallery);
		linearLayoutNavigationPoints = (LinearLayout) findViewById(R.id.linearLayoutNavigationPoints);
		textViewTitleBar = (TextView) findViewById(R.id.textViewTitleBar);
	}

	private boolean parseData()
	{
		try
		{
			// The text is tokenized twice: once to check that the top-level value is an object (an
			// array or any other value returns false), then again to read it.
			if (new JSONTokener(data).nextValue() instanceof JSONObject)
			{
				simpleDateFormatLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

				jsonObject = (JSONObject) new JSONTokener(data).nextValue();

				// The title is required: a missing one throws JSONException, which is caught
				// below, and the parse fails.
				title = jsonObject.getString("title");

				listLivecamsItem = new ArrayList<LivecamsItem>();

				// An absent or null livecams entry leaves the list empty rather than failing the
				// parse.
				if (!jsonObject.isNull("livecams"))
				{
					JSONArray jsonArrayLiveCams = jsonObject.getJSONArray("livecams");

					for (int i = 0; i < jsonArrayLiveCams.length(); i++)
					{
						JSONObject jsonObjectLivecamItem = jsonArrayLiveCams.getJSONObject(i);

						String titleLivecam = null;
						String altitude = null;
						String url = null;
						String image = null;
						String date = null;
						String temperature = null;
						String windSpeed = null;
						String windDirection = null;
						String humidity = null;
						String pressure = null;
						String[] photos = null;

						// Each field stays null when its key is missing or JSON null. Numbers get
						// units: altitude 1800 gives "1800 m", and temperature 4 gives "4.0 °C"
						// because the value is concatenated as a double.
						if (!jsonObjectLivecamItem.isNull("title"))
						{
							titleLivecam = jsonObjectLivecamItem.getString("title");
						}

						if (!jsonObjectLivecamItem.isNull("altitude"))
						{
							altitude = jsonObjectLivecamItem.getInt("altitude") + " m";
						}

						if (!jsonObjectLivecamItem.isNull("video"))
						{
							url = jsonObjectLivecamItem.getString("video");
						}

						if (!jsonObjectLivecamItem.isNull("titleImage"))
						{
							image = jsonObjectLivecamItem.getString("titleImage");
						}

						if (!jsonObjectLivecamItem.isNull("weather"))
						{
							JSONObject jsonObjectWeather = jsonObjectLivecamItem.getJSONObject("weather");

							if (!jsonObjectWeather.isNull("date"))
							{
								// A date that does not match the yyyy-MM-dd'T'HH:mm:ss.SSS pattern
								// is logged and leaves date null. A parsed date is shown as the
								// locale's medium date followed by its medium time.
								try
								{
									Date dateLong = simpleDateFormatLong.parse(jsonObjectWeather.getString("date"));
									date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateLong) + " " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(dateLong);
								}
								catch (ParseException e)
								{
									e.printStackTrace();
								}
							}

							if (!jsonObjectWeather.isNull("temperature"))
							{
								temperature = jsonObjectWeather.getDouble("temperature") + " \u00b0C";
							}

							if (!jsonObjectWeather.isNull("windSpeed"))
							{
								windSpeed = jsonObjectWeather.getInt("windSpeed") + " km/h";
							}

							if (!jsonObjectWeather.isNull("windDirection"))
							{
								windDirection = jsonObjectWeather.getString("windDirection");
							}

							if (!jsonObjectWeather.isNull("humidity"))
							{
								humidity = jsonObjectWeather.getDouble("humidity") + " %";
							}

							if (!jsonObjectWeather.isNull("pressure"))
							{
								pressure = jsonObjectWeather.getDouble("pressure") + " hPa";
							}
						}

						if (!jsonObjectLivecamItem.isNull("photos"))
						{
							JSONArray jsonArrayPhotos = jsonObjectLivecamItem.getJSONArray("photos");
							photos = new String[jsonArrayPhotos.length()];

							for (int j = 0; j < jsonArrayPhotos.length(); j++)
							{
								photos[j] = jsonArrayPhotos.getString(j);
							}
						}

						LivecamsItem livecamsItem = new LivecamsItem(titleLivecam, altitude, url, image, date, temperature, windSpeed, windDirection, humidity, pressure, photos);
						listLivecamsItem.add(livecamsItem);
					}
				}

				listImageView = new ArrayList<ImageView>();

				// Dots are 8dp squares converted to pixels. The first dot is created even for an
				// empty list, and it is tinted to match prevPosition's start value of 0.
				float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
				layoutParams = new LinearLayout.LayoutParams((int) px, (int) px);

				imageView = new ImageView(context);
				imageView.setLayoutParams(layoutParams);
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.navigation_point));
				imageView.setColorFilter(getResources().getColor(R.color.navigation_point_tint), PorterDuff.Mode.SRC_ATOP);
				listImageView.add(imageView);

				px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
				// The 4dp left margin is set on layoutParams only after the first dot has received
				// it. The remaining dots, one per further livecam, are left untinted.
				layoutParams.setMargins((int) px, 0, 0, 0);

				for (int i = 1; i < listLivecamsItem.size(); i++)
				{
					imageView = new ImageView(context);
					imageView.setLayoutParams(layoutParams);
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.navigation_point));
					listImageView.add(imageView);
				}

				adapter = new LivecamsAdapter(context, listLivecamsItem, color);

				return true;
			}
			else
			{
				return false;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	private void createView()
	{
		// Runs on the UI thread from LoadDataTask.onPostExecute, after parseData and findViewsById
		// have filled every field it uses.
		textViewTitleBar.setText(title);

		for (int i = 0; i < listImageView.size(); i++)
		{
			linearLayoutNavigationPoints.addView(listImageView.get(i));
		}

		gallery.setAdapter(adapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A tap opens the photo gallery only if imageTouched() ran less than 500 ms
				// earlier. A touch at t followed by a click at t + 300 ms opens it, while a click
				// at t + 600 ms does nothing. Items without photos are ignored.
				if (System.currentTimeMillis() - timestamp < 500)
				{
					LivecamsItem item = (LivecamsItem) parent.getItemAtPosition(position);

					if (item.getPhotos() != null)
					{
						intent = new Intent().setClass(context, PictureGallery.class);
						intent.putExtra("urls", item.getPhotos());
						startActivity(intent);
					}
				}
			}
		});

		loadImagesTask = new LoadImagesTask();
		loadImagesTask.execute();

		frameLayoutLoading.setVisibility(View.GONE);
	}

	/**
	 * position must be a dot index within the children of linearLayoutNavigationPoints. The tint
	 * moves from prevPosition to position, and prevPosition is updated for the next call.
	 */
	public void setNavigationPoint(int position)
	{
		ImageView imageView = (ImageView) linearLayoutNavigationPoints.getChildAt(prevPosition);
		imageView.clearColorFilter();

		imageView = (ImageView) linearLayoutNavigationPoints.getChildAt(position);
		imageView.setColorFilter(getResources().getColor(R.color.navigation_point_tint), PorterDuff.Mode.SRC_ATOP);

		prevPosition = position;
	}

	@Override
	public void onBackPressed()
	{
		// The flag is set after the superclass handling, so tasks that are still running see it on
		// their next check.
		super.onBackPressed();

		backPressed = true;
	}


	// --------------------------- Load Data Task ---------------------------

	private class LoadDataTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			// Returns 1 when the download gives null or parsing fails, -1 when the screen was left
			// in the meantime, and 0 otherwise; onPostExecute ignores -1.
			url = extras.getString("url");
			data = HttpManager.getInstance(context).httpGet(url);

			if (data == null)
			{
				return 1; // data has not been received
			}
			else if (!parseData())
			{
				return 1; // data has been received, but it has not been parsed correctly
			}
			else
			{
				// Looks up the views only after a successful parse, so createView finds them
				// already set.
				findViewsById();
			}

			if (backPressed)
			{
				return -1; // user has closed this screen
			}
			else
			{
				return 0; // data has been properly received and parsed
			}
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			if (result == 0)
			{
				createView();
			}
			else if (result == 1)
			{
				showMessage();
			}
		}
	}


	// --------------------------- Load Images Task ---------------------------

	private class LoadImagesTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			// Loads title images one at a time in list order. The back check comes before each
			// download, so at most the current download finishes after the screen is left.
			for (int i = 0; i < listLivecamsItem.size(); i++)
			{
				if (backPressed)
				{
					return -1; // user has closed this screen
				}

				LivecamsItem item = listLivecamsItem.get(i);
				String url = item.getTitleImage();

				if (url != null)
				{
					InputStream is = HttpManager.getInstance(context).httpGetImage(url);

					if (is != null)
					{
						Bitmap bitmapImage = BitmapFactory.decodeStream(is);
						item.setImage(bitmapImage);
						item.setImageLoaded(true);
					}
					else
					{
						item.setImageLoaded(true); // mark as loaded even if the download failed
					}
				}
				else
				{
					item.setImageLoaded(true); // there is no image; we set imageLoaded to true even though there was no image intentionally (not because there was some error)
				}

				// Progress is published for every item, including those without an image, so
				// onProgressUpdate refreshes the gallery on the UI thread as each entry is
				// settled.
				publishProgress();
			}

			return 0; // all images have been processed
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Records the touch time that the gallery's click handler compares against.
	 */
	public void imageTouched()
	{
		timestamp = System.currentTimeMillis();
	}

	private void showMessage()
	{
		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
		findViewById(R.id.textViewMessage).setVisibility(View.VISIBLE);
	}

	private void setTitleBarColor()
	{
		findViewById(R.id.frameLayoutTitleBar).setBackgroundColor(color);
	}
}
