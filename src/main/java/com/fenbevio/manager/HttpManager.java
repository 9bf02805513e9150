/*
 * Fetches a URL's whole body into memory through one private get that both public calls share:
 * httpGet decodes the bytes as UTF-8 text, and httpGetImage wraps them in a ByteArrayInputStream.
 * The single instance is created on the first getInstance call and holds no per-request state.
 */
package com.fenbevio.manager;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET for the JSON documents and images of the content server. Both calls answer null
 * when the body can't be had (no connection, a status other than 200, a bad address).
 */
public class HttpManager
{
	private static HttpManager instance = null;

	public static HttpManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new HttpManager();
		}
		return instance;
	}

	public String httpGet(String url)
	{
		byte[] body = get(url);
		return body == null ? null : new String(body, java.nio.charset.StandardCharsets.UTF_8);
	}

	public InputStream httpGetImage(String url)
	{
		byte[] body = get(url);
		return body == null ? null : new ByteArrayInputStream(body);
	}

	private byte[] get(String url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Waits at most 10 s to connect and 20 s for each read, so a stalled server yields
			// null instead of holding the caller's thread.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			// Any status other than 200 returns null before the body is read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) != -1;)
			{
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (IOException | RuntimeException e)
		{
			// I/O failures and runtime errors both end in null; a malformed address raises
			// MalformedURLException, which is an IOException.
			e.printStackTrace();
			return null;
		}
		finally
		{
			// Runs on every path, the early non-200 return included, so the connection is released
			// in every case.
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
