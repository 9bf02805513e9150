/*
 * Holds one event's fields and, in the constructor, builds the search text that toString returns.
 */
package com.fenbevio.item;

import java.util.Date;

/**
 * One event row. Like ListItem, toString() gives the text the search filter matches.
 */
public class EventItem
{
	private String title;
	private String subTitle;
	private String description;
	private String type;
	private String url;
	private Date date;
	private boolean allDay;
	private String keywords;

	public EventItem(String title, String subTitle, String description, String type, String url, Date date, boolean allDay, String keywords)
	{
		this.title = title;
		this.subTitle = subTitle;
		this.description = description;
		this.type = type;
		this.url = url;
		this.date = date;
		this.allDay = allDay;
		// Joined as title, a space, subTitle, then keywords with no separator, so "Fair", "Old
		// town" and " music" give "Fair Old town music"; a keywords value without a leading space
		// runs into the subtitle's last word, and a null part becomes the word null.
		this.keywords = title + " " + subTitle + keywords;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSubTitle()
	{
		return subTitle;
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

	public Date getDate()
	{
		return date;
	}

	public boolean getAllDay()
	{
		return allDay;
	}

	@Override
	public String toString()
	{
		return keywords;
	}
}
