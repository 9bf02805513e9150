/*
 * Activity that downloads a JSON list of items from a URL given in the intent extras and shows
 * each item that has a location as a pin on a Google map, together with the device's position.
 * onCreate reads the extras, styles the title bar and starts LoadDataTask. In the background the
 * task builds the URL, fetches the data and fills listItems. Only on success does onPostExecute
 * bind the views, build the overlays and fit the zoom to the pins, then wire the buttons. Location
 * updates run between onResume and onPause and move the user overlay, while the settings dialog
 * switches map type or opens a route.
 */
package com.fenbevio.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.fenbevio.BaseMapActivity;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.item.ListItem;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.VisualConfigurationManager;
import com.fenbevio.overlay.ItemizedOverlayCustom;
import com.fenbevio.overlay.UserLocationOverlay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements DialogResult so that the DialogCustom built in the settings button reports the chosen
 * option index back to dialogResult.
 */
public class Map extends BaseMapActivity implements DialogResult{

	private FrameLayout frameLayoutLoading;
	
	private LocationManager locationManager;					// administrador de localización
	private JSONObject jsonObject;
	private ArrayList<ListItem> listItems;

	private VisualConfigurationManager visualConfigurationManager;
	private Bundle extras;										// parametros
	private MapController mapController;						// mapView controller
	private MapView mapView;									// mapa
	private DialogCustom dialogCustom;							// dialog
	private LinearLayout linearLayoutButtons;					// layout que contiene los botones

	private ItemizedOverlayCustom itemizedOverlay;				// overlay con posiciones de los puntos a mostrar en el mapa
	private List<Overlay> overlays;								// todos los overlays
	private UserLocationOverlay userLocationOverlay;			// overlay con localización del usuario

	private ImageButton imageButtonMinus;						// boton para alejar mapa
	private ImageButton imageButtonPlus;						// boton para acercar mapa
	private ImageButton imageButtonUserLocation;				// boton para acercar la localización del usuario
	private ImageButton imageButtonSettings;					// boton para configurar el mapa
	private ImageButton imageButtonTitleBar;					// boton para salir del mapa

	private String data;										// informacion en bruto (json)
	private String title;										// título
	private String url;											// url de la informacion
	/**
	 * Bounding box of the located items, filled by generateOverlays; the values mean something
	 * only once the matching *Set flag is true.
	 */
	private double maxLat, maxLon, minLon, minLat;				// zoom y centro del mapa
	/**
	 * -1 marks that no position is known yet; the user-location button and the route option test
	 * for it before using these values.
	 */
	private double latitudeUser = -1, longitudeUser = -1;		// ubicación del usuario
	/**
	 * Colour from the extras, handed unchanged to every pin's data in generateOverlays.
	 */
	private int color;
	private TextView textViewTitleBar;							// textView que contiene el titulo extraído del contenido a mostrar

	private boolean hideTitleBar;								// ocultar titleBar
	private boolean satellite;									// true = se esta mostrando el mapa de satelite / false = se esta mostrando el mapa de calles
	/**
	 * Both flags are reset in doInBackground and again in generateOverlays, so the first located
	 * item always seeds the bounds.
	 */
	private boolean maxMinLatitudeSet;							// true = los valores maximo y minimo de las latitudes seteados previamente / false = es la primera vez que se 
																// selecionan los valores maximo y minimo de las latitudes. 
	private boolean maxMinLongitudeSet;	
	/**
	 * Read by LoadDataTask after the download, so that a finished load returns -1 and
	 * onPostExecute touches no views.
	 */
	private boolean backPressed = false;						// validador para la tecla back del dispositivo (si se presiona y el proceso no finalizo no mostrar ningún mensaje)
	private Context context;
	private Intent intent;
	private LoadDataTask loadDataTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.map);
		context = this;

		// The extras must be present, because doInBackground also reads "url" and "type" from
		// them.
		extras = getIntent().getExtras();
		title = extras.getString("title");
		color = extras.getInt("color");
		hideTitleBar =  extras.getBoolean("hideTitleBar", false);
		if (extras.getBoolean("disableResponsiveness")) {
			setResponsive(false);
		}

		visualConfigurationManager = VisualConfigurationManager.getInstance(context);
		adjustTitleBar();

		imageButtonTitleBar = (ImageButton) findViewById(R.id.imageButtonTitleBar);
		imageButtonTitleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Leaves by broadcasting an action whose name is built from the package name; this
				// activity does not call finish itself here.
				intent.setAction(getPackageName() + ".FINISH_ACTION");
				sendBroadcast(intent);
			}
		});

		// Network and parsing run in this task; the views are wired up and the overlays built in
		// onPostExecute on success.
		loadDataTask = new LoadDataTask();
		// Everything after this point in setup, including the map views, depends on the task
		// succeeding.
		loadDataTask.execute();
	}

	/**
	 * Must run before generateOverlays and createView, which use mapController, overlays and the
	 * buttons bound here. locationManager may already have been created by onResume, so it is only
	 * created when still null.
	 */
	private void findViewsByID() {
		imageButtonUserLocation = (ImageButton) findViewById(R.id.imageButtonUserLocation);
		imageButtonSettings = (ImageButton) findViewById(R.id.imageButtonSettings);
		imageButtonMinus = (ImageButton) findViewById(R.id.imageButtonMinus);
		imageButtonPlus = (ImageButton) findViewById(R.id.imageButtonPlus);

		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		textViewTitleBar = (TextView) findViewById(R.id.textViewTitleBar);
		linearLayoutButtons = (LinearLayout) findViewById(R.id.linearLayoutButtons);
		mapView = (MapView) findViewById(R.id.mapView);

		mapController = mapView.getController();
		overlays = mapView.getOverlays();

		if(locationManager == null){
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		
	}

	/**
	 * Seeds the user marker from the newer of the last GPS and network fixes. It then adds one pin
	 * per located item and fits zoom and centre to their bounding box.
	 */
	private void generateOverlays(){

		userLocationOverlay = new UserLocationOverlay(getResources());

		Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);		// mejor ubicación fix conocida GPS
		Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 	// mejor ubicación fix conocida Network

		if(locationGPS != null){
			if(locationNetwork != null){
				// The fix with the later timestamp wins; with equal times the network fix is used.
				if(locationGPS.getTime() > locationNetwork.getTime()){
					userLocationOverlay.setLatitude(locationGPS.getLatitude());
					userLocationOverlay.setLongitude(locationGPS.getLongitude());
					latitudeUser = locationGPS.getLatitude();
					longitudeUser = locationGPS.getLongitude();
				}else{
					userLocationOverlay.setLatitude(locationNetwork.getLatitude());
					userLocationOverlay.setLongitude(locationNetwork.getLongitude());
					latitudeUser = locationNetwork.getLatitude();
					longitudeUser = locationNetwork.getLongitude();
				}
			}else{
				userLocationOverlay.setLatitude(locationGPS.getLatitude());
				userLocationOverlay.setLongitude(locationGPS.getLongitude());
				latitudeUser = locationGPS.getLatitude();
				longitudeUser = locationGPS.getLongitude();
			}
		}else{
			if(locationNetwork != null){
				userLocationOverlay.setLatitude(locationNetwork.getLatitude());
				userLocationOverlay.setLongitude(locationNetwork.getLongitude());
				latitudeUser = locationNetwork.getLatitude();
				longitudeUser = locationNetwork.getLongitude();
			}
		}


		itemizedOverlay = new ItemizedOverlayCustom(getResources().getDrawable(R.drawable.pin_small), getResources().getDrawable(R.drawable.pin), context, mapView);

		maxMinLatitudeSet = false; maxMinLongitudeSet = false;

		ListItem item;
		double lat, lon;
		for(int i=0; i<listItems.size(); i++){
			item = listItems.get(i);

			// parseData leaves -1 in both coordinates for items without "location"; an item with
			// either coordinate equal to -1 gets no pin and does not widen the bounds.
			if((item.getLatitude() != -1) && (item.getLongitude() != -1)){
				lat = item.getLatitude();
				lon = item.getLongitude();

				// GeoPoint takes integer microdegrees, so a latitude of 40.5 becomes 40500000.
				itemizedOverlay.addOverlay(new OverlayItem(new GeoPoint( (int)(lat * 1e6),(int)(lon * 1e6)), item.getTitle(), item.getSubTitle()));
				itemizedOverlay.addData(item.getUrl(), item.getType(), color, item.getSubject(), item.getBody(), item.getLatitude(), item.getLongitude(), item.getUrls());

				if(maxMinLatitudeSet){
					// An else-if is enough, because the first item seeds max and min with the same
					// value and a later value cannot be both above the max and below the min.
					if(lat > maxLat){
						maxLat = lat;
					}else{
						if(lat < minLat){
							minLat = lat;
						}
					}
				}else{
					maxLat = lat;
					minLat = lat;
					maxMinLatitudeSet = true;
				}

				if(maxMinLongitudeSet){
					if(lon > maxLon){
						maxLon = lon;
					}else{
						if(lon < minLon){
							minLon = lon;
						}
					}
				}else{
					maxLon = lon;
					minLon = lon;
					maxMinLongitudeSet = true;
				}
			}
		}

		// The user overlay is added after the pins, so it is drawn above them.
		overlays.add(itemizedOverlay);	// agrego a overlay de puntos a mostrar en overlays 
		overlays.add(userLocationOverlay);

		// Without a located item there are no bounds, so the map keeps its own zoom and centre.
		if(itemizedOverlay.size() == 0){
			return;
		}

		if(itemizedOverlay.size() != 1){
			// Span is the box size in microdegrees; pins at latitudes 40.0 and 40.5 give a
			// latitude span of 500000.
			mapController.zoomToSpan((int)(Math.abs(maxLat - minLat) * 1e6), (int)(Math.abs(maxLon - minLon) * 1e6));		// hago zoom, mostrando todos los puntos
		}else{
			// With one pin the span is zero, so a fixed zoom from resources is used instead.
			mapController.setZoom(getResources().getInteger(R.integer.default_zoom));				// zoomfactor por defecto
		}

		// GeoPoint(lat,lon)
		mapController.setCenter(new GeoPoint((int)((maxLat+minLat)/2 * 1e6), (int)((maxLon+minLon)/2 * 1e6)));		// establezco el punto central del mapa			
	}

	/**
	 * Runs on the background thread. It returns false if the data is not a JSON object or if any
	 * JSONException occurs, which drops the whole list. An object without "items" yields an empty
	 * list and true.
	 */
	private boolean parseData(){
		JSONArray jsonArray;
		JSONObject temp = null;
		String type = null, body = null, subject = null, url = null;
		String[] urls	= null;
		try {

			// The text is tokenized once to test its type and again to read it.
			if(new JSONTokener(data).nextValue() instanceof JSONObject){

				jsonObject = (JSONObject) new JSONTokener(data).nextValue();
				if(jsonObject.isNull("title") == false){
					title = jsonObject.getString("title");
				}

				listItems = new ArrayList<ListItem>();

				if(jsonObject.isNull("items") == false){
					jsonArray = jsonObject.getJSONArray("items");
					for(int i=0; i< jsonArray.length(); i++){
						temp = jsonArray.getJSONObject(i);

						String subTitle = "";
						if(temp.isNull("subTitle") == false){
							subTitle = temp.getString("subTitle");
						}

						double latitude = -1, longitude = -1;
						// No distance is computed here, so every item gets this fixed value as its
						// distance.
						float distance = 40075;		// distancia total que se puede llegar a medir 
						String distanceFormatted = null;
						String keywords = "";

						if(temp.isNull("location") == false){
							// If "location" is present, both "latitude" and "longitude" are
							// needed; a missing one throws and fails the whole parse.
							latitude = ((JSONObject) temp.get("location")).getDouble("latitude");
							longitude = ((JSONObject) temp.get("location")).getDouble("longitude");		
						}
						
						// Each optional field is reset to null when absent, so a value never
						// carries over from the previous item.
						if(temp.isNull("url") == false){
							url = temp.getString("url");
						}else{
							url = null;
						}
						
						if(temp.isNull("subject") == false){
							subject = temp.getString("subject");
						}else{
							subject = null;
						}
						
						if(temp.isNull("body") == false){
							body = temp.getString("body");
						}else{
							body = null;
						}
						
						if(temp.isNull("urls") == false){
							JSONArray jsonArrayUrls = temp.getJSONArray("urls");
							urls = new String[jsonArrayUrls.length()];
							for(int x=0; x<jsonArrayUrls.length(); x++){
								urls[x] = jsonArrayUrls.getString(x);
							}
						}else{
							urls = null;
						}
						
						if(temp.isNull("type") == false){
							type = temp.getString("type");						// item type
						}else{
							type = null;
						}

						// "title" is read without an isNull check, so an item without it fails the
						// whole parse and the error message is shown.
						ListItem listItem = new ListItem(context, url, type, -1, null, temp.getString("title"), subTitle, latitude, longitude, distance, distanceFormatted, keywords, -1, subject, body, urls, "", null, -1, null);
						listItems.add(listItem);
					}
				}
			}else{
				return false;
			}
			

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Starts in satellite mode to match the satellite flag, which dialogResult toggles later.
	 */
	private void createView(){
		mapView.setSatellite(true);
		satellite = true;

		imageButtonMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zoom is never lowered below 1, and the plus button never raises it past the
				// map's maximum.
				if(mapView.getZoomLevel() > 1){
					mapController.setZoom(mapView.getZoomLevel() - 1);
				}
			}
		});

		imageButtonPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mapView.getZoomLevel() < mapView.getMaxZoomLevel()){
					mapController.setZoom(mapView.getZoomLevel() + 1);
				}
			}
		});

		// Animates to the newest position known, whether it came from generateOverlays or from the
		// listener.
		imageButtonUserLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if((latitudeUser != -1) && (longitudeUser != -1)){
					mapController.animateTo(new GeoPoint((int)(latitudeUser * 1e6),(int)(longitudeUser * 1e6)));
				}
			}
		});

		imageButtonSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Option 0 always switches the map type and option 1 is the route; the route is
				// offered only when listItems has at most one item, including an empty list.
				if(satellite == true){
					if(listItems.size() > 1){
						String[] options = {getResources().getString(R.string.map)}; 
						dialogCustom = new DialogCustom(context, R.style.dialog, 0, Map.this, options, null, null, null, null);
					}else{
						String[] options = {getResources().getString(R.string.map), getResources().getString(R.string.route)}; 
						dialogCustom = new DialogCustom(context, R.style.dialog, 0, Map.this, options, null, null, null, null);
					}

				}else{
					if(listItems.size() > 1){
						String[] options = {getResources().getString(R.string.satellite)}; 
						dialogCustom = new DialogCustom(context, R.style.dialog, 0, Map.this, options, null, null, null, null);
					}else{
						String[] options = {getResources().getString(R.string.satellite), getResources().getString(R.string.route)}; 
						dialogCustom = new DialogCustom(context, R.style.dialog, 0, Map.this, options, null, null, null, null);
					}
				}

				dialogCustom.show();
			}
		});

		// The loading frame is hidden only here, on success.
		linearLayoutButtons.setBackgroundColor(visualConfigurationManager.getToolBarBackgroundColor());
		textViewTitleBar.setText(title);
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	// Oculta la vista de carga y muestra el mensaje de error.
	private void showMessage(){
		Log.d("log", "showMessage");
		
		// On failure the loading frame stays, with its spinner part swapped for the message text.
		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
		findViewById(R.id.textViewMessage).setVisibility(View.VISIBLE);
	}

	
	/**
	 * Runs in onCreate before any data loads, so the title bar is styled while loading; its title
	 * text is set later in createView.
	 */
	private void adjustTitleBar(){
		if(hideTitleBar == false){
			findViewById(R.id.frameLayoutTitleBar).setBackgroundColor(visualConfigurationManager.getNavBarBackgroundColor());

			textViewTitleBar = (TextView) findViewById(R.id.textViewTitleBar);
			textViewTitleBar.setTextColor(visualConfigurationManager.getNavBarTitleColor());
			textViewTitleBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, visualConfigurationManager.getNavBarTitleSize());

			if(visualConfigurationManager.getNavBarTitleBold()){
				textViewTitleBar.setTypeface(textViewTitleBar.getTypeface(), Typeface.BOLD);
			}		
		}else{
			findViewById(R.id.frameLayoutTitleBar).setVisibility(View.GONE);
		}
	}

	/**
	 * Same newest-fix choice as generateOverlays, but it returns the Location itself, or null when
	 * neither provider has a fix. Called from doInBackground.
	 */
	private Location getUserLocation(){
		Location location = null;
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);	// mejor ubicación fix conocida GPS
		Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);		// mejor ubicación fix conocida Network

		if(locationGPS != null){
			if(locationNetwork != null){
				if(locationGPS.getTime() > locationNetwork.getTime()){
					location = locationGPS;
				}else{
					location = locationNetwork;
				}
			}else{
				location = locationGPS;
			}
		}else{
			if(locationNetwork != null){
				location = locationNetwork;
			}
		}
		return location;
	}
	
	// Marca que se presiono back para no mostrar nada al terminar la carga.
	@Override
	public void onBackPressed() {
		// The flag is set after the superclass handles back, so the running task sees it when it
		// finishes.
		super.onBackPressed();		
		backPressed = true;
	}


	/**
	 * Result 0 switches between street and satellite views and keeps satellite in step. Result 1
	 * opens a Google Maps route from the user to the first item.
	 */
	public void dialogResult(int type, int result) {
		if(result == 0){
			if(satellite){
				mapView.setStreetView(true);
				mapView.setSatellite(false); 
				satellite = false;
			}else{
				mapView.setSatellite(true);
				mapView.setStreetView(false);
				satellite = true;
			}
		}else{
			if(result == 1){
				// Only the latitude is checked for a known position; an empty list gives no
				// destination, so nothing opens.
				if(latitudeUser != -1 && !listItems.isEmpty()){
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + latitudeUser + "," + longitudeUser + "&daddr=" + listItems.get(0).getLatitude() + "," + listItems.get(0).getLongitude()));
					startActivity(intent);
				}
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Both provider subscriptions use the same listener, so removing that listener stops GPS
		// and network updates together.
		if(locationManager != null){
			locationManager.removeUpdates(locationListener);
			locationManager.removeUpdates(locationListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(locationManager == null){
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		// Interval and minimum distance for both providers come from the same resource values.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getResources().getInteger(R.integer.gps_interval), getResources().getInteger(R.integer.gps_distance), locationListener);		// me suscribo a 	GPS_PROVIDER
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, getResources().getInteger(R.integer.gps_interval), getResources().getInteger(R.integer.gps_distance), locationListener); 		// me suscribo a NETWORK_PROVIDER
	}

	private LocationListener locationListener = new LocationListener() {

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onProviderDisabled(String provider) {

		}

		// Updates the stored position even before the overlays exist. The marker moves only after
		// generateOverlays has created userLocationOverlay, and invalidate forces a redraw.
		public void onLocationChanged(Location location) {

			if(location != null){	
				latitudeUser = location.getLatitude();
				longitudeUser = location.getLongitude();

				if(userLocationOverlay != null){
					userLocationOverlay.setLatitude(latitudeUser);
					userLocationOverlay.setLongitude(longitudeUser);

					if(mapView != null){
						mapView.invalidate();
					}
				}
			}
		}       
	};
	/**
	 * Result codes: 0 success, 1 download or parse failure (message shown), -1 back was pressed
	 * (nothing shown).
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			
			maxMinLatitudeSet = false; maxMinLongitudeSet = false;

			url = extras.getString("url");
			// "type" is required in the extras; only "mapAtLocation", compared ignoring case, adds
			// the device position to the request.
			if(extras.getString("type").compareToIgnoreCase("mapAtLocation") == 0){
				Location location = getUserLocation();	// obtengo ubicación del dispositivo

				if(location != null){
					// Appended as a fresh query string, for example url?lat=40.5&lng=-3.7.
					url += "?lat=" + location.getLatitude() + "&lng=" + location.getLongitude(); 
				}
			}

			data = HttpManager.getInstance(context).httpGet(url);
			if(data == null){
				result = 1;
			}else{
				if(parseData() == false){
					result = 1;
				}else{
					// backPressed is checked only after the download and parse have finished.
					result = backPressed ? -1 : 0;
				}
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// A -1 result falls through both branches, so the views are left untouched.
			if(result == 0){
				findViewsByID();
				generateOverlays();
				createView();
			}else{
				if(result == 1){
					showMessage();
				}
			}
		}
	}
}
