/*
 * Fills a Gallery from three parallel arrays sized to the urls extra: LoadImagesTask writes images
 * and loaded in the background, and the adapter reads them on the UI thread. The task loads one
 * URL at a time and marks it loaded even when the fetch or decode fails. After each one it
 * publishes progress, so notifyDataSetChanged redraws the rows. A row keeps its progress bar until
 * loaded is true, then shows the bitmap or, when that is null, the message.
 */
package com.fenbevio.picturegallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fenbevio.BaseActivity;
import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.manager.HttpManager;

import java.io.InputStream;

/**
 * Shows the photos of the "urls" extra side by side, each loaded in turn through HttpManager; a
 * photo that can't be loaded says loading_image_failed in its place.
 */
public class PictureGallery extends BaseActivity
{
	private String[] urls;
	private Bitmap[] images;
	private boolean[] loaded;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_gallery);

		urls = getIntent().getStringArrayExtra("urls");
		// A missing extra becomes an empty array, so the adapter and the task run with zero items
		// instead of throwing.
		if (urls == null)
		{
			urls = new String[0];
		}
		images = new Bitmap[urls.length];
		loaded = new boolean[urls.length];

		adapter = new BaseAdapter()
		{
			public int getCount()
			{
				return urls.length;
			}

			public Object getItem(int position)
			{
				return urls[position];
			}

			public long getItemId(int position)
			{
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent)
			{
				// A fresh view is inflated each time and convertView is ignored, so a row never
				// keeps a bitmap or message from another position.
				View view = getLayoutInflater().inflate(R.layout.picture_gallery_item, parent, false);
				if (loaded[position])
				{
					view.findViewById(R.id.progressBar).setVisibility(View.GONE);
					if (images[position] != null)
					{
						((ImageView) view.findViewById(R.id.imageView)).setImageBitmap(images[position]);
					}
					else
					{
						view.findViewById(R.id.textViewMessage).setVisibility(View.VISIBLE);
					}
				}
				return view;
			}
		};
		((Gallery) findViewById(R.id.gallery)).setAdapter(adapter);

		new LoadImagesTask().execute();
	}

	private class LoadImagesTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			for (int i = 0; i < urls.length; i++)
			{
				// Checked before each fetch, so once backPressed is set the loop stops and the
				// remaining rows keep their progress bars; a fetch already running still finishes.
				if (backPressed)
				{
					return -1;
				}
				InputStream is = HttpManager.getInstance(PictureGallery.this).httpGetImage(urls[i]);
				if (is != null)
				{
					// decodeStream returns null for bytes it can't decode, and the row then shows
					// the failure message, as it does for a failed fetch.
					images[i] = BitmapFactory.decodeStream(is);
				}
				// Set after images[i], so a row that sees loaded as true finds the bitmap already
				// stored.
				loaded[i] = true;
				publishProgress();
			}
			return 0;
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			adapter.notifyDataSetChanged();
		}
	}
}
