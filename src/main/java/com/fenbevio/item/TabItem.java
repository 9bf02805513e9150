/*
 * Holder of a tab's title, icon value, type and URL, all set once in the constructor.
 */
package com.fenbevio.item;

public class TabItem
{
	private String title;
	private int icon;
	private String type;
	private String url;


	public TabItem(String title, int icon, String type, String url)
	{
		this.title = title;
		this.icon = icon;
		this.type = type;
		this.url = url;
	}

	public String getTitle()
	{
		return title;
	}

	public int getIcon()
	{
		return icon;
	}

	public String getType()
	{
		return type;
	}

	public String getUrl()
	{
		return url;
	}
}
