// Stand-in for the app's content server (which can't be had here): serves the JSON documents and
// images of stubs/server/data by request path on 127.0.0.1 and does the server's work on the
// parameters the app sends. "$BASE" in a document becomes this server's address.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentServer
{
	/** The port R.string.url names; the setting server.port moves it. */
	public static final int PORT = Integer.getInteger("server.port", 8642);

	private final HttpServer server;
	private final File data;
	private final String base;

	public ContentServer(File data) throws IOException
	{
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		base = "http://127.0.0.1:" + PORT;
		server.createContext("/", this::handle);
		server.start();
	}

	public ContentServer() throws IOException
	{
		this(new File(System.getProperty("server.data", "stubs/server/data")));
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
			String path = exchange.getRequestURI().getPath();
			if (parameters.containsKey("cam-id"))
			{
				path += "/" + parameters.get("cam-id");
			}
			File file = new File(data, path);
			if (!file.isFile())
			{
				file = new File(data, path + ".json");
			}
			if (path.contains("..") || !file.isFile())
			{
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (!file.getName().endsWith(".json"))
			{
				send(exchange, 200, file.getName().endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(file.toPath()));
				return;
			}
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("$BASE", base);
			JSONObject document = new JSONObject(text);
			// A favourites document without the favorites parameter keeps none of its items.
			if (document.optBoolean("favorites") && !parameters.containsKey("favorites"))
			{
				parameters.put("favorites", "");
			}
			if (parameters.containsKey("query") || parameters.containsKey("favorites") || parameters.containsKey("lat"))
			{
				for (String key : new String[] { "items", "listItems" })
				{
					if (document.has(key))
					{
						document.put(key, select(document.getJSONArray(key), parameters));
					}
				}
				text = document.toString();
			}
			send(exchange, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}
		catch (JSONException e)
		{
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static JSONArray select(JSONArray items, Map<String, String> parameters) throws JSONException
	{
		List<JSONObject> kept = new ArrayList<JSONObject>();
		String query = parameters.get("query");
		List<String> favorites = parameters.containsKey("favorites") ? Arrays.asList(parameters.get("favorites").split(",")) : null;
		for (int i = 0; i < items.length(); i++)
		{
			JSONObject item = items.getJSONObject(i);
			if (query != null && !(item.optString("title") + " " + item.optString("subTitle") + " " + item.optString("keywords"))
					.toLowerCase().contains(query.toLowerCase()))
			{
				continue;
			}
			if (favorites != null && !favorites.contains(item.optString("id")))
			{
				continue;
			}
			kept.add(item);
		}
		if (parameters.containsKey("lat") && parameters.containsKey("lng"))
		{
			final double latitude = Double.parseDouble(parameters.get("lat"));
			final double longitude = Double.parseDouble(parameters.get("lng"));
			kept.sort((a, b) -> Double.compare(distance(a, latitude, longitude), distance(b, latitude, longitude)));
		}
		return new JSONArray(kept);
	}

	/** Great-circle distance in km; items without a location go last. */
	private static double distance(JSONObject item, double latitude, double longitude)
	{
		JSONObject location = item.optJSONObject("location");
		if (location == null)
		{
			return Double.MAX_VALUE;
		}
		double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(location.optDouble("latitude"));
		double dLat = lat2 - lat1, dLng = Math.toRadians(location.optDouble("longitude") - longitude);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private static Map<String, String> parameters(String rawQuery)
	{
		Map<String, String> parameters = new HashMap<String, String>();
		if (rawQuery != null)
		{
			for (String pair : rawQuery.split("&"))
			{
				String[] parts = pair.split("=", 2);
				parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return parameters;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
