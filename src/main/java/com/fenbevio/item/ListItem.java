/*
 * Holds the display data of one list entry and loads entry images in the background through one
 * static queue shared by every item. loadImage() appends the item under the queue's lock and
 * starts a LoadImageTask when none is running. The task downloads the head item's image via
 * HttpManager, stores the bitmap on that item, removes the item from the queue and publishes
 * progress. onProgressUpdate then asks the screen held as the item's context to redraw. Creating
 * any ListItem empties the queue, so items built for a new list replace the pending loads.
 */
package com.fenbevio.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.fenbevio.list.List;
import com.fenbevio.manager.HttpManager;

import java.io.InputStream;
import java.util.ArrayList;

public class ListItem
{
	/**
	 * Shared by all items and by the task; every read or change of it happens inside synchronized
	 * (queue).
	 */
	private static ArrayList<ListItem> queue = new ArrayList<ListItem>();
	/**
	 * True from onPreExecute until the worker finds the queue empty; loadImage reads it to decide
	 * whether a new worker must be started.
	 */
	private static boolean loadImageTaskIsRunning = false;
	private static LoadImageTask loadImageTask = null;

	private String url;
	private String type;
	private int imageId;
	private String imageUrl;
	private String title;
	private String subTitle;
	private double latitude;
	private double longitude;
	private float distance;
	private String distanceFormatted;
	private Bitmap image;
	private boolean imageLoaded;
	private String keywords;
	private int backgroundColor;
	private String subject;
	private String body;
	private String[] urls;
	private Context context;
	private String temperature;
	private String cellType;
	private int iconColor;
	private String navigationType;


	public ListItem(Context context,
					String url,
					String type,
					int imageId,
					String imageUrl,
					String title,
					String subTitle,
					double latitude,
					double longitude,
					float distance,
					String distanceFormatted,
					String keywords,
					int backgroundColor,
					String subject,
					String body,
					String[] urls,
					String temperature,
					String cellType,
					int iconColor,
					String navigationType)
	{
		this.context = context;
		this.url = url;
		this.type = type;
		this.imageId = imageId;
		this.imageUrl = imageUrl;
		this.title = title;
		this.subTitle = subTitle;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.distanceFormatted = distanceFormatted;
		this.imageLoaded = false;
		// Combined search text returned by toString(). No space is inserted before keywords, so
		// title "A", subTitle "B" and keywords "x" give "A Bx".
		this.keywords = title + " " + subTitle + keywords;
		this.backgroundColor = backgroundColor;
		this.subject = subject;
		this.body = body;
		this.urls = urls;
		this.temperature = temperature;
		this.cellType = cellType;
		this.iconColor = iconColor;
		this.navigationType = navigationType;

		synchronized (queue)
		{
			if (queue.size() > 0)
			{
				queue.clear(); // drop pending image loads of previously created items
			}
		}
	}

	public String getUrl()
	{
		return url;
	}

	public String getType()
	{
		return type;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSubTitle()
	{
		return subTitle;
	}

	public int getImageId()
	{
		return imageId;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public float getDistance()
	{
		return distance;
	}

	public String getDistanceFormatted()
	{
		return distanceFormatted;
	}

	public void setImage(Bitmap image)
	{
		this.image = image;
	}

	public Bitmap getImage()
	{
		return image;
	}

	public void setImageLoaded(boolean imageLoaded)
	{
		this.imageLoaded = imageLoaded;
	}

	public boolean getImageLoaded()
	{
		return imageLoaded;
	}

	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getBody()
	{
		return body;
	}

	public String[] getUrls()
	{
		return urls;
	}

	public String getTemperature()
	{
		return temperature;
	}

	public String getCellType()
	{
		return cellType;
	}

	public int getIconColor()
	{
		return iconColor;
	}

	public String getNavigationType()
	{
		return navigationType;
	}

	public Context getContext()
	{
		return context;
	}

	public void loadImage()
	{
		// Without an image URL nothing is queued, so imageLoaded stays false.
		if (imageUrl != null)
		{
			synchronized (queue)
			{
				if (addToQueue(this))
				{
					// A new task starts only when none is running. The flag is set in onPreExecute
					// and cleared, under the queue's lock, once the task has found the queue empty.
					if (loadImageTask == null || !loadImageTaskIsRunning)
					{
						loadImageTask = new LoadImageTask();
						loadImageTask.execute();
					}
				}
			}
		}
	}

	/**
	 * The caller must hold the queue's lock. contains() compares by identity here, since ListItem
	 * does not override equals, so an item already queued is not added twice and no task is
	 * started for it.
	 */
	private static boolean addToQueue(ListItem listItem)
	{
		boolean added = false;

		if (!queue.contains(listItem))
		{
			queue.add(listItem);

			// With 20 items queued, adding a 21st drops the entry at index 0, which is the oldest
			// request.
			if (queue.size() > 20)
			{
				queue.remove(0); // limit queue size to 20 images; remove first image in queue
			}

			added = true;
		}

		return added;
	}

	@Override
	public String toString()
	{
		return keywords;
	}


	// --------------------------- Load Image Task ---------------------------

	private class LoadImageTask extends AsyncTask<Void, Void, Integer>
	{
		private Context context;

		@Override
		protected void onPreExecute()
		{
			loadImageTaskIsRunning = true;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			while (true)
			{
				ListItem listItem;
				// The head is read but left in the queue while it downloads, and the lock is
				// released during the download so loadImage can keep adding items.
				synchronized (queue)
				{
					if (queue.size() == 0)
					{
						loadImageTaskIsRunning = false;
						break;
					}
					listItem = queue.get(0);
				}
				// Kept in the task field so that onProgressUpdate, on the UI thread, redraws the
				// screen of the item just loaded.
				context = listItem.getContext();
				InputStream is = HttpManager.getInstance(context).httpGetImage(listItem.getImageUrl());

				if (is != null)
				{
					Bitmap bitmapImage = BitmapFactory.decodeStream(is);
					listItem.setImage(bitmapImage);
					listItem.setImageLoaded(true);
				}
				else
				{
					listItem.setImageLoaded(true); // mark as loaded even if the download failed
				}

				synchronized (queue)
				{
					// Removal is by object: if the constructor's clear or the size cap has already
					// taken the item out, the queue is unchanged.
					queue.remove(listItem); // remove listItem from queue
				}

				publishProgress();
			}

			return 0;
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			((List) context).notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			loadImageTaskIsRunning = false;
		}
	}
}
