/*
 * Holds the app's colours, navigation-bar title style and screen width, parsed once from a JSON
 * string stored in the "visualConfig" shared preferences. The shared instance exists only after
 * that string has been saved, so callers must handle a null instance. The first call that creates
 * it must pass an Activity. All values are read in the constructor and returned unchanged by the
 * getters.
 */
package com.fenbevio.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Display;

import org.json.JSONException;
import org.json.JSONObject;

public class VisualConfigurationManager
{
	private static VisualConfigurationManager instance = null;

	// returns null as long as no visual configuration has been stored
	public static VisualConfigurationManager getInstance(Context context)
	{
		if (instance == null)
		{
			SharedPreferences prefs = context.getSharedPreferences("visualConfig", Context.MODE_PRIVATE);
			String inputString = prefs.getString("visualConfig", null);
			if (inputString != null)
				instance = new VisualConfigurationManager(context);
		}
		return instance;
	}

	/**
	 * Fields not reached by parsing keep their Java defaults, 0 or false; as an ARGB colour, 0 is
	 * fully transparent.
	 */
	private int defaultTextColor, defaultBackgroundColor;
	private int navBarBackgroundColor, navBarForegroundColor, navBarTitleColor, navBarTitleSize;
	private boolean navBarTitleBold;

	private int toolBarBackgroundColor;
	private int toolBarForegroundColor;

	private int tabBarSelectionColor, tabBarBackgroundColor;
	private int displayWidth;

	public VisualConfigurationManager(Context context)
	{

		// The context is cast to Activity, so any other Context type throws ClassCastException.
		// The width is in pixels and is taken once, at construction time.
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		SharedPreferences prefs = context.getSharedPreferences("visualConfig", Context.MODE_PRIVATE);
		String inputString = prefs.getString("visualConfig", null);

		try
		{

			// Keys are read in order, and a missing key throws JSONException. The fields set
			// before that point keep their parsed values, and the later ones stay at 0 or false.
			JSONObject jsonObject = new JSONObject(inputString);

			// Colour strings must be in a form Color.parseColor accepts, such as "#RRGGBB" or
			// "#AARRGGBB". Otherwise its IllegalArgumentException is not caught here and escapes
			// the constructor.
			this.defaultTextColor = Color.parseColor(jsonObject.getString("defaultTextColor"));
			this.defaultBackgroundColor = Color.parseColor(jsonObject.getString("defaultBackgroundColor"));

			JSONObject object = jsonObject.getJSONObject("navBar");

			this.navBarBackgroundColor = Color.parseColor(object.getString("backgroundColor"));
			this.navBarForegroundColor = Color.parseColor(object.getString("foregroundColor"));

			// The title block is nested inside navBar, not at the top level.
			object = object.getJSONObject("title");

			this.navBarTitleColor = Color.parseColor(object.getString("color"));
			this.navBarTitleSize = object.getInt("size");
			this.navBarTitleBold = object.getBoolean("bold");

			object = jsonObject.getJSONObject("toolBar");

			this.toolBarBackgroundColor = Color.parseColor(object.getString("backgroundColor"));
			this.toolBarForegroundColor = Color.parseColor(object.getString("foregroundColor"));

			// The tabBar block is optional; when it is absent or JSON null, both tab colours stay
			// 0.
			if (!jsonObject.isNull("tabBar"))
			{
				object = jsonObject.getJSONObject("tabBar");

				this.tabBarSelectionColor = Color.parseColor(object.getString("selectionColor"));
				this.tabBarBackgroundColor = Color.parseColor(object.getString("backgroundColor"));
			}
		}
		catch (JSONException e)
		{

			e.printStackTrace();
		}

	}

	public int getDefaultTextColor()
	{
		return defaultTextColor;
	}

	public int getDefaultBackgroundColor()
	{
		return defaultBackgroundColor;
	}

	public int getNavBarBackgroundColor()
	{
		return navBarBackgroundColor;
	}

	public int getNavBarForegroundColor()
	{
		return navBarForegroundColor;
	}

	public int getNavBarTitleColor()
	{
		return navBarTitleColor;
	}

	public int getNavBarTitleSize()
	{
		return navBarTitleSize;
	}

	public boolean getNavBarTitleBold()
	{
		return navBarTitleBold;
	}

	public int getToolBarBackgroundColor()
	{
		return toolBarBackgroundColor;
	}

	public int getToolBarForegroundColor()
	{
		return toolBarForegroundColor;
	}

	/**
	 * Returns 0 when the stored config had no tabBar block.
	 */
	public int getTabBarSelectionColor()
	{
		return tabBarSelectionColor;
	}

	public int getTabBarBackgroundColor()
	{
		return tabBarBackgroundColor;
	}

	/**
	 * Width as measured when the instance was built; it is not updated if the display later
	 * changes.
	 */
	public int getDisplayWidth()
	{
		return displayWidth;
	}
}
