/*
 * Maps a content type string to an Intent that opens the matching screen or an outside action such
 * as dial, mail, share or browser. Types found in the class table get an explicit Intent carrying
 * url, color, title and type extras. A fixed set of other types is checked case-insensitively, and
 * each builds its own Intent. Anything else yields null, so callers must check the result before
 * starting it.
 */
package com.fenbevio.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class TypeManager
{
	private Context context;

	private static TypeManager instance = null;

	/**
	 * Lazily creates one shared instance; the Context passed on the first call is kept, and
	 * contexts passed on later calls are ignored.
	 */
	public static TypeManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new TypeManager(context);
		}
		return instance;
	}

	/**
	 * Several keys share one activity class, so the "type" extra is the only part of the Intent
	 * that tells, for example, "rss" from "event" apart.
	 */
	private HashMap<String, Class<?>> hashMapTypes = new HashMap<String, Class<?>>();

	public TypeManager(Context context)
	{
		hashMapTypes.put("list", com.fenbevio.list.List.class);
		hashMapTypes.put("marketPlace", com.fenbevio.list.List.class);
		hashMapTypes.put("event", com.fenbevio.list.List.class);
		hashMapTypes.put("rss", com.fenbevio.list.List.class);
		hashMapTypes.put("panotvResort", com.fenbevio.list.List.class);
		hashMapTypes.put("panotvHome", com.fenbevio.list.List.class);
		hashMapTypes.put("favorites", com.fenbevio.list.List.class);
		hashMapTypes.put("web", com.fenbevio.web.Web.class);
		hashMapTypes.put("webApp", com.fenbevio.web.Web.class);
		hashMapTypes.put("poi", com.fenbevio.detail.Detail.class);
		hashMapTypes.put("offer", com.fenbevio.detail.Detail.class);
		hashMapTypes.put("livecams", com.fenbevio.livecams.Livecams.class);
		hashMapTypes.put("video", com.fenbevio.video.Video.class);
		hashMapTypes.put("map", com.fenbevio.map.Map.class);
		hashMapTypes.put("mapAtLocation", com.fenbevio.map.Map.class);
		hashMapTypes.put("panotvWeather", com.fenbevio.weather.WeatherPanoTV.class);
		this.context = context;
	}

	/**
	 * Table keys match exactly, but the other types ignore case, so "SEARCH" is handled while
	 * "List" is not. A null type, an unknown type or a "webExtern" URL that fails to parse all end
	 * at the final return null.
	 */
	public Intent getIntent(String type, String url, int color, String title, String subTitle, String subject, String body, String query,
			double latitude, double longitude, String[] urls)
	{

		Intent intent;
		if (hashMapTypes.containsKey(type))
		{
			intent = (new Intent()).setClass(this.context, hashMapTypes.get(type));
			intent.putExtra("url", url);
			intent.putExtra("color", color);
			intent.putExtra("title", title);
			intent.putExtra("type", type);
			return intent;
		}
		else if (type != null)
		{
			if (type.compareToIgnoreCase("search") == 0)
			{
				// Example: url "host/find?page=2" with query "ski hut" becomes
				// "host/find?query=ski+hut", because everything from the first '?' on is dropped
				// before the new query string is added.
				if (query != null)
				{
					// replace any existing query string with the search query
					if (url.contains("?"))
					{
						String[] items = url.split("\\?");
						url = items[0];
					}
					try
					{
						// URLEncoder turns spaces into '+' and escapes reserved characters. If the
						// charset were unsupported, the URL would be left without any query
						// string.
						url += "?query=" + URLEncoder.encode(query, "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				}
				// Search always opens the list screen, and it also passes the raw, unencoded query
				// as its own extra.
				intent = (new Intent()).setClass(this.context, com.fenbevio.list.List.class);
				intent.putExtra("url", url);
				intent.putExtra("color", color);
				intent.putExtra("title", title);
				intent.putExtra("type", type);
				intent.putExtra("query", query);
				return intent;
			}
			else if (type.compareToIgnoreCase("pictureGallery") == 0)
			{
				// Only the image URL array is passed here; url, color and title are not set for
				// the gallery.
				intent = new Intent(context, com.fenbevio.picturegallery.PictureGallery.class);
				intent.putExtra("urls", urls);
				return intent;
			}
			else if (type.compareToIgnoreCase("phone") == 0)
			{
				// ACTION_DIAL only fills the number into the dialer, so no call is placed without
				// the user.
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + url));
				return intent;
			}
			else if (type.compareToIgnoreCase("email") == 0)
			{
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				if (url != null)
				{
					// EXTRA_EMAIL expects an array of recipients, so the single address is wrapped
					// in a one-element array.
					intent.putExtra(Intent.EXTRA_EMAIL, new String[]
					{ url });
				}
				if (subject != null)
				{
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				}
				if (body != null)
				{
					intent.putExtra(Intent.EXTRA_TEXT, body);
				}
				return intent;
			}
			else if (type.compareToIgnoreCase("share") == 0)
			{
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				
				intent.putExtra(Intent.EXTRA_TEXT, url);
				
				// Wraps the send Intent in a system chooser with no title, so the user picks the
				// target app every time.
				return Intent.createChooser(intent, null);
				
				
			}
			else if (type.compareToIgnoreCase("webExtern") == 0)
			{
				try
				{
					// Any exception thrown while parsing the URL is caught below, and the method
					// then returns null.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					return intent;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		return null;
	}

}
