/*
 * Downloads a JSON page from the "url" extra and shows it as a list of places, events or RSS
 * entries, with an optional search filter, A-Z or distance sort and a map of pins. onCreate reads
 * the extras, styles the title bar and starts LoadDataTask. Its background step resets the
 * per-load fields, builds the request URL for the page type, fetches the JSON and calls parseData.
 * parseData fills the item lists and adapters, then onPostExecute looks up the views and calls
 * createView to wire them. The other AsyncTasks and every reload (a search, an item with a
 * navigationType, or changed favorites on restart) work on the same activity fields, and each
 * reload starts by rewriting the "url" extra.
 */
package com.fenbevio.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.fenbevio.BaseMapActivity;
import com.fenbevio.adapter.BaseArrayAdapter;
import com.fenbevio.adapter.EventAdapter;
import com.fenbevio.adapter.ListAdapter;
import com.fenbevio.adapter.RssAdapter;
import com.fenbevio.comparator.ListAzComparator;
import com.fenbevio.comparator.ListDistanceComparator;
import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.item.EventItem;
import com.fenbevio.item.ListItem;
import com.fenbevio.item.RssItem;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.VisualConfigurationManager;
import com.fenbevio.overlay.ItemizedOverlayCustom;
import com.fenbevio.weather.Weather;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class List extends BaseMapActivity {

	/**
	 * Kept so that anonymous listeners and the inner tasks can pass the activity where a Context
	 * is needed.
	 */
	private Context context;

	private VisualConfigurationManager visualConfigurationManager;
	private SharedPreferences sharedPreferences;
	private Editor editor;
	private InputMethodManager inputMethodManager;
	/**
	 * Maps each distinct cellType value to a view-type index in the order it is first seen. A null
	 * key stands for items without a cellType.
	 */
	private HashMap<String, Integer> hashMapCellTypes;
	/**
	 * Holds the same ListItem objects as listListItemsDistance, in a different order. The distance
	 * list is created only when the page is sortable.
	 */
	private ArrayList<ListItem> listListItemsAz;
	private ArrayList<ListItem> listListItemsDistance;
	private ArrayList<EventItem> listEventItems;
	private ArrayList<RssItem> listRssItems;
	private ArrayList<String> listIds;
	private ListAdapter listAdapterAz;
	/**
	 * Stays null unless a sortable list page was parsed, which is why notifyDataSetChanged checks
	 * it.
	 */
	private ListAdapter listAdapterDistance = null;
	private EventAdapter eventAdapter;
	private RssAdapter rssAdapter;
	private SimpleDateFormat simpleDateFormatLong;
	private SimpleDateFormat simpleDateFormatShort;
	private LoadDataTask loadDataTask;
	private LoadHeaderImageTask loadHeaderImageTask;
	private LoadMarketPlaceIconTask loadMarketPlaceIconTask;
	private DrawPinsTask drawPinsTask;
	/**
	 * Inflated on the first findViewsById call and reused by every showToast call, so reloads do
	 * not inflate it again.
	 */
	private View layoutToast = null;

	private Bundle extras;
	private TextView textViewTitleBar;
	private LinearLayout linearLayoutSearchBar;
	private boolean searchable;
	private EditText editTextSearchBar;
	private LinearLayout linearLayoutSortBar;
	private boolean sortable;
	private FrameLayout frameLayoutLoading, frameLayoutHeader;
	private ProgressBar progressBarHeader;
	private ImageView imageViewHeader;
	private ImageButton imageButtonAz, imageButtonDistance, imageButtonMap;
	private LinearLayout linearLayoutContent;
	private MapView mapView;
	private MapController mapController;
	/**
	 * False until DrawPinsTask has seen its first located item. That first item seeds both bounds
	 * of the box in maxLat/minLat/maxLon/minLon.
	 */
	private boolean maxMinLatitudeSet, maxMinLongitudeSet;
	private double maxLat, minLat, maxLon, minLon;
	private java.util.List<Overlay> overlays;
	private ItemizedOverlayCustom itemizedOverlay;
	private FrameLayout frameLayoutLoadingMap;
	private LinearLayout linearLayoutZoomButtons;
	private ImageButton imageButtonMinus, imageButtonPlus;
	private ListView listView;
	/**
	 * The map button compares these two values, and the pins are rebuilt only when the search text
	 * changed since the last draw.
	 */
	private String previousFilterText, currentFilterText;
	private boolean mapClickedForFirstTime;
	/**
	 * Read between items by DrawPinsTask; onPostExecute sets it back to false.
	 */
	private boolean cancelDrawPinsTask;
	/**
	 * Shared by LoadHeaderImageTask and LoadMarketPlaceIconTask; each task overwrites it before
	 * decoding.
	 */
	private InputStream imageData;
	private FrameLayout frameLayoutWeather;
	private ImageView imageViewWeather;
	private TextView textViewTemperature;
	private String weatherUrl, temperature;
	/**
	 * A value of -1, set at the start of each load, means no weather icon resolved, and the header
	 * then shows no weather box.
	 */
	private int weatherIcon;
	private ImageButton imageButtonSearch;
	private FrameLayout frameLayoutMarketPlace;
	private ImageView imageViewMarketPlaceBackground, imageViewMarketPlaceForeground;
	private String marketPlaceUrl, marketPlaceIcon, marketPlaceType;
	private Bitmap marketPlaceBitmap;
	/**
	 * Reset to -1 at the start of each load; createView shows the market place button only when a
	 * "marketPlaceLink" object set a colour.
	 */
	private int marketPlaceColor;
	/**
	 * The adapter the search text filters: the A-Z list adapter, the event adapter or the RSS
	 * adapter, whichever the last parse built.
	 */
	private BaseArrayAdapter<?> activeAdapter;
	private ImageButton imageButtonTitleBar, imageButtonTitleBarLeft;
	private String title, type, data, url, headerImage, id, headerImageType, headerImageUrl;
	private int color;
	/**
	 * The favorites string as it stood when the last load started; onRestart compares it with the
	 * stored value to decide whether to reload.
	 */
	private String favoritesPrev;
	private Bitmap headerBitmap;
	private boolean hideTitleBar;
	/**
	 * Root object of the last response; parseList reads "id", "camId" and "items" from it after
	 * parseData has stored it.
	 */
	private JSONObject jsonObject;

	/**
	 * The extras must carry "type", because every branch in this class calls compareToIgnoreCase
	 * on it. "title" is shown until the JSON supplies its own.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		context = this;
		extras = getIntent().getExtras();
		title = extras.getString("title");
		type = extras.getString("type");
		hideTitleBar = extras.getBoolean("hideTitleBar", false);
		visualConfigurationManager = VisualConfigurationManager.getInstance(context);
		// Runs before findViewsById, so it looks up the title text view itself.
		adjustTitleBar();
		imageButtonTitleBar = (ImageButton) findViewById(R.id.imageButtonTitleBar);
		// With this extra set, the title-bar button also gets a transparent background.
		if (extras.getBoolean("disableResponsiveness")) {
			setResponsive(false);
			imageButtonTitleBar.setBackgroundColor(Color.TRANSPARENT);
		}
		// The default button action broadcasts "<package>.FINISH_ACTION" to any registered
		// receiver. For a "panotvResort" page with an id, createView replaces this listener with
		// the favorites toggle.
		imageButtonTitleBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setAction(getPackageName() + ".FINISH_ACTION");
				sendBroadcast(intent);
			}
		});
		// The network fetch and parse run off the UI thread; no list views are wired until its
		// onPostExecute.
		loadDataTask = new LoadDataTask();
		loadDataTask.execute();

	}

	/**
	 * Called after every successful load, so the view fields are looked up again on each reload.
	 */
	private void findViewsById() {

		listView = (ListView) findViewById(R.id.listView);
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		textViewTitleBar = (TextView) findViewById(R.id.textViewTitleBar);
		linearLayoutSearchBar = (LinearLayout) findViewById(R.id.linearLayoutSearchBar);
		linearLayoutSortBar = (LinearLayout) findViewById(R.id.linearLayoutSortBar);
		imageViewHeader = (ImageView) findViewById(R.id.imageViewHeader);
		frameLayoutHeader = (FrameLayout) findViewById(R.id.frameLayoutHeader);
		progressBarHeader = (ProgressBar) findViewById(R.id.progressBarHeader);
		editTextSearchBar = (EditText) findViewById(R.id.editTextSearchBar);
		imageButtonAz = (ImageButton) findViewById(R.id.imageButtonAz);
		imageButtonDistance = (ImageButton) findViewById(R.id.imageButtonDistance);
		imageButtonMap = (ImageButton) findViewById(R.id.imageButtonMap);
		mapView = (MapView) findViewById(R.id.mapView);
		frameLayoutLoadingMap = (FrameLayout) findViewById(R.id.frameLayoutLoadingMap);
		frameLayoutWeather = (FrameLayout) findViewById(R.id.frameLayoutWeather);
		imageViewWeather = (ImageView) findViewById(R.id.imageViewWeather);
		textViewTemperature = (TextView) findViewById(R.id.textViewTemperature);
		frameLayoutMarketPlace = (FrameLayout) findViewById(R.id.frameLayoutMarketPlace);
		imageViewMarketPlaceBackground = (ImageView) findViewById(R.id.imageViewMarketPlaceBackground);
		imageViewMarketPlaceForeground = (ImageView) findViewById(R.id.imageViewMarketPlaceForeground);
		linearLayoutZoomButtons = (LinearLayout) findViewById(R.id.linearLayoutZoomButtons);
		imageButtonMinus = (ImageButton) findViewById(R.id.imageButtonMinus);
		imageButtonPlus = (ImageButton) findViewById(R.id.imageButtonPlus);
		imageButtonTitleBarLeft = (ImageButton) findViewById(R.id.imageButtonTitleBarLeft);
		imageButtonSearch = (ImageButton) findViewById(R.id.imageButtonSearch);

		if (layoutToast == null) {
			layoutToast = getLayoutInflater().inflate(R.layout.layout_toast,
					(ViewGroup) findViewById(R.id.frameLayoutRoot));
		}

		linearLayoutContent = (LinearLayout) findViewById(R.id.linearLayoutContent);
	}

	/**
	 * Returns false when the response is not a JSON object or when a required key is missing
	 * (JSONException). Otherwise it reads the keys shared by all page types and hands off by type
	 * to the matching parser, whose result it returns.
	 */
	private boolean parseData() {

		try {

			JSONObject tempObject;

			// The text is tokenized twice, once to check that the top-level value is an object and
			// once to keep it. A top-level array or scalar gives false.
			if (!(new JSONTokener(data).nextValue() instanceof JSONObject)) {
				return false;
			}

			jsonObject = (JSONObject) new JSONTokener(data).nextValue();

			// *** Title ***
			if (!jsonObject.isNull("title"))
				title = jsonObject.getString("title");

			// *** Searchable ***
			if (!jsonObject.isNull("searchable"))
				if (jsonObject.getBoolean("searchable"))
					searchable = true;
				else
					searchable = false;
			else
				searchable = false; // Default value

			// *** Sortable ***
			if (!jsonObject.isNull("sortable"))
				if (jsonObject.getBoolean("sortable"))
					sortable = true;
				else
					sortable = false;
			else
				sortable = false; // Default value

			// *** Header ***
			if (!jsonObject.isNull("header")) {
				// "backgroundImage" is required once "header" is present. "type" and "url" are
				// read together, so a header with a type must also carry a url.
				tempObject = jsonObject.getJSONObject("header");
				headerImage = tempObject.getString("backgroundImage");
				if (!tempObject.isNull("type")) {
					headerImageType = tempObject.getString("type");
					headerImageUrl = tempObject.getString("url");
				}
			}

			// *** Weather ***
			if (!jsonObject.isNull("weather")) {
				tempObject = jsonObject.getJSONObject("weather");
				weatherUrl = tempObject.getString("url");
				// The integer gets a degree sign, so 12 becomes "12°".
				temperature = tempObject.getInt("temperature") + "°";
				try {
					// The icon is found by reflection as a drawable field named "w" plus the
					// number. If no such field exists, the exception is logged and weatherIcon
					// keeps -1.
					weatherIcon = R.drawable.class.getField("w"
							+ tempObject.getInt("weatherIconNumber")).getInt(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// *** Color ***
			if (!jsonObject.isNull("color")) {
				color = Color.parseColor(jsonObject.getString("color"));
				// Only the main menu stores its colour, in the "color" preferences file under the
				// key "color".
				if (type.compareToIgnoreCase("mainMenu") == 0) {
					SharedPreferences.Editor editor = getSharedPreferences("color", MODE_PRIVATE).edit();
					editor.putInt("color", color);
					editor.commit();
				}
			}

			// *** Market Place ***
			if (!jsonObject.isNull("marketPlaceLink")) {
				tempObject = jsonObject.getJSONObject("marketPlaceLink");
				// Once "marketPlaceLink" is present, all four of its keys are required.
				marketPlaceColor = Color.parseColor(tempObject.getString("color"));
				marketPlaceUrl = tempObject.getString("url");
				marketPlaceIcon = tempObject.getString("icon");
				marketPlaceType = tempObject.getString("type");
			}

			// These eight page types share the generic ListItem model; the same set is checked
			// again in createView to pick the adapter.
			if (type.compareToIgnoreCase("list") == 0
					|| type.compareToIgnoreCase("marketPlace") == 0
					|| type.compareToIgnoreCase("favorites") == 0
					|| type.compareToIgnoreCase("mainMenu") == 0
					|| type.compareToIgnoreCase("search") == 0
					|| type.compareToIgnoreCase("panotvResort") == 0
					|| type.compareToIgnoreCase("panotvHome") == 0
					|| type.compareToIgnoreCase("mapAtLocation") == 0) {

				// This branch, and the two below it, return the parser's own result.
				return parseList();

			} else if (type.compareToIgnoreCase("event") == 0) {

				// *** Simple date format ***
				simpleDateFormatLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
				// Both formats parse in the device's default time zone, which the zone shift in
				// parseEvents depends on.
				simpleDateFormatShort = new SimpleDateFormat("yyyy-MM-dd");

				return parseEvents();

			} else if (type.compareToIgnoreCase("rss") == 0) {

				return parseRss();

			}

			// Any other type returns true without building an adapter, so createView attaches
			// nothing and the list stays empty.
			return true;

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Builds one ListItem per entry of "items" and sorts the copies. It creates the A-Z adapter
	 * and, when sortable, the distance adapter, sets activeAdapter, and adds the header row when
	 * headers are attached to the list. Any missing required key aborts the whole parse with
	 * false.
	 */
	private boolean parseList() {

		try {

			JSONArray jsonArray;
			JSONArray tempArray;
			JSONObject tempObject;

			hashMapCellTypes = new HashMap<String, Integer>();
			listIds = new ArrayList<String>();

			String stringUrl;
			String stringType;
			String stringSubTitle;
			String stringKeywords;
			int intBackgroundColor;
			int intImageId;
			String stringImageUrl;
			double doubleLatitude;
			double doubleLongitude;
			float floatDistance;
			String distance;
			DecimalFormat df = new DecimalFormat("0.0");
			String stringSubject;
			String stringBody;
			String[] stringUrls;
			String stringTemperature;
			String stringCellType;
			// Read once per parse; when no last-known fix exists, items keep the 40075 km default
			// and get no distance text.
			Location startLocation = getUserLocation();
			int intIconColor;
			String stringNavigationType;

			// *** ListViews ***
			listListItemsAz = new ArrayList<ListItem>();
			if (sortable) {
				listListItemsDistance = new ArrayList<ListItem>();
			}

			// *** Id ***
			id = null;
			if (!jsonObject.isNull("id"))
				id = jsonObject.getString("id");

			// *** Camera ID ***
			if (type.compareToIgnoreCase("panotvResort") == 0 && !jsonObject.isNull("camId")) {
				SharedPreferences.Editor editor = getSharedPreferences("camId", MODE_PRIVATE).edit();
				editor.putString("camId", String.valueOf(jsonObject.getInt("camId")));
				editor.commit();
			}

			// *** List items ***
			if (!jsonObject.isNull("items")) {

				jsonArray = jsonObject.getJSONArray("items");

				for (int i = 0; i < jsonArray.length(); i++) {

					tempObject = jsonArray.getJSONObject(i);

					if (!tempObject.isNull("subTitle"))
						stringSubTitle = tempObject.getString("subTitle");
					else
						stringSubTitle = "";

					// -1 and null mean no image. A named drawable takes precedence over an image
					// URL.
					intImageId = -1;
					stringImageUrl = null;

					if (!tempObject.isNull("image")) {
						JSONObject image = tempObject.getJSONObject("image");
						if (!image.isNull("name")) {
							try {
								String imageName = image.getString("name");
								// Only the part before the first dot names the field, so "pin.png"
								// looks up R.drawable.pin. An unknown name is logged and leaves
								// -1.
								intImageId = R.drawable.class.getField(
										imageName.split("\\.")[0]).getInt(null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (!image.isNull("url")) {
							stringImageUrl = image.getString("url");
						}
					}

					// Items without "backgroundColor" get the configured default. The click
					// handler in createView treats -1 as unset and falls back to the page colour.
					intBackgroundColor = visualConfigurationManager.getDefaultBackgroundColor();
					if (!tempObject.isNull("backgroundColor"))
						intBackgroundColor = Color.parseColor(tempObject
								.getString("backgroundColor"));

					// -1 for both coordinates marks an item without a location; DrawPinsTask skips
					// such items.
					doubleLatitude = -1;
					doubleLongitude = -1;
					floatDistance = 40075;
					distance = null;

					if (!tempObject.isNull("location")) {

						doubleLatitude = ((JSONObject) tempObject.get("location"))
								.getDouble("latitude");
						doubleLongitude = ((JSONObject) tempObject.get("location"))
								.getDouble("longitude");
						// Earth equator measures 40075 km.
						// In fact, 40075 is the maximum distance between two
						// different places in the world; it's used initially to
						// ensure that all the distances are lower, so that all
						// the places are sorted correctly.

						if (startLocation != null) {
							float[] distanceFloats = new float[3];
							Location.distanceBetween(startLocation.getLatitude(),
									startLocation.getLongitude(), doubleLatitude,
									doubleLongitude, distanceFloats);
							// distanceBetween returns metres in element 0. For example, 1234 m
							// becomes 1.234 km and is shown as "1.2 km" by the "0.0" format.
							floatDistance = distanceFloats[0] / 1000;
							// The distance (in km) between the user's
							// location and the single listItem.
							distance = df.format(floatDistance) + " km";
						}

					}

					// Each keyword is prefixed with a space, so ["ski","lift"] becomes " ski
					// lift".
					stringKeywords = "";
					if (!tempObject.isNull("keywords")) {
						tempArray = tempObject.getJSONArray("keywords");
						for (int j = 0; j < tempArray.length(); j++)
							stringKeywords += " " + tempArray.getString(j);
					}

					stringUrl = null;
					if (!tempObject.isNull("url"))
						stringUrl = tempObject.getString("url");

					stringSubject = null;
					if (!tempObject.isNull("subject"))
						stringSubject = tempObject.getString("subject");

					stringBody = null;
					if (!tempObject.isNull("body"))
						stringBody = tempObject.getString("body");

					stringUrls = null;
					if (!tempObject.isNull("urls")) {
						tempArray = tempObject.getJSONArray("urls");
						stringUrls = new String[tempArray.length()];
						for (int j = 0; j < tempArray.length(); j++)
							stringUrls[j] = tempArray.getString(j);
					}

					// Only items with an id are recorded; searchForDeletedFavorites compares the
					// stored favorites against this list.
					if (!tempObject.isNull("id"))
						listIds.add(tempObject.getString("id"));

					stringType = null;
					if (!tempObject.isNull("type"))
						stringType = tempObject.getString("type");

					stringTemperature = null;
					if (!tempObject.isNull("temperature"))
						stringTemperature = Math.round(tempObject.getDouble("temperature"))
								+ " °C";

					stringCellType = null;
					if (!tempObject.isNull("cellType"))
						stringCellType = tempObject.getString("cellType");

					// Called with null when the item has no cellType, so untyped items share one
					// view-type index.
					addCellType(stringCellType);

					intIconColor = -1;
					if (!tempObject.isNull("iconColor"))
						intIconColor = Color.parseColor(tempObject.getString("iconColor"));

					stringNavigationType = null;
					if (!tempObject.isNull("navigationType"))
						stringNavigationType = tempObject.getString("navigationType");

					// "title" is required; if it is missing, getString throws and the whole page
					// fails to parse.
					ListItem listItem = new ListItem(context, stringUrl, stringType, intImageId,
							stringImageUrl, tempObject.getString("title"), stringSubTitle,
							doubleLatitude, doubleLongitude, floatDistance, distance,
							stringKeywords, intBackgroundColor, stringSubject, stringBody,
							stringUrls, stringTemperature, stringCellType, intIconColor,
							stringNavigationType);
					listListItemsAz.add(listItem);
					if (sortable)
						listListItemsDistance.add(listItem);

				}
			}

			// *** Cell types ***
			if (getResources().getBoolean(R.bool.attach_header_to_list) && headerImage != null) {

				// Registered after all item types, so the header's view-type index comes last.
				addCellType("header");

			}

			// *** Adapters and sorting ***
			if (sortable) {
				// A market place page keeps the server's order in its first list; createView shows
				// a date icon on that button instead.
				if (type.compareToIgnoreCase("marketPlace") != 0)
					Collections.sort(listListItemsAz, ListAzComparator.getInstance());
				Collections.sort(listListItemsDistance, ListDistanceComparator.getInstance());
				listAdapterDistance = new ListAdapter(context, listListItemsDistance,
						hashMapCellTypes);
			}
			// activeAdapter points at the A-Z adapter, so the search text filters it, while the
			// text watcher also filters the distance adapter.
			listAdapterAz = new ListAdapter(context, listListItemsAz, hashMapCellTypes);
			activeAdapter = listAdapterAz;

			if (getResources().getBoolean(R.bool.attach_header_to_list) && headerImage != null) {

				// The header becomes a row with cellType "header". The image address goes in the
				// image-URL slot, and the header's own type and url are used for navigation.
				ListItem listItem = new ListItem(context, headerImageUrl, headerImageType, -1,
						headerImage, "", "", -1, -1, -1, "", "", -1, "", "", null, "", "header", -1,
						null);
				// Inserted after sorting so that the comparators never move it: the header sits
				// first in the A-Z list and last in the distance list.
				listListItemsAz.add(0, listItem);
				if (sortable) {
					listListItemsDistance.add(listItem);
				}
			}
			// *** Check if some favorites were deleted ***
			if (this.type.compareToIgnoreCase("favorites") == 0)
				searchForDeletedFavorites();

			return true;

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Builds one EventItem per entry of "listItems", with a readable subtitle and a Date, then
	 * creates the event adapter and makes it active. An entry whose date does not parse is
	 * skipped. A missing "timezone", "date" or "title" aborts the parse with false.
	 */
	private boolean parseEvents() {
		try {

			JSONArray jsonArray;
			JSONArray tempArray;
			JSONObject tempObject;

			String stringSubTitle;
			String stringDescription;
			String stringType;
			String stringUrl;
			String stringKeywords;
			TimeZone timeZoneLocal;
			boolean boolAllDay;
			Date dateTemp;

			// *** Current timezone ***
			TimeZone timeZoneDevice = TimeZone.getDefault();

			// *** List items ***
			listEventItems = new ArrayList<EventItem>();

			if (!jsonObject.isNull("listItems")) {
				jsonArray = jsonObject.getJSONArray("listItems");
				for (int i = 0; i < jsonArray.length(); i++) {

					tempObject = jsonArray.getJSONObject(i);

					// An ID that TimeZone does not recognise gives GMT, which then sets the offset
					// used below.
					timeZoneLocal = TimeZone.getTimeZone(tempObject.getString("timezone"));

					stringDescription = null;
					if (!tempObject.isNull("description"))
						stringDescription = tempObject.getString("description");

					dateTemp = null;
					// A date of exactly 10 characters ("yyyy-MM-dd") makes an all-day event. Any
					// other length goes through the long format with time and milliseconds. An
					// event whose date does not parse is left out.
					if (tempObject.getString("date").length() != 10) {

						try {
							dateTemp = simpleDateFormatLong.parse(tempObject.getString("date"));
						} catch (ParseException e) {
							e.printStackTrace();
							continue;
						}
						boolAllDay = false;

						stringSubTitle = DateFormat.getDateInstance(DateFormat.FULL).format(
								dateTemp)
								+ " "
								+ DateFormat.getTimeInstance(DateFormat.SHORT).format(dateTemp);

						// Shift the event from its own zone into device time. The parse used the
						// device zone, so the offset difference is added. Example: device UTC+1
						// (3600000 ms) and event zone UTC+2 on that date (7200000 ms) gives
						// -3600000, so the time moves back one hour. Both offsets are taken for
						// the event date.
						long millisecondsDiff = timeZoneDevice
								.getOffset(dateTemp.getTime())
								- timeZoneLocal.getOffset(dateTemp.getTime());

						dateTemp = new Date(dateTemp.getTime() + millisecondsDiff);

						if (millisecondsDiff != 0)
							stringSubTitle += " "
									+ getResources().getString(R.string.local_time);

					} else {

						try {
							dateTemp = simpleDateFormatShort.parse(tempObject.getString("date"));
						} catch (ParseException e) {
							e.printStackTrace();
							continue;
						}
						boolAllDay = true;

						stringSubTitle = DateFormat.getDateInstance(DateFormat.FULL).format(
								dateTemp);

						// An all-day date is parsed as local midnight and then shifted by the
						// device offset. In UTC+1, local midnight is 23:00 UTC of the day before,
						// and adding one hour gives 00:00 UTC of the event day.
						dateTemp.setTime(dateTemp.getTime()
								+ (TimeZone.getDefault().getOffset(dateTemp.getTime())));

					}

					stringKeywords = "";
					if (!tempObject.isNull("keywords")) {
						tempArray = tempObject.getJSONArray("keywords");
						for (int j = 0; j < tempArray.length(); j++)
							stringKeywords += " " + tempArray.getString(j);
					}

					stringType = null;
					if (!tempObject.isNull("type"))
						stringType = tempObject.getString("type");

					stringUrl = null;
					if (!tempObject.isNull("url"))
						stringUrl = tempObject.getString("url");

					EventItem eventItem = new EventItem(tempObject.getString("title"),
							stringSubTitle, stringDescription, stringType, stringUrl, dateTemp,
							boolAllDay, stringKeywords);
					listEventItems.add(eventItem);

				}
			}

			// The page colour from the JSON is passed to the adapter; it is 0 unless some earlier
			// page set it.
			eventAdapter = new EventAdapter(context, listEventItems, color);
			activeAdapter = eventAdapter;
			return true;

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Builds one RssItem per entry of "listItems", keeping only title, description, type, url and
	 * joined keywords. It then creates the RSS adapter and makes it active; a missing "title"
	 * aborts the parse with false.
	 */
	private boolean parseRss() {
		try {

			JSONArray jsonArray;
			JSONArray tempArray;
			JSONObject tempObject;

			String stringType;
			String stringDescription;
			String stringUrl;
			String stringKeywords;

			// *** List items ***
			listRssItems = new ArrayList<RssItem>();

			if (!jsonObject.isNull("listItems")) {
				jsonArray = jsonObject.getJSONArray("listItems");
				for (int i = 0; i < jsonArray.length(); i++) {

					tempObject = jsonArray.getJSONObject(i);

					stringDescription = null;
					if (!tempObject.isNull("description"))
						stringDescription = tempObject.getString("description");

					stringKeywords = "";
					if (!tempObject.isNull("keywords")) {
						tempArray = tempObject.getJSONArray("keywords");
						for (int j = 0; j < tempArray.length(); j++)
							stringKeywords += " " + tempArray.getString(j);
					}

					stringType = null;
					if (!tempObject.isNull("type"))
						stringType = tempObject.getString("type");

					stringUrl = null;
					if (!tempObject.isNull("url"))
						stringUrl = tempObject.getString("url");

					RssItem rssItem = new RssItem(tempObject.getString("title"), stringDescription,
							stringType, stringUrl, stringKeywords);
					listRssItems.add(rssItem);

				}
			}

			rssAdapter = new RssAdapter(context, listRssItems, color);
			activeAdapter = rssAdapter;

			return true;

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Runs on the UI thread after a successful parse. It shows or hides the search and sort bars,
	 * and wires the sort, map, zoom, search, favorites and item-click listeners. It starts the
	 * header and market place image loads, and finally hides the loading overlay.
	 */
	private void createView() {

		// *** Search field ***
		if (!searchable)
			linearLayoutSearchBar.setVisibility(View.GONE);
		else {
			linearLayoutSearchBar.setBackgroundColor(visualConfigurationManager
					.getToolBarBackgroundColor());
			editTextSearchBar.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// When sortable, the distance adapter is filtered alongside the active one, so
					// switching sort order keeps the current search.
					if (activeAdapter != null) {
						activeAdapter.getFilter().filter(s);
						if (sortable)
							listAdapterDistance.getFilter().filter(s);
					}
					// Kept for the map button, which redraws pins only when this text changes, and
					// for the search button.
					currentFilterText = s.toString();
				}

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
			});
			editTextSearchBar.clearFocus();
		}

		// *** Sort bar ***

		if (!sortable)
			linearLayoutSortBar.setVisibility(View.GONE);
		else {

			// The first list of a market place page keeps the server's order (see parseList), so
			// its button shows a date icon.
			if (type.compareToIgnoreCase("marketPlace") == 0) {
				Drawable drawableAz = getResources().getDrawable(R.drawable.icon_date);
				drawableAz.clearColorFilter();
				imageButtonAz.setImageDrawable(drawableAz);
			}

			linearLayoutSortBar.setBackgroundColor(visualConfigurationManager
					.getToolBarBackgroundColor());

			imageButtonAz.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the adapter and button backgrounds change; activeAdapter stays the A-Z
					// adapter.
					listView.setAdapter(listAdapterAz);
					imageButtonDistance.setBackgroundResource(R.drawable.button_middle_selector);
					imageButtonMap.setBackgroundResource(R.drawable.button_right_selector);
					imageButtonAz.setBackgroundResource(R.drawable.button_left_selector_inverse);
					linearLayoutZoomButtons.setVisibility(View.GONE);
					mapView.setVisibility(View.GONE);
				}

			});

			imageButtonDistance.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Pins are always taken from this adapter, so the map shows the filtered
					// distance list.
					listView.setAdapter(listAdapterDistance);
					imageButtonAz.setBackgroundResource(R.drawable.button_left_selector);
					imageButtonMap.setBackgroundResource(R.drawable.button_right_selector);
					imageButtonDistance
							.setBackgroundResource(R.drawable.button_middle_selector_inverse);
					linearLayoutZoomButtons.setVisibility(View.GONE);
					mapView.setVisibility(View.GONE);
				}

			});

			imageButtonMap.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					imageButtonAz.setBackgroundResource(R.drawable.button_left_selector);
					imageButtonDistance.setBackgroundResource(R.drawable.button_middle_selector);
					imageButtonMap
							.setBackgroundResource(R.drawable.button_right_selector_inverse);

					mapView.setVisibility(View.VISIBLE);
					linearLayoutZoomButtons.setVisibility(View.VISIBLE);

					// *** Redraw the pins only if the filter changed or on the first click ***
					if (currentFilterText.compareToIgnoreCase(previousFilterText) != 0
							|| mapClickedForFirstTime) {

						// Stored before drawing so that the next click with the same text skips
						// the redraw.
						previousFilterText = currentFilterText;

						if (!cancelDrawPinsTask) {
							drawPinsTask = new DrawPinsTask();
							drawPinsTask.execute();
						} else {
							cancelDrawPinsTask = true;
							while (cancelDrawPinsTask) {
							}
							drawPinsTask = new DrawPinsTask();
							drawPinsTask.execute();
						}
					}

				}
			});

			imageButtonMinus.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Zoom steps are kept between 1 and the map's own maximum.
					if (mapView.getZoomLevel() > 1) {
						mapController.setZoom(mapView.getZoomLevel() - 1);
					}

				}
			});

			imageButtonPlus.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (mapView.getZoomLevel() < mapView.getMaxZoomLevel()) {
						mapController.setZoom(mapView.getZoomLevel() + 1);
					}

				}
			});

		}

		// *** Header image ***

		if (!getResources().getBoolean(R.bool.attach_header_to_list) && headerImage != null) {
			loadHeaderImageTask = new LoadHeaderImageTask();
			loadHeaderImageTask.execute();
		} else {
			frameLayoutHeader.setVisibility(View.GONE);
		}

		// -1 is the value set at the start of the load, so the market place button appears only
		// when parseData read a "marketPlaceLink".
		if (marketPlaceColor != -1) {
			loadMarketPlaceIconTask = new LoadMarketPlaceIconTask();
			loadMarketPlaceIconTask.execute();
			imageViewMarketPlaceBackground.setColorFilter(marketPlaceColor,
					PorterDuff.Mode.SRC_ATOP);
			frameLayoutMarketPlace.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// TypeManager may return null for a type it cannot handle, in which case the
					// click does nothing.
					Intent intent = TypeManager.getInstance(context).getIntent(marketPlaceType,
							marketPlaceUrl, marketPlaceColor, null, null, null, null, null, -1, -1,
							null);
					if (intent != null) {
						startActivity(intent);
					}
				}
			});
			frameLayoutMarketPlace.setVisibility(View.VISIBLE);
		}

		if (type.compareToIgnoreCase("mainMenu") == 0) {
			imageButtonTitleBarLeft.setVisibility(View.VISIBLE);
			textViewTitleBar.setTextColor(Color.BLACK);
		} else if (type.compareToIgnoreCase("search") == 0) {
			// The last submitted query is shown as the hint, because the text itself is cleared on
			// submit.
			if (extras.getString("query") != null) {
				editTextSearchBar.setHint(extras.getString("query"));
			}
			imageButtonSearch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty search text shows the "no input" toast instead of reloading.
					if (currentFilterText.length() != 0) {
						inputMethodManager.hideSoftInputFromWindow(
								editTextSearchBar.getWindowToken(), 0);
						frameLayoutLoading.setVisibility(View.VISIBLE);
						imageButtonDistance
								.setBackgroundResource(R.drawable.button_middle_selector);
						imageButtonMap.setBackgroundResource(R.drawable.button_right_selector);
						imageButtonAz
								.setBackgroundResource(R.drawable.button_left_selector_inverse);

						// Any earlier query string is dropped first so queries do not pile up:
						// "search?query=old" becomes "search?query=new".
						if (url.contains("?"))
							url = url.split("\\?")[0];
						try {
							// URLEncoder turns spaces into "+", so "ski lift" is sent as
							// "ski+lift".
							url += "?query=" + URLEncoder.encode(currentFilterText, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// LoadDataTask reads the URL from the extras again, so both the URL and
						// the query are written back there.
						extras.putString("url", url);
						extras.putString("query", currentFilterText);
						// Clearing the field fires the text watcher, which also resets the list
						// filter and currentFilterText to "".
						editTextSearchBar.setText("");
						loadDataTask = new LoadDataTask();
						loadDataTask.execute();
					} else {
						showToast(getResources().getString(R.string.no_input));
					}
				}
			});
			imageButtonSearch.setVisibility(View.VISIBLE);
		}

		textViewTitleBar.setText(title);

		// Favorites are stored as a comma-separated id string under "favorites" in the "favorites"
		// preferences. The heart is tinted when this page's id is among them.
		if (type.compareToIgnoreCase("panotvResort") == 0 && id != null) {
			imageButtonTitleBar.setImageResource(R.drawable.icon_heart);
			String stringFavorites = sharedPreferences.getString("favorites", null);
			if (stringFavorites != null) {
				// Wrapping the list in commas makes the match exact: with "1,12" and id "2",
				// ",1,12," does not contain ",2,".
				if (("," + stringFavorites + ",").contains("," + id + ",")) {
					imageButtonTitleBar.setColorFilter(getResources().getColor(
							R.color.favorites_selected), PorterDuff.Mode.SRC_ATOP);
				}
			}
			imageButtonTitleBar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					String stringFavorites = sharedPreferences.getString("favorites", null);
					if (stringFavorites != null) {
						if (("," + stringFavorites + ",").contains("," + id + ",")) {
							String stringFavoritesTemp = "";
							String[] favoritesArray = stringFavorites.split(",");
							// A one-entry list is removed outright. Otherwise every other id is
							// kept and the trailing comma is cut, so removing 7 from "3,7,9" gives
							// "3,9,", which becomes "3,9".
							if (favoritesArray.length == 1) {
								editor.remove("favorites");
								editor.commit();
								showToast(getResources().getString(R.string.removed_from_favorites));
								imageButtonTitleBar.clearColorFilter();
							} else {
								for (int i = 0; i < favoritesArray.length; i++) {
									if (favoritesArray[i].compareToIgnoreCase(id) != 0) {
										stringFavoritesTemp += favoritesArray[i] + ",";
									}
								}
								stringFavoritesTemp = stringFavoritesTemp.substring(0,
										stringFavoritesTemp.length() - 1);
								editor.putString("favorites", stringFavoritesTemp);
								editor.commit();
								showToast(getResources().getString(R.string.removed_from_favorites));
								imageButtonTitleBar.clearColorFilter();
							}
						} else {
							// Adding appends ",id" to the stored string; the first favorite is
							// stored alone.
							stringFavorites += "," + id;
							editor.putString("favorites", stringFavorites);
							editor.commit();
							showToast(getResources().getString(R.string.added_to_favorites));
							imageButtonTitleBar.setColorFilter(getResources().getColor(
									R.color.favorites_selected), PorterDuff.Mode.SRC_ATOP);
						}
					} else {
						editor.putString("favorites", id);
						editor.commit();
						showToast(getResources().getString(R.string.added_to_favorites));
						imageButtonTitleBar.setColorFilter(getResources().getColor(
								R.color.favorites_selected), PorterDuff.Mode.SRC_ATOP);
					}
				}
			});
		}

		if (type.compareToIgnoreCase("list") == 0
				|| type.compareToIgnoreCase("marketPlace") == 0
				|| type.compareToIgnoreCase("favorites") == 0
				|| type.compareToIgnoreCase("mainMenu") == 0
				|| type.compareToIgnoreCase("search") == 0
				|| type.compareToIgnoreCase("panotvResort") == 0
				|| type.compareToIgnoreCase("panotvHome") == 0
				|| type.compareToIgnoreCase("mapAtLocation") == 0) {

			listView.setAdapter(listAdapterAz);
			listView.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					ListItem item = (ListItem) parent.getItemAtPosition(position);

					int colorTemp;
					// A row colour of -1 falls back to the page colour passed to the next screen.
					if (item.getBackgroundColor() != -1)
						colorTemp = item.getBackgroundColor();
					else
						colorTemp = color;

					Intent intent = null;

					// Header rows are acted on only when getImage() returns a value; all other
					// rows always are.
					if (item.getCellType() == null
							|| item.getCellType().compareToIgnoreCase("header") != 0
							|| (item.getCellType().compareToIgnoreCase("header") == 0 && item
									.getImage() != null)) {

						if (item.getNavigationType() == null) {
							intent = TypeManager.getInstance(context).getIntent(
									item.getType(), item.getUrl(), colorTemp, item.getTitle(),
									item.getSubTitle(), item.getSubject(), item.getBody(), null,
									item.getLatitude(), item.getLongitude(), item.getUrls());
						} else {

							// A row with a navigationType reloads this screen in place from the
							// row's URL instead of opening a new activity; the page type stays the
							// same.
							frameLayoutLoading.setVisibility(View.VISIBLE);
							textViewTitleBar.setText("");
							imageButtonTitleBar.setImageBitmap(null);
							imageButtonTitleBar.clearColorFilter();
							extras.putString("url", item.getUrl());

							loadDataTask = new LoadDataTask();
							loadDataTask.execute();
						}

					}

					if (intent != null) {
						startActivity(intent);
					}

				}

			});
		} else if (type.compareToIgnoreCase("event") == 0) {
			// Event and RSS rows pass only their type, url and the page colour to TypeManager.
			listView.setAdapter(eventAdapter);
			listView.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					EventItem item = (EventItem) parent.getItemAtPosition(position);
					Intent intent = TypeManager.getInstance(context).getIntent(item.getType(),
							item.getUrl(), color, null, null, null, null, null, -1, -1, null);
					if (intent != null) {
						startActivity(intent);
					}
				}
			});
		} else if (type.compareToIgnoreCase("rss") == 0) {
			listView.setAdapter(rssAdapter);
			listView.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					RssItem item = (RssItem) parent.getItemAtPosition(position);
					Intent intent = TypeManager.getInstance(context).getIntent(item.getType(),
							item.getUrl(), color, null, null, null, null, null, -1, -1, null);
					if (intent != null) {
						startActivity(intent);
					}
				}
			});
		}

		linearLayoutContent.setBackgroundColor(visualConfigurationManager
				.getDefaultBackgroundColor());

		// *** The screen is ready ***

		frameLayoutLoading.setVisibility(View.GONE);

	}

	/**
	 * Shown when the fetch or the parse fails; the views it touches are looked up here, since
	 * findViewsById has not run.
	 */
	private void showMessage() {

		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
		findViewById(R.id.textViewMessage).setVisibility(View.VISIBLE);

	}

	/**
	 * Styles the title bar from the visual configuration, or hides the whole bar when the
	 * "hideTitleBar" extra is set.
	 */
	private void adjustTitleBar() {

		if (!hideTitleBar) {
			findViewById(R.id.frameLayoutTitleBar).setBackgroundColor(
					visualConfigurationManager.getNavBarBackgroundColor());
			textViewTitleBar = (TextView) findViewById(R.id.textViewTitleBar);
			textViewTitleBar.setTextColor(visualConfigurationManager.getNavBarTitleColor());
			textViewTitleBar.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					visualConfigurationManager.getNavBarTitleSize());
			if (visualConfigurationManager.getNavBarTitleBold()) {
				textViewTitleBar.setTypeface(textViewTitleBar.getTypeface(), Typeface.BOLD);
			}
		} else {
			findViewById(R.id.frameLayoutTitleBar).setVisibility(View.GONE);
		}

	}

	/**
	 * Uses only the last known GPS and network fixes, with no new request. It returns the newer by
	 * fix time, the network fix when the times are equal, or null when neither provider has a fix.
	 */
	private Location getUserLocation() {

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locationNetwork = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location loc = null;
		if (locationGPS != null) {
			if (locationNetwork != null) {
				if (locationGPS.getTime() > locationNetwork.getTime()) {
					loc = locationGPS;
				} else {
					loc = locationNetwork;
				}
			} else {
				loc = locationGPS;
			}
		} else {
			if (locationNetwork == null) {
				loc = null;
			} else {
				loc = locationNetwork;
			}
		}

		return loc;

	}

	/**
	 * Reuses the one inflated toast layout, so only its text changes between toasts.
	 */
	private void showToast(String data) {

		((TextView) layoutToast.findViewById(R.id.textView)).setText(data);
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layoutToast);
		toast.show();

	}

	/**
	 * Indexes grow in order of first appearance: null, "big", null, "header" gives null→0, big→1,
	 * header→2.
	 */
	private void addCellType(String cellType) {

		if (!hashMapCellTypes.containsKey(cellType)) {
			hashMapCellTypes.put(cellType, hashMapCellTypes.size());
		}

	}

	/**
	 * Drops stored favorites whose ids the server did not return in this list, comparing
	 * case-insensitively. When the counts already match, it assumes nothing was deleted and
	 * returns early.
	 */
	private void searchForDeletedFavorites() {

		String stringFavorites = sharedPreferences.getString("favorites", null);

		if (stringFavorites != null) {

			ArrayList<String> listIdsIn = new ArrayList<String>();
			boolean stop;

			String[] favoritesArray = stringFavorites.split(",");
			if (favoritesArray.length != listIds.size()) {

				for (int i = 0; i < favoritesArray.length; i++) {

					stop = false;

					for (int j = 0; j < listIds.size(); j++) {
						if (favoritesArray[i].compareToIgnoreCase(listIds.get(j)) == 0) {
							stop = true;
							j = listIds.size();
						}
					}
					if (stop) {
						listIdsIn.add(favoritesArray[i]);
					}
				}
				Editor editor = sharedPreferences.edit();
				if (listIdsIn.size() != 0) {
					stringFavorites = "";
					for (int i = 0; i < listIdsIn.size(); i++) {
						stringFavorites += listIdsIn.get(i) + ",";
					}
					stringFavorites = stringFavorites.substring(0, stringFavorites.length() - 1);
					editor.putString("favorites", stringFavorites);
				} else {
					// With no matching id left, every key in the "favorites" preferences file is
					// cleared.
					editor.clear();
				}
				editor.commit();
			}
		}
	}

	/**
	 * Returns true when exactly one of the two strings is null. It returns false when both are
	 * null. Otherwise it compares them as sorted id lists, so "3,7" against "7,3" gives false and
	 * "3,7" against "3,8" gives true.
	 */
	private boolean checkIfFavoritesChanged(String stringFavorites) {

		boolean result = true;

		// This condition holds only when both strings are null or both are non-null.
		if ((stringFavorites != null || favoritesPrev == null)
				&& (stringFavorites == null || favoritesPrev != null)) {

			result = false;

			if (stringFavorites != null && favoritesPrev != null) {

				String[] favoritesArray = stringFavorites.split(",");
				String[] favoritesPrevArray = favoritesPrev.split(",");

				if (favoritesArray.length == favoritesPrevArray.length) {
					Arrays.sort(favoritesArray);
					Arrays.sort(favoritesPrevArray);
					for (int i = 0; i < favoritesArray.length; i++) {
						if (favoritesArray[i].compareTo(favoritesPrevArray[i]) != 0) {
							result = true;
							i = favoritesArray.length;
						}
					}
				} else {
					result = true;
				}
			}

		}

		return result;
	}

	/**
	 * The distance adapter exists only for sortable pages, hence the null check.
	 */
	public void notifyDataSetChanged() {
		listAdapterAz.notifyDataSetChanged();
		if (listAdapterDistance != null) {
			listAdapterDistance.notifyDataSetChanged();
		}
	}

	/*
	 * 
	 * LOADERS
	 */

	private class LoadDataTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... arg0) {

			// searchable and sortable are reset to true here, but parseData sets both again from
			// the JSON.
			searchable = true;
			sortable = true;
			headerImage = null;
			currentFilterText = "";
			previousFilterText = "";
			mapClickedForFirstTime = true;
			cancelDrawPinsTask = false;
			maxMinLatitudeSet = false;
			maxMinLongitudeSet = false;
			weatherIcon = -1;
			marketPlaceColor = -1;
			headerImageType = null;

			// The editor and the previous favorites are taken before the fetch; the favorites
			// toggle in createView and checkIfFavoritesChanged use them.
			sharedPreferences = getSharedPreferences("favorites", MODE_PRIVATE);
			editor = sharedPreferences.edit();
			favoritesPrev = sharedPreferences.getString("favorites", null);

			inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			url = extras.getString("url");

			if (type.compareToIgnoreCase("favorites") == 0) {
				String stringFavorites = sharedPreferences.getString("favorites", null);
				// A favorites page sends the stored ids as its query. With none stored, the bare
				// URL is requested.
				url = url.split("\\?")[0];
				if (stringFavorites != null)
					url += "?favorites=" + stringFavorites;
			} else if (type.compareToIgnoreCase("mapAtLocation") == 0) {
				// The location is appended only when a last-known fix exists.
				Location startLocation = getUserLocation();
				if (startLocation != null) {
					url += "?lat=" + startLocation.getLatitude() + "&lng="
							+ startLocation.getLongitude();
				}
			} else if (type.compareToIgnoreCase("panotvHome") == 0) {
				// The cam id is the one a "panotvResort" list saved in parseList.
				String stringCamId = getSharedPreferences("camId", MODE_PRIVATE).getString("camId", null);
				if (stringCamId != null)
					url += "?cam-id=" + stringCamId;
			}

			// Results: 0 builds the screen, 1 shows the failure message, and -1 (back pressed)
			// leaves the screen untouched.
			data = HttpManager.getInstance(context).httpGet(url);

			if (data == null) {
				return 1;
			} else {
				if (!parseData())
					return 1;
			}

			if (backPressed) {
				return -1;
			} else {
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {

			if (result == 0) {
				// Views are looked up only after a successful parse, on the UI thread. The
				// failure path in showMessage finds its views directly.
				findViewsById();
				// The map view and its overlay list are fetched on each successful load, before
				// createView wires the map buttons.
				mapView.setSatellite(true);
				mapController = mapView.getController();
				overlays = mapView.getOverlays();
				createView();
			} else if (result == 1) {
				showMessage();
			}
		}

	}

	/**
	 * Downloads and decodes the header image. On success it shows the image plus either the
	 * weather box or a header click target; when the download or decode fails, it hides the header
	 * frame.
	 */
	private class LoadHeaderImageTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... arg0) {

			imageData = HttpManager.getInstance(context).httpGetImage(headerImage);

			if (imageData == null) {
				return 1;
			} else {
				headerBitmap = BitmapFactory.decodeStream(imageData);
				if (headerBitmap == null) {
					return 1;
				} else if (backPressed) {
					return -1;
				} else {
					return 0;
				}
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				progressBarHeader.setVisibility(View.GONE);
				imageViewHeader.setImageBitmap(headerBitmap);

				// The weather box and the header click target exclude each other: a resolved
				// weather icon takes precedence.
				if (weatherIcon != -1) {
					imageViewWeather.setImageResource(weatherIcon);
					textViewTemperature.setText(temperature);
					frameLayoutWeather.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent().setClass(context, Weather.class);
							intent.putExtra("url", weatherUrl);
							startActivity(intent);
						}
					});
					frameLayoutWeather.setVisibility(View.VISIBLE);
				} else {
					if (headerImageType != null) {
						imageViewHeader.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = TypeManager.getInstance(context).getIntent(
										headerImageType, headerImageUrl, color, null, null, null,
										null, null, -1, -1, null);
								if (intent != null) {
									startActivity(intent);
								}
							}
						});
					}
				}
			} else if (result == 1) {
				frameLayoutHeader.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Downloads each row's image URL in distance order and stores the bitmap on the item. The item
	 * is marked loaded whether or not the download succeeded.
	 */
	private class LoadThumbnailsTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... arg0) {

			String url;

			for (int i = 0; i < listAdapterDistance.getCount(); i++) {

				if (backPressed) {
					return -1;
				}

				ListItem item = listAdapterDistance.getItem(i);
				url = item.getImageUrl();

				if (url != null) {

					InputStream data = HttpManager.getInstance(context).httpGetImage(url);

					if (data != null) {
						Bitmap bitmap = BitmapFactory.decodeStream(data);
						item.setImage(bitmap);
						item.setImageLoaded(true);
					} else {
						item.setImageLoaded(true);
					}

				}

				// Refreshes the lists at indexes 0, 3, 6 and so on, then once more when the task
				// ends.
				if (i % 3 == 0)
					publishProgress();

			}

			return 0;

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			listAdapterDistance.notifyDataSetChanged();
			if (sortable) {
				listAdapterAz.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			listAdapterDistance.notifyDataSetChanged();
			if (sortable) {
				listAdapterAz.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Decodes the market place icon into the foreground view; the background view is tinted with
	 * the link colour in createView.
	 */
	private class LoadMarketPlaceIconTask extends AsyncTask<Void, Void, Integer> {

		protected Integer doInBackground(Void... arg0) {

			imageData = HttpManager.getInstance(context).httpGetImage(marketPlaceIcon);

			if (imageData == null) {
				return 1;
			} else {
				marketPlaceBitmap = BitmapFactory.decodeStream(imageData);
				if (marketPlaceBitmap == null) {
					return 1;
				} else if (backPressed) {
					return -1;
				} else {
					return 0;
				}
			}

		}

		protected void onPostExecute(Integer result) {

			if (result == 0)
				imageViewMarketPlaceForeground.setImageBitmap(marketPlaceBitmap);

		}

	}

	/**
	 * Rebuilds the pin overlay from the current filtered distance list and fits the map to the
	 * pins' bounding box.
	 */
	private class DrawPinsTask extends AsyncTask<Void, Void, Integer> {

		private ArrayList<ListItem> listItems = new ArrayList<ListItem>();

		// The map and the adapter are only touched on the UI thread: the pins are taken from the
		// adapter here and put on the map in onPostExecute.
		@Override
		protected void onPreExecute() {
			frameLayoutLoadingMap.setVisibility(View.VISIBLE);
			// The old overlay is removed first, so a redraw never leaves two sets of pins.
			overlays.remove(itemizedOverlay);
			for (int i = 0; i < listAdapterDistance.getCount(); i++)
				listItems.add(listAdapterDistance.getItem(i));
		}

		@Override
		protected Integer doInBackground(Void... arg0) {

			ListItem item;
			double doubleLatitude;
			double doubleLongitude;

			itemizedOverlay = new ItemizedOverlayCustom(getResources().getDrawable(
					R.drawable.pin_small), getResources().getDrawable(R.drawable.pin), context,
					mapView);
			maxMinLatitudeSet = false;
			maxMinLongitudeSet = false;
			for (int i = 0; i < listItems.size(); i++) {

				if (backPressed) {
					return -1;
				} else if (cancelDrawPinsTask) {
					return -1;
				}

				item = listItems.get(i);

				if (item.getLatitude() != -1 && item.getLongitude() != -1) {
					doubleLatitude = item.getLatitude();
					doubleLongitude = item.getLongitude();
					// Coordinates are scaled to integer microdegrees, so 47.5 becomes 47500000.
					itemizedOverlay.addOverlay(new OverlayItem(new GeoPoint(
							(int) (1E6 * doubleLatitude), (int) (1E6 * doubleLongitude)), item
							.getTitle(), item.getSubTitle()));
					itemizedOverlay.addData(item.getUrl(), item.getType(), color,
							item.getSubject(), item.getBody(), item.getLatitude(),
							item.getLongitude(), item.getUrls());
					// The first located item seeds both bounds; each later item can widen only one
					// side, which is enough because max and min start equal.
					if (maxMinLatitudeSet) {
						if (doubleLatitude > maxLat) {
							maxLat = doubleLatitude;
						} else if (doubleLatitude < minLat) {
							minLat = doubleLatitude;
						}
					} else {
						maxLat = doubleLatitude;
						minLat = doubleLatitude;
						maxMinLatitudeSet = true;
					}
					if (maxMinLongitudeSet) {
						if (doubleLongitude > maxLon) {
							maxLon = doubleLongitude;
						} else if (doubleLongitude < minLon) {
							minLon = doubleLongitude;
						}
					} else {
						maxLon = doubleLongitude;
						minLon = doubleLongitude;
						maxMinLongitudeSet = true;
					}

				}

			}

			return 0;

		}

		@Override
		protected void onPostExecute(Integer result) {
			// Reset even when the draw stopped early, so the next map click starts a new draw.
			cancelDrawPinsTask = false;
			mapClickedForFirstTime = false;
			frameLayoutLoadingMap.setVisibility(View.GONE);
			if (result != 0)
				return;

			if (itemizedOverlay.size() != 0)
				overlays.add(itemizedOverlay);

			// Several pins zoom to their span in microdegrees; a single pin uses the configured
			// default zoom.
			if (itemizedOverlay.size() != 1)
				mapController.zoomToSpan((int) (Math.abs(maxLat - minLat) * 1E6),
						(int) (Math.abs(maxLon - minLon) * 1E6));
			else
				mapController.setZoom(getResources().getInteger(R.integer.default_zoom));
			// The map centres on the midpoint of the box, so latitudes 47 and 48 centre at 47.5.
			mapController.setCenter(new GeoPoint((int) (((maxLat + minLat) / 2) * 1E6),
					(int) (((maxLon + minLon) / 2) * 1E6)));
		}

	}

	/**
	 * On return to a favorites page whose stored favorites differ from those at the last load, the
	 * list is fetched again with the sort bar reset to A-Z. Every restart with views also
	 * refreshes the attached adapter.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (type.compareToIgnoreCase("favorites") == 0) {
			String stringFavorites = sharedPreferences.getString("favorites", null);
			// Check if favorites changed; without a successful load the views were never looked up
			if (listView != null && checkIfFavoritesChanged(stringFavorites)) {
				// The old favorites query is stripped; LoadDataTask appends the current ids.
				url = url.split("\\?")[0];
				frameLayoutLoading.setVisibility(View.VISIBLE);
				imageButtonDistance.setBackgroundResource(R.drawable.button_middle_selector);
				imageButtonMap.setBackgroundResource(R.drawable.button_right_selector);
				imageButtonAz.setBackgroundResource(R.drawable.button_left_selector_inverse);
				linearLayoutZoomButtons.setVisibility(View.GONE);
				mapView.setVisibility(View.GONE);
				extras.putString("url", url);
				editTextSearchBar.setText("");
				loadDataTask = new LoadDataTask();
				loadDataTask.execute();
			}
		}

		if (listView != null) {
			((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		}

	}

}
