/*
 * Plain value object filled by its constructor and read through getters; beside a link's type,
 * target and text it carries the subject, body, coordinates and url list that other link types
 * use.
 */
package com.fenbevio.item;

/**
 * One text link of a detail page.
 */
public class LinkItem
{
	private String type;
	private String url;
	private String text;
	private String subject;
	private String body;
	private double latitude;
	private double longitude;
	/**
	 * Kept by reference and not copied, so the caller's array and getUrls share the same elements.
	 */
	private String[] urls;

	public LinkItem(String type, String url, String text, String subject, String body, double latitude, double longitude, String[] urls)
	{
		this.type = type;
		this.url = url;
		this.text = text;
		this.subject = subject;
		this.body = body;
		this.latitude = latitude;
		this.longitude = longitude;
		this.urls = urls;
	}

	public String getType()
	{
		return type;
	}

	public String getUrl()
	{
		return url;
	}

	public String getText()
	{
		return text;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getBody()
	{
		return body;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public String[] getUrls()
	{
		return urls;
	}
}
