/*
 * Value object for one weather row: the icon and wind direction are ints, every other reading is
 * preformatted text, and type says which kind of row it is. All fields are set once in the
 * constructor and only read afterwards, since the class has no setters.
 */
package com.fenbevio.item;

/**
 * One weather row; type "current", "today", "forecast" or anything else for the divider.
 */
public class WeatherItem
{
	private int weatherIcon;
	private String temperatureDay;
	private String temperatureNight;
	/**
	 * date and fromTo are display text; no date arithmetic is done on them here.
	 */
	private String date;
	private String temperature;
	private String fromTo;
	private String sunSet;
	private String sunRise;
	private String windSpeed;
	/**
	 * An int while windSpeed is text, so code that needs it as a number has nothing to parse.
	 */
	private int windDirection;
	private String type;

	public WeatherItem(int weatherIcon, String temperatureDay, String temperatureNight, String date, String temperature, String fromTo, String sunSet,
			String sunRise, String windSpeed, int windDirection, String type)
	{
		this.weatherIcon = weatherIcon;
		this.temperatureDay = temperatureDay;
		this.temperatureNight = temperatureNight;
		this.date = date;
		this.temperature = temperature;
		this.fromTo = fromTo;
		this.sunSet = sunSet;
		this.sunRise = sunRise;
		this.windSpeed = windSpeed;
		this.windDirection = windDirection;
		this.type = type;
	}

	public int getWeatherIcon()
	{
		return weatherIcon;
	}

	public String getTemperatureDay()
	{
		return temperatureDay;
	}

	public String getTemperatureNight()
	{
		return temperatureNight;
	}

	public String getDate()
	{
		return date;
	}

	public String getTemperature()
	{
		return temperature;
	}

	public String getFromTo()
	{
		return fromTo;
	}

	public String getSunSet()
	{
		return sunSet;
	}

	public String getSunRise()
	{
		return sunRise;
	}

	public String getWindSpeed()
	{
		return windSpeed;
	}

	public int getWindDirection()
	{
		return windDirection;
	}

	public String getType()
	{
		return type;
	}
}
