/*
 * Downloads weather JSON from the "url" extra on a background task and shows it in a list under
 * the title taken from the same response. Parsing builds the rows in a fixed order: one "current"
 * row, one row per "today" entry, an empty separator row, then one row per "forecast" entry; a
 * WeatherAdapter wraps them. Background work returns 0, 1 or -1, and onPostExecute on the main
 * thread attaches the adapter for 0, shows the message view for 1 and does nothing for -1. The
 * title-bar button sends a broadcast whose action is the package name followed by
 * ".FINISH_ACTION".
 */
package com.fenbevio.weather;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.BaseActivity;
import com.fenbevio.adapter.WeatherAdapter;
import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.item.WeatherItem;
import com.fenbevio.manager.HttpManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Weather extends BaseActivity
{
	private Context context;
	private Bundle extras;
	private LoadDataTask loadDataTask;
	private FrameLayout frameLayoutLoading;
	private String url;
	private String data;
	private JSONObject jsonObject;
	private ImageButton imageButtonTitleBar;
	private TextView textViewTitleBar;

	private String title;

    private ListView listView;
    private ArrayList<WeatherItem> listWeatherItems;
    private WeatherAdapter weatherAdapter;
    private SimpleDateFormat simpleDateFormatDate;
	private SimpleDateFormat simpleDateFormatTime;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.weather);
		context=this;
        imageButtonTitleBar=(ImageButton)findViewById(R.id.imageButtonTitleBar);
        imageButtonTitleBar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent=new Intent();
				// The action string is built from the running package name, so only receivers
				// registered for that exact action see it.
				intent.setAction(getPackageName()+".FINISH_ACTION");
				sendBroadcast(intent);
			}
		});

		loadDataTask=new LoadDataTask();
		loadDataTask.execute();
	}
	

    private class LoadDataTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... arg0)
		{
			// Extras are read on the background thread; a missing "url" extra or missing extras
			// bundle is not handled here.
			extras=getIntent().getExtras();
			url =extras.getString("url");
			data=HttpManager.getInstance(context).httpGet(url);
			if(data==null)
			{
				// A null download result is reported as 1, the same code as a parse failure.
				return 1;
			}
			else
			{
				if(parseData())
				{
					findViewsById();
					// Returns -1 after a successful parse if back was pressed, so onPostExecute
					// builds nothing.
					if(backPressed)
					{
						return -1;
					}
					else
					{
						return 0;
					}
				}
				else
				{
					return 1;
				}
			}
		}

		/**
		 * Any missing required key ("title", "weather", "current", "today", "forecast", or a
		 * number or time field) throws JSONException, which makes the whole parse return false;
		 * only icon lookups and time or date parse failures are tolerated per field.
		 */
		private boolean parseData()
		{
            try
            {
                if(new JSONTokener(data).nextValue() instanceof JSONObject)
                {
                    simpleDateFormatDate=new SimpleDateFormat("yyyy-MM-dd");
                    // Times must include milliseconds; for example "18:42:00.000" parses and is
                    // then reformatted as a short time in the device locale, such as 6:42 PM in a
                    // US locale.
                    simpleDateFormatTime=new SimpleDateFormat("HH:mm:ss.SSS");

                    jsonObject=(JSONObject) new JSONTokener(data).nextValue();

                    title=jsonObject.getString("title");
                    // From here jsonObject points at the nested "weather" object, not the response
                    // root.
                    jsonObject=jsonObject.getJSONObject("weather");

                    listWeatherItems=new ArrayList<WeatherItem>();
                    
                    JSONObject tempJsonObject=jsonObject.getJSONObject("current");

                    int weatherIcon=-1;
                    try
                    {
                        // weather icons are drawables named "w" followed by the icon number
                        weatherIcon=R.drawable.class.getField("w"+tempJsonObject.getInt("weatherIconNumber")).getInt(null);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                    int windIcon=-1;
                    try
                    {
                    	// The direction is lower-cased before the lookup, so "NE" resolves
                    	// wind_ne.
                    	windIcon=R.drawable.class.getField("wind_"+tempJsonObject.getString("windDirection").toLowerCase()).getInt(null);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    
            		String sunSet=null;
                    try
                    {
                    	// Only a ParseException is caught here; a missing "sunSet" key throws
                    	// JSONException and fails the whole parse, while a badly formatted value
                    	// leaves sunSet null.
                    	sunSet=DateFormat.getTimeInstance(DateFormat.SHORT).format(simpleDateFormatTime.parse(tempJsonObject.getString("sunSet")));
                    }
                    catch(ParseException e)
                    {
                        e.printStackTrace();
                    }
                    
                    String sunRise=null;
                    try
                    {
                    	sunRise=DateFormat.getTimeInstance(DateFormat.SHORT).format(simpleDateFormatTime.parse(tempJsonObject.getString("sunRise")));
                    }
                    catch(ParseException e)
                    {
                        e.printStackTrace();
                    }

                    String date=null;
                    try
                    {
                        // The date uses the long FULL style of the device locale, which normally
                        // includes the weekday and month name.
                        date=DateFormat.getDateInstance(DateFormat.FULL).format(simpleDateFormatDate.parse(tempJsonObject.getString("date")));
                    }
                    catch(ParseException e)
                    {
                        e.printStackTrace();
                    }

                    // The current row appends " °C" to the integer temperature and " km/h" to the
                    // wind speed as a double, so a speed of 12 becomes "12.0 km/h"; its type tag
                    // is "current".
                    WeatherItem weatherItem=new WeatherItem(weatherIcon, null, null, date, tempJsonObject.getInt("temperature")+" \u00B0C", null, sunSet, sunRise, tempJsonObject.getDouble("windSpeed")+" km/h", windIcon, "current");
                    listWeatherItems.add(weatherItem);

                    JSONArray jsonArray=jsonObject.getJSONArray("today");
                    for(int i=0;i<jsonArray.length();i++)
                    {
                        tempJsonObject=jsonArray.getJSONObject(i);

                        weatherIcon=-1;
                        try
                        {
                            weatherIcon=R.drawable.class.getField("w"+tempJsonObject.getInt("weatherIconNumber")).getInt(null);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        
                        String from="";
                        try
                        {
                        	// An unparseable time leaves from or to as an empty string, so the
                        	// range still renders, for example "-7:00 PM".
                        	from=DateFormat.getTimeInstance(DateFormat.SHORT).format(simpleDateFormatTime.parse(tempJsonObject.getString("from")));
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }

                        String to="";
                        try
                        {
                        	to=DateFormat.getTimeInstance(DateFormat.SHORT).format(simpleDateFormatTime.parse(tempJsonObject.getString("to")));
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }

                        // Today rows carry only an icon, a temperature with a bare degree sign and
                        // a from-to range, tagged "today".
                        weatherItem=new WeatherItem(weatherIcon, null, null, null, tempJsonObject.getInt("temperature")+"°", from+"-"+to, null, null, null, -1, "today");
                        listWeatherItems.add(weatherItem);
                    }
                    
                    // empty item separating today's entries from the forecast
                    weatherItem=new WeatherItem(-1, null, null, null, null, null, null, null, null, -1, "");
                    listWeatherItems.add(weatherItem);
                    
                    jsonArray=jsonObject.getJSONArray("forecast");
                    for(int i=0;i<jsonArray.length();i++)
                    {
                        tempJsonObject=jsonArray.getJSONObject(i);

                        weatherIcon=-1;
                        try
                        {
                            weatherIcon=R.drawable.class.getField("w"+tempJsonObject.getInt("weatherIconNumber")).getInt(null);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        date=null;
                        try
                        {
                            date=DateFormat.getDateInstance(DateFormat.FULL).format(simpleDateFormatDate.parse(tempJsonObject.getString("date")));
                        }
                        catch(ParseException e)
                        {
                            e.printStackTrace();
                        }

                        // Forecast rows hold day and night temperatures and the full date, tagged
                        // "forecast"; every forecast row shares the date and icon handling of the
                        // current row.
                        weatherItem=new WeatherItem(weatherIcon, tempJsonObject.getInt("temperatureDay")+"°", tempJsonObject.getInt("temperatureNight")+"°", date, null, null, null, null, null, -1, "forecast");
                        listWeatherItems.add(weatherItem);
                    }
                    // The adapter is built here so that createView only has to attach it to the
                    // list.
                    weatherAdapter=new WeatherAdapter(context, listWeatherItems);
                    return true;
                }
                else
                {
                    return false;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return false;
		}

		private void findViewsById()
		{
			// These views are looked up only after a successful parse, and createView relies on
			// them being set.
			frameLayoutLoading=(FrameLayout)findViewById(R.id.frameLayoutLoading);
			listView=(ListView)findViewById(R.id.listView);
			textViewTitleBar=(TextView)findViewById(R.id.textViewTitleBar);
		}

		@Override
        protected void onPostExecute(Integer result)
        {
			if(result==0)
			{
				createView();
			}
			else if(result==1)
			{
				showMessage();
			}
        }

        private void createView()
        {
            textViewTitleBar.setText(title);
            listView.setAdapter(weatherAdapter);
            // Hiding the loading overlay reveals the filled list.
            frameLayoutLoading.setVisibility(View.GONE);
        }

        private void showMessage()
        {
            // Replaces the loading indicator with the message view; the overlay itself stays
            // visible.
            findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
            findViewById(R.id.textViewMessage).setVisibility(View.VISIBLE);
        }
	}
}
