/*
 * Value holder for a detail-page button: the constructor sets every field once, getters read them,
 * and the oval ImageView is the only part that can change later, through setImageViewOval. One
 * constructor carries url, urls, coordinates, subject and body, so it fits every button type even
 * when a type uses only some of them.
 */
package com.fenbevio.item;

import android.widget.ImageView;

/**
 * One round button of a detail page; a toggleFavorite button keeps its oval to recolour it.
 */
public class ButtonItem
{
	private String type;
	private int icon;
	private String url;
	/**
	 * Kept by reference and not copied, so later changes to the caller's array show through
	 * getUrls.
	 */
	private String[] urls;
	private double latitude;
	private double longitude;
	private String id;
	private int selectedColor;
	private String subject;
	private String body;
	/**
	 * The constructor never sets this, so it stays null until setImageViewOval is called.
	 */
	private ImageView imageViewOval;

	public ButtonItem(String type, int icon, String url, String[] urls, double latitude, double longitude, String id, int selectedColor,
			String subject, String body)
	{
		this.type = type;
		this.icon = icon;
		this.url = url;
		this.urls = urls;
		this.latitude = latitude;
		this.longitude = longitude;
		this.id = id;
		this.selectedColor = selectedColor;
		this.subject = subject;
		this.body = body;
	}

	public String getType()
	{
		return type;
	}

	public int getIcon()
	{
		return icon;
	}

	public String getUrl()
	{
		return url;
	}

	public String[] getUrls()
	{
		return urls;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public String getId()
	{
		return id;
	}

	public int getSelectedColor()
	{
		return selectedColor;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getBody()
	{
		return body;
	}

	public ImageView getImageViewOval()
	{
		return imageViewOval;
	}

	public void setImageViewOval(ImageView imageViewOval)
	{
		this.imageViewOval = imageViewOval;
	}
}
