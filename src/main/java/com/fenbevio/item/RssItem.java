/*
 * Holds one RSS entry and joins its title, description and keywords into the text that toString
 * returns.
 */
package com.fenbevio.item;

/**
 * One RSS row. Like ListItem, toString() gives the text the search filter matches.
 */
public class RssItem
{
	private String title;
	private String description;
	private String type;
	private String url;
	private String keywords;

	public RssItem(String title, String description, String type, String url, String keywords)
	{
		this.title = title;
		this.description = description;
		this.type = type;
		this.url = url;
		// Joined as title + " " + description + keywords, so "Storm", "On Friday" and " wind" give
		// "Storm On Friday wind"; a null description becomes the word null in the search text.
		this.keywords = title + " " + description + keywords;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getType()
	{
		return type;
	}

	public String getUrl()
	{
		return url;
	}

	@Override
	public String toString()
	{
		return keywords;
	}
}
