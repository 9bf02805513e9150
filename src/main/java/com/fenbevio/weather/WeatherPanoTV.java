/*
 * Shows a camera location's weather screen: current readings plus up to three "today" entries and
 * three forecast entries, fetched as JSON from a URL passed in the launching intent. onCreate
 * styles the title bar and starts LoadDataTask. The task's background step downloads the text,
 * parses it into the fields below through parseData, and looks up the views through findViewsById.
 * Back on the UI thread, result 0 runs createView to fill the views and drop the loading overlay,
 * while result 1 runs showMessage instead. The parsed fields are the only state passed from the
 * background step to createView, so parseData must finish before createView reads them.
 */
package com.fenbevio.weather;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.BaseActivity;
import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.VisualConfigurationManager;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WeatherPanoTV extends BaseActivity {

	private FrameLayout frameLayoutLoading;
	private TextView textViewTitleBar;
	
	private LinearLayout linearLayoutContent;

	private TextView textViewCamName;
	private TextView textViewAltitude;
	
	private LinearLayout linearLayoutToday;
	private TextView textViewTodayHeaderText;
	private ImageView imageViewTodayWeatherIcon1;
	private TextView textViewTodayTemperature1;
	private TextView textViewTodayText1;
	private ImageView imageViewTodayWeatherIcon2;
	private TextView textViewTodayTemperature2;
	private TextView textViewTodayText2;
	private ImageView imageViewTodayWeatherIcon3;
	private TextView textViewTodayTemperature3;
	private TextView textViewTodayText3;
	
	private LinearLayout linearLayoutForecast;
	private TextView textViewForecastHeaderText;
	private ImageView imageViewForecastWeatherIcon1;
	private TextView textViewForecastTemperature1;
	private TextView textViewForecastText1;
	private ImageView imageViewForecastWeatherIcon2;
	private TextView textViewForecastTemperature2;
	private TextView textViewForecastText2;
	private ImageView imageViewForecastWeatherIcon3;
	private TextView textViewForecastTemperature3;
	private TextView textViewForecastText3;
	
	private FrameLayout frameLayoutWind;
	private TextView textViewWind;
	private FrameLayout frameLayoutSpaceWind;
	private FrameLayout frameLayoutTemperature;
	private TextView textViewTemperature;
	private FrameLayout frameLayoutSpaceTemperature;
	private FrameLayout frameLayoutHumidity;
	private TextView textViewHumidity;
	private FrameLayout frameLayoutSpaceHumidity;
	
	private JSONObject jsonObject;
	
	private String todayHeaderText;
	/**
	 * In each today slot, a null text means the slot got no item and createView leaves its views
	 * untouched. An icon of -1 means no drawable was found, and a temperature of "" means the item
	 * gave no temperature.
	 */
	private String todayText1 = null;
	private int todayWeatherIcon1 = -1;
	private String todayTemperature1 = "";
	private String todayText2 = null;
	private int todayWeatherIcon2 = -1;
	private String todayTemperature2 = "";
	private String todayText3 = null;
	private int todayWeatherIcon3 = -1;
	private String todayTemperature3 = "";
	/**
	 * The forecast slots follow the same null, -1 and "" rules as the today slots, but their
	 * temperature holds a "min/max °C" range.
	 */
	private String forecastHeaderText;
	private String forecastText1 = null;
	private int forecastWeatherIcon1 = -1;
	private String forecastTemperature1 = "";
	private String forecastText2 = null;
	private int forecastWeatherIcon2 = -1;
	private String forecastTemperature2 = "";
	private String forecastText3 = null;
	private int forecastWeatherIcon3 = -1;
	private String forecastTemperature3 = "";
	
	/**
	 * camName and altitude default to empty text, so createView can always set them. humidity,
	 * wind and temperature stay null when the JSON lacks them, and createView uses that to decide
	 * which info boxes to show.
	 */
	private String camName = "";
	private String humidity = null;
	private String wind = null;
	private String temperature = null;
	private String altitude = "";
	
	/**
	 * parseData fills these colors. Text and page background fall back to
	 * VisualConfigurationManager defaults, while the two section backgrounds come only from the
	 * JSON.
	 */
	private int textColor;
	private int todayBackgroundColor;
	private int forecastBackgroundColor;
	private int backgroundColor;
	
	private String title;
	
	private Context context;
	private VisualConfigurationManager visualConfigurationManager;
	private Bundle extras;
	private LoadDataTask loadDataTask;
	private ImageButton imageButtonTitleBar;
	private String data;
	private String url;
	private boolean hideTitleBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.weather_pano_tv);
		
		context = this;
		extras = getIntent().getExtras();
		// This intent title is displayed unless the JSON carries its own "title", which parseData
		// writes over it.
		title = extras.getString("title");
		hideTitleBar = extras.getBoolean("hideTitleBar", false);
		visualConfigurationManager = VisualConfigurationManager.getInstance(context);
		
		// adjustTitleBar looks up views in the inflated layout, so it must run after
		// setContentView.
		adjustTitleBar();
		
		imageButtonTitleBar = (ImageButton)findViewById(R.id.imageButtonTitleBar);
		// The button does not finish this activity itself. It broadcasts an intent whose action is
		// the package name plus ".FINISH_ACTION", leaving the closing to whichever receiver
		// listens for it.
		imageButtonTitleBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(getPackageName() + ".FINISH_ACTION");
				sendBroadcast(intent);			
			}
		});	
		
		// Download and parsing run off the UI thread, and the outcome comes back through
		// onPostExecute.
		loadDataTask = new LoadDataTask();
		loadDataTask.execute();
	}
	
	/**
	 * Fills the display fields from data and returns true on success. It returns false when the
	 * text is not a JSON object, or when a JSONException is raised, for example when "today" or
	 * "forecast", or their "headerText" or "backgroundColor", is missing. Fields assigned before
	 * the exception keep their new values.
	 */
	private boolean parseData(){
		
		try{
			// The text is tokenized once to test its top-level type and again to take the object.
			// A top-level array or plain value returns false without touching any field.
			if (new JSONTokener(data).nextValue() instanceof JSONObject){
				
				jsonObject = (JSONObject)new JSONTokener(data).nextValue();
				
				JSONObject todayObject = jsonObject.getJSONObject("today");
	        	todayHeaderText = todayObject.getString("headerText");
	        	todayBackgroundColor = Color.parseColor(todayObject.getString("backgroundColor"));
	        	// An absent or null "items" leaves all three today slots empty.
	        	if (!todayObject.isNull("items")){
		        	JSONArray jsonArray = todayObject.getJSONArray("items");
		        	// The slot is chosen by index: 0 and 1 fill slots one and two, and every later
		        	// index writes slot three. With five items, slot three ends up holding the
		        	// fifth.
		        	for(int i=0;i<jsonArray.length();i++){
		        		JSONObject item = jsonArray.getJSONObject(i);
		        		if (i==0){
		        			todayText1 = item.getString("text");
		        			if (!item.isNull("weatherIconNumber")){
		        				try {
		        					// The icon number names a drawable field by reflection, so
		        					// number 7 reads R.drawable.w_7. When no such field exists,
		        					// the exception is printed and the icon stays -1.
		        					todayWeatherIcon1 = R.drawable.class.getField("w_"+item.getInt("weatherIconNumber")).getInt(null);
		        				} catch (Exception e) {
		        					e.printStackTrace();
		        				} 
		        			}
		        			// getInt truncates a JSON double, so 5.7 gives "5 °C".
		        			if (!item.isNull("temperature"))
		        				todayTemperature1 = item.getInt("temperature") + " °C";
		        		} else if (i==1){
		        			todayText2 = item.getString("text");
		        			if (!item.isNull("weatherIconNumber")){
		        				try {
		        					todayWeatherIcon2 = R.drawable.class.getField("w_"+item.getInt("weatherIconNumber")).getInt(null);
		        				} catch (Exception e) {
		        					e.printStackTrace();
		        				} 
		        			}
		        			if (!item.isNull("temperature"))
		        				todayTemperature2 = item.getInt("temperature") + " °C";
		        		} else {
		        			todayText3 = item.getString("text");
		        			if (!item.isNull("weatherIconNumber")){
		        				try {
		        					todayWeatherIcon3 = R.drawable.class.getField("w_"+item.getInt("weatherIconNumber")).getInt(null);
		        				} catch (Exception e) {
		        					e.printStackTrace();
		        				} 
		        			}
		        			if (!item.isNull("temperature"))
		        				todayTemperature3 = item.getInt("temperature") + " °C";
		        		}
		        	}
	        	}
				
				JSONObject forecastObject = jsonObject.getJSONObject("forecast");
				forecastHeaderText = forecastObject.getString("headerText");
				forecastBackgroundColor = Color.parseColor(forecastObject.getString("backgroundColor"));
				if (!forecastObject.isNull("items")){
		        	JSONArray jsonArray = forecastObject.getJSONArray("items");
		        	// Forecast items use the same index rule as the today list: every index from 2
		        	// up overwrites slot three.
		        	for(int i=0;i<jsonArray.length();i++){
		        		JSONObject item = jsonArray.getJSONObject(i);
		        		if (i==0){
		        			forecastText1 = item.getString("text");
		        			if (!item.isNull("weatherIconNumber")){
		        				try {
		        					forecastWeatherIcon1 = R.drawable.class.getField("w_"+item.getInt("weatherIconNumber")).getInt(null);
		        				} catch (Exception e) {
		        					e.printStackTrace();
		        				} 
		        			}
		        			// Both bounds must be present: min -2 and max 4 give "-2/4 °C". With
		        			// only one bound, the slot keeps "".
		        			if (!item.isNull("temperatureMin") && !item.isNull("temperatureMax"))
		        				forecastTemperature1 = item.getInt("temperatureMin") + "/" + item.getInt("temperatureMax") + " °C";
		        		} else if (i==1){
		        			forecastText2 = item.getString("text");
		        			if (!item.isNull("weatherIconNumber")){
		        				try {
		        					forecastWeatherIcon2 = R.drawable.class.getField("w_"+item.getInt("weatherIconNumber")).getInt(null);
		        				} catch (Exception e) {
		        					e.printStackTrace();
		        				} 
		        			}
		        			if (!item.isNull("temperatureMin") && !item.isNull("temperatureMax"))
		        				forecastTemperature2 = item.getInt("temperatureMin") + "/" + item.getInt("temperatureMax") + " °C";
		        		} else {
		        			forecastText3 = item.getString("text");
		        			if (!item.isNull("weatherIconNumber")){
		        				try {
		        					forecastWeatherIcon3 = R.drawable.class.getField("w_"+item.getInt("weatherIconNumber")).getInt(null);
		        				} catch (Exception e) {
		        					e.printStackTrace();
		        				} 
		        			}
		        			if (!item.isNull("temperatureMin") && !item.isNull("temperatureMax"))
		        				forecastTemperature3 = item.getInt("temperatureMin") + "/" + item.getInt("temperatureMax") + " °C";
		        		}
		        	}
	        	}
				
				if (!jsonObject.isNull("camName"))
					camName = jsonObject.getString("camName");
				if (!jsonObject.isNull("altitude"))
					altitude = jsonObject.getInt("altitude") + " m";
				// A direction is appended only after a speed, so speed 12 with direction "NW"
				// gives "12 km/h NW". A direction with no speed leaves wind null.
				if (!jsonObject.isNull("windSpeed")){
					wind = jsonObject.getInt("windSpeed") + " km/h";
					if (!jsonObject.isNull("windDirection"))
						wind += " " + jsonObject.getString("windDirection");
				}
				if (!jsonObject.isNull("temperature"))
					temperature = Math.round(jsonObject.getDouble("temperature")) + " °C";
				if (!jsonObject.isNull("humidity")){
					// One decimal is always shown, so 72 gives "72.0 %" and 64.37 gives "64.4 %".
					// The decimal separator follows the default locale.
					DecimalFormat decimalFormat = new DecimalFormat("0.0");
					humidity = decimalFormat.format(jsonObject.getDouble("humidity")) + " %";
				}
				
				// The configured default is assigned first, so a missing or null "textColor" still
				// leaves a usable color.
				textColor = visualConfigurationManager.getDefaultTextColor();
				if(!jsonObject.isNull("textColor"))
					textColor = Color.parseColor(jsonObject.getString("textColor"));

				backgroundColor = visualConfigurationManager.getDefaultBackgroundColor();
				if(!jsonObject.isNull("backgroundColor"))
					backgroundColor = Color.parseColor(jsonObject.getString("backgroundColor"));
				
				if (!jsonObject.isNull("title")){
		    		title = jsonObject.getString("title");
		    	}
				
				return true;
			} else
				return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * These lookups run in doInBackground after a successful parse, so the references are set
	 * before onPostExecute calls createView.
	 */
	private void findViewsById(){
		frameLayoutLoading = (FrameLayout)findViewById(R.id.frameLayoutLoading);
		textViewTitleBar = (TextView)findViewById(R.id.textViewTitleBar);
		
		linearLayoutContent = (LinearLayout)findViewById(R.id.linearLayoutContent);
		
		textViewCamName = (TextView)findViewById(R.id.textViewCamName); 
		textViewAltitude = (TextView)findViewById(R.id.textViewAltitude);
		
		linearLayoutToday = (LinearLayout)findViewById(R.id.linearLayoutToday);
		textViewTodayHeaderText = (TextView)findViewById(R.id.textViewTodayHeaderText); 
		imageViewTodayWeatherIcon1 = (ImageView)findViewById(R.id.imageViewTodayWeatherIcon1);
		textViewTodayTemperature1 = (TextView)findViewById(R.id.textViewTodayTemperature1);
		textViewTodayText1 = (TextView)findViewById(R.id.textViewTodayText1);
		imageViewTodayWeatherIcon2 = (ImageView)findViewById(R.id.imageViewTodayWeatherIcon2);
		textViewTodayTemperature2 = (TextView)findViewById(R.id.textViewTodayTemperature2);
		textViewTodayText2 = (TextView)findViewById(R.id.textViewTodayText2);
		imageViewTodayWeatherIcon3 = (ImageView)findViewById(R.id.imageViewTodayWeatherIcon3);
		textViewTodayTemperature3 = (TextView)findViewById(R.id.textViewTodayTemperature3);
		textViewTodayText3 = (TextView)findViewById(R.id.textViewTodayText3);
		
		linearLayoutForecast = (LinearLayout)findViewById(R.id.linearLayoutForecast);
		textViewForecastHeaderText = (TextView)findViewById(R.id.textViewForecastHeaderText);
		imageViewForecastWeatherIcon1 = (ImageView)findViewById(R.id.imageViewForecastWeatherIcon1);
		textViewForecastTemperature1 = (TextView)findViewById(R.id.textViewForecastTemperature1);
		textViewForecastText1 = (TextView)findViewById(R.id.textViewForecastText1);
		imageViewForecastWeatherIcon2 = (ImageView)findViewById(R.id.imageViewForecastWeatherIcon2);
		textViewForecastTemperature2 = (TextView)findViewById(R.id.textViewForecastTemperature2);
		textViewForecastText2 = (TextView)findViewById(R.id.textViewForecastText2);
		imageViewForecastWeatherIcon3 = (ImageView)findViewById(R.id.imageViewForecastWeatherIcon3);
		textViewForecastTemperature3 = (TextView)findViewById(R.id.textViewForecastTemperature3);
		textViewForecastText3 = (TextView)findViewById(R.id.textViewForecastText3);
		
		frameLayoutWind = (FrameLayout)findViewById(R.id.frameLayoutWind);
		textViewWind = (TextView)findViewById(R.id.textViewWind);
		frameLayoutSpaceWind = (FrameLayout)findViewById(R.id.frameLayoutSpaceWind);
		frameLayoutTemperature = (FrameLayout)findViewById(R.id.frameLayoutTemperature);
		textViewTemperature = (TextView)findViewById(R.id.textViewTemperature);
		frameLayoutSpaceTemperature = (FrameLayout)findViewById(R.id.frameLayoutSpaceTemperature);
		frameLayoutHumidity = (FrameLayout)findViewById(R.id.frameLayoutHumidity);
		textViewHumidity = (TextView)findViewById(R.id.textViewHumidity);
		frameLayoutSpaceHumidity = (FrameLayout)findViewById(R.id.frameLayoutSpaceHumidity);
	}
	
	/**
	 * Writes the parsed values into the views, applying textColor to every text it fills. Slots
	 * whose text is null keep whatever the layout shows. It ends by removing the loading overlay
	 * with GONE.
	 */
	private void createView(){
		
		textViewCamName.setTextColor(textColor);
		textViewCamName.setText(camName);
		textViewAltitude.setTextColor(textColor);
		textViewAltitude.setText(altitude);
		
		linearLayoutToday.setBackgroundColor(todayBackgroundColor);
		textViewTodayHeaderText.setTextColor(textColor);
		textViewTodayHeaderText.setText(todayHeaderText);
		if (todayText1!=null) {
			imageViewTodayWeatherIcon1.setImageResource(todayWeatherIcon1);
			textViewTodayTemperature1.setTextColor(textColor);
			textViewTodayTemperature1.setText(todayTemperature1);
			textViewTodayText1.setTextColor(textColor);
			textViewTodayText1.setText(todayText1);
		}
		if (todayText2!=null) {
			imageViewTodayWeatherIcon2.setImageResource(todayWeatherIcon2);
			textViewTodayTemperature2.setTextColor(textColor);
			textViewTodayTemperature2.setText(todayTemperature2);
			textViewTodayText2.setTextColor(textColor);
			textViewTodayText2.setText(todayText2);
		}
		if (todayText3!=null) {
			imageViewTodayWeatherIcon3.setImageResource(todayWeatherIcon3);
			textViewTodayTemperature3.setTextColor(textColor);
			textViewTodayTemperature3.setText(todayTemperature3);
			textViewTodayText3.setTextColor(textColor);
			textViewTodayText3.setText(todayText3);
		}
		
		linearLayoutForecast.setBackgroundColor(forecastBackgroundColor);
		textViewForecastHeaderText.setTextColor(textColor);
		textViewForecastHeaderText.setText(forecastHeaderText);
		if (forecastText1!=null) {
			imageViewForecastWeatherIcon1.setImageResource(forecastWeatherIcon1);
			textViewForecastTemperature1.setTextColor(textColor);
			textViewForecastTemperature1.setText(forecastTemperature1);
			textViewForecastText1.setTextColor(textColor);
			textViewForecastText1.setText(forecastText1);
		}
		if (forecastText2!=null) {
			imageViewForecastWeatherIcon2.setImageResource(forecastWeatherIcon2);
			textViewForecastTemperature2.setTextColor(textColor);
			textViewForecastTemperature2.setText(forecastTemperature2);
			textViewForecastText2.setTextColor(textColor);
			textViewForecastText2.setText(forecastText2);
		}
		if (forecastText3!=null) {
			imageViewForecastWeatherIcon3.setImageResource(forecastWeatherIcon3);
			textViewForecastTemperature3.setTextColor(textColor);
			textViewForecastTemperature3.setText(forecastTemperature3);
			textViewForecastText3.setTextColor(textColor);
			textViewForecastText3.setText(forecastText3);
		}
		
		// When wind, temperature and humidity are all missing, the wind box is made invisible
		// rather than gone, so it keeps its space. Otherwise each present reading shows its box
		// and the spacer after it, and missing ones keep the visibility the layout gives them.
		if (wind==null && temperature==null && humidity==null){
			frameLayoutWind.setVisibility(View.INVISIBLE);
		} else {
			if (wind!=null){
				textViewWind.setTextColor(textColor);
				textViewWind.setText(wind);
				frameLayoutWind.setVisibility(View.VISIBLE);
				frameLayoutSpaceWind.setVisibility(View.VISIBLE);
			}
			if (temperature!=null){
				textViewTemperature.setTextColor(textColor);
				textViewTemperature.setText(temperature);
				frameLayoutTemperature.setVisibility(View.VISIBLE);
				frameLayoutSpaceTemperature.setVisibility(View.VISIBLE);
			}
			if (humidity!=null){
				textViewHumidity.setTextColor(textColor);
				textViewHumidity.setText(humidity);
				frameLayoutHumidity.setVisibility(View.VISIBLE);
				frameLayoutSpaceHumidity.setVisibility(View.VISIBLE);
			}
		}
		
		// title is either the intent's value or the JSON override set in parseData.
		textViewTitleBar.setText(title);
        linearLayoutContent.setBackgroundColor(backgroundColor);
		
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Runs when the download or parse fails. It swaps the loading indicator for the message view,
	 * and frameLayoutLoading is not hidden here.
	 */
	private void showMessage(){
		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
		findViewById(R.id.textViewMessage).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Result codes: 0 means parsed and ready, 1 means no data or a failed parse, and -1 means
	 * backPressed was set, in which case onPostExecute does nothing.
	 */
	private class LoadDataTask extends AsyncTask<Void,Void,Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			// The url is read from the intent extras each time the task runs.
			extras = getIntent().getExtras();
	        url = extras.getString("url");
			// A null response counts as failure and leads to showMessage.
			data = HttpManager.getInstance(context).httpGet(url);
			if (data == null)
				return 1;
			else {
				if (parseData()){
					findViewsById();
					// backPressed is checked only after a successful parse. When it is set, -1
					// makes onPostExecute skip both createView and showMessage.
					if (backPressed)
						return -1;
					return 0;
				} else 
					return 1;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0)
				createView();
			else if (result == 1)
				showMessage();
		}
	}
	
	/**
	 * When shown, the title bar takes its background, title color, size in dip and optional bold
	 * from VisualConfigurationManager. When hidden, it is set to GONE so it takes no space. The
	 * textViewTitleBar found here is looked up again in findViewsById.
	 */
	private void adjustTitleBar(){
    	if (!hideTitleBar){
			findViewById(R.id.frameLayoutTitleBar).setBackgroundColor(visualConfigurationManager.getNavBarBackgroundColor());
			textViewTitleBar = (TextView)findViewById(R.id.textViewTitleBar);
			textViewTitleBar.setTextColor(visualConfigurationManager.getNavBarTitleColor());
			textViewTitleBar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, visualConfigurationManager.getNavBarTitleSize());
			if (visualConfigurationManager.getNavBarTitleBold())
				textViewTitleBar.setTypeface(textViewTitleBar.getTypeface(), Typeface.BOLD);
    	} else
			findViewById(R.id.frameLayoutTitleBar).setVisibility(View.GONE);
	}
}
