/*
 * Holds one livecam's readings as text plus its photo list, and a mutable image slot with a loaded
 * flag that the image loader writes and the rows read. The constructor starts with image null and
 * imageLoaded false. The two setters are independent, so imageLoaded can be true while image is
 * still null, and readers must check both.
 */
package com.fenbevio.item;

import android.graphics.Bitmap;

/**
 * One livecam; its title image is set by Livecams' LoadImagesTask, which then marks it loaded.
 */
public class LivecamsItem
{
	private String title;
	/**
	 * Readings stay as the text they arrived in; no units are added and no numbers are parsed
	 * here.
	 */
	private String altitude;
	private String video;
	private String titleImage;
	private String date;
	private String temperature;
	private String windSpeed;
	private String windDirection;
	private String humidity;
	private String pressure;
	private String[] photos;
	/**
	 * Null until setImage is called.
	 */
	private Bitmap image;
	/**
	 * Only setImageLoaded changes it, and nothing ties its value to whether image is null.
	 */
	private boolean imageLoaded;

	public LivecamsItem(String title, String altitude, String video, String titleImage, String date, String temperature, String windSpeed,
			String windDirection, String humidity, String pressure, String[] photos)
	{
		this.title = title;
		this.altitude = altitude;
		this.video = video;
		this.titleImage = titleImage;
		this.date = date;
		this.temperature = temperature;
		this.windSpeed = windSpeed;
		this.windDirection = windDirection;
		this.humidity = humidity;
		this.pressure = pressure;
		this.photos = photos;
		this.imageLoaded = false;
	}

	public String getTitle()
	{
		return title;
	}

	public String getAltitude()
	{
		return altitude;
	}

	public String getVideo()
	{
		return video;
	}

	public String getTitleImage()
	{
		return titleImage;
	}

	public String getDate()
	{
		return date;
	}

	public String getTemperature()
	{
		return temperature;
	}

	public String getWindSpeed()
	{
		return windSpeed;
	}

	public String getWindDirection()
	{
		return windDirection;
	}

	public String getHumidity()
	{
		return humidity;
	}

	public String getPressure()
	{
		return pressure;
	}

	public String[] getPhotos()
	{
		return photos;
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
}
