/*
 * Loads a JSON screen description from the "url" extra on a background task and turns each entry
 * of its "topLevelScreens" array into a tab of this TabHost activity. The "visualConfig" block is
 * written to shared preferences before the tab-bar colours are read. The task's integer result
 * picks the UI step on the main thread: 0 builds the tabs, 1 shows the message view, and -1 (back
 * already pressed) leaves the screen as it is. The tab listener and createTab share the
 * previous-selection fields so only one tab is tinted at a time.
 */
package com.fenbevio.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.fenbevio.BaseTabActivity;
import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.item.TabItem;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.VisualConfigurationManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Tabs extends BaseTabActivity
{
	private Context context;
	private Bundle extras;
	private LoadDataTask loadDataTask;
	private String url;
	private String data;
	private JSONObject jsonObject;
	private ArrayList<TabItem> listTabItems;
	private FrameLayout frameLayoutLoading;
	private TextView textViewTitleBar;
	private TabHost tabHost;
	private TabWidget tabWidget;
	private VisualConfigurationManager visualConfigurationManager;
	private int selectionColor;
	private int backgroundColor;
	/**
	 * The title and icon views of the tinted tab, kept so the next tab change can reset them to
	 * the foreground colour.
	 */
	private ImageView imageViewIconPrev = null;
	private TextView textViewTitlePrev = null;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tabs);
		context=this;
		extras=getIntent().getExtras();
		// The caller's intent must carry extras; createView passes this same flag to every child
		// screen it opens.
		if(extras.getBoolean("disableResponsiveness"))
		{
			setResponsive(false);
		}
		visualConfigurationManager=VisualConfigurationManager.getInstance(context);
		// Styles the title bar from the configuration already available before the download;
		// createView styles it again after parsing.
		if(visualConfigurationManager!=null)
		{
			adjustTitleBar();
		}
		loadDataTask=new LoadDataTask();
		loadDataTask.execute();
	}
	
	private void findViewsById()
	{
		frameLayoutLoading=(FrameLayout)findViewById(R.id.frameLayoutLoading);
		textViewTitleBar=(TextView)findViewById(R.id.textViewTitleBar);
		tabWidget=(TabWidget)findViewById(android.R.id.tabs);
	}
	
	private boolean parseData()
	{
		try
		{
			// The text is parsed once to test that the top level is an object and parsed again to
			// read it, so a top-level array or plain value returns false.
			if(new JSONTokener(data).nextValue() instanceof JSONObject)
			{
				listTabItems=new ArrayList<TabItem>();
				jsonObject=(JSONObject)new JSONTokener(data).nextValue();

				// getJSONObject throws when "visualConfig" is missing, so the whole parse fails
				// and the message view is shown.
				JSONObject visualConfigJsonObject=jsonObject.getJSONObject("visualConfig");
				SharedPreferences sharedPreferences=context.getSharedPreferences("visualConfig", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor=sharedPreferences.edit();
				editor.putString("visualConfig", visualConfigJsonObject.toString());
				// commit writes synchronously, so the new configuration is stored before the
				// manager is fetched again on the next line.
				editor.commit();
				visualConfigurationManager=VisualConfigurationManager.getInstance(context);
				// Without a "tabBar" entry both colours keep their field default of 0.
				if(!visualConfigJsonObject.isNull("tabBar"))
				{
					selectionColor=visualConfigurationManager.getTabBarSelectionColor();
					backgroundColor=visualConfigurationManager.getTabBarBackgroundColor();
				}
				
				JSONArray jsonArray=jsonObject.getJSONArray("topLevelScreens");
				for(int i=0;i<jsonArray.length();i++)
				{
					JSONObject tempJsonObject=jsonArray.getJSONObject(i);
					String title="";
					if(!tempJsonObject.isNull("title"))
					{
						// Missing or null titles stay as the empty string, and type and url below
						// stay null.
						title=tempJsonObject.getString("title");
					}
					int icon=-1;
					try
					{
						// the drawable is looked up by the icon's file name without extension
						icon=R.drawable.class.getField(tempJsonObject.getString("icon").split("\\.")[0]).getInt(null);
					}
					catch(Exception e)
					{
						// A missing key or an icon name with no matching drawable field leaves the
						// icon at -1, which createView treats as no icon.
						e.printStackTrace();
					}
					String type=null;
					if(!tempJsonObject.isNull("type"))
					{
						type=tempJsonObject.getString("type");
					}
					String url=null;
					if(!tempJsonObject.isNull("url"))
					{
						url=tempJsonObject.getString("url");
					}
					TabItem tabItem=new TabItem(title, icon, type, url);
					listTabItems.add(tabItem);
				}
				// An empty "topLevelScreens" array still counts as success and produces no tabs.
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	private void createView()
	{
		tabHost=getTabHost();
		tabWidget.setBackgroundColor(backgroundColor);
		
		boolean active=true;
		
		for(int i=0;i<listTabItems.size();i++)
		{
			TabItem tabItem=listTabItems.get(i);
			// Only items for which TypeManager returns an intent become tabs, so tab positions can
			// differ from list positions.
			Intent intent=TypeManager.getInstance(context).getIntent(tabItem.getType(), tabItem.getUrl(),-1, tabItem.getTitle(), null, null, null, null, -1.0, -1.0, null);
			if(intent!=null)
			{
				// Child screens are told to hide their own title bar, since this activity's title
				// bar shows the current tab title.
				intent.putExtra("hideTitleBar",true);
				intent.putExtra("disableResponsiveness",true);
				Drawable icon=null;
				if(tabItem.getIcon()!=-1)
				{
					icon=getResources().getDrawable(tabItem.getIcon());
				}
				// the tab tag is the index into listTabItems
				TabHost.TabSpec tabSpec=tabHost.newTabSpec(i+"").setIndicator(createTab(tabItem.getTitle(), icon, active)).setContent(intent);
				// The first tab actually added is drawn selected and sets the initial title, even
				// if earlier list items were skipped.
				if(active)
				{
					active=false;
					textViewTitleBar.setText(tabItem.getTitle());
				}
				tabHost.addTab(tabSpec);
			}
		}
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				if(imageViewIconPrev!=null)
				{
					// Resets the previously selected tab before tinting the new one.
					textViewTitlePrev.setTextColor(getResources().getColor(R.color.tab_bar_foreground));
					imageViewIconPrev.setColorFilter(getResources().getColor(R.color.tab_bar_foreground));
				}
				
				TextView textViewTitle=(TextView)tabHost.getCurrentTabView().findViewById(R.id.textViewTitle);
				ImageView imageViewIcon=(ImageView)tabHost.getCurrentTabView().findViewById(R.id.imageViewIcon);
				textViewTitle.setTextColor(selectionColor);
				imageViewIcon.setColorFilter(selectionColor, PorterDuff.Mode.SRC_ATOP);
				textViewTitlePrev=textViewTitle;
				imageViewIconPrev=imageViewIcon;
				// The tag holds the list index, so a tab built from item 3 after item 1 was
				// skipped still shows item 3's title.
				textViewTitleBar.setText(listTabItems.get(Integer.parseInt(tabHost.getCurrentTabTag())).getTitle());
			}
		});
		// Restyles the title bar with the configuration stored during parsing.
		adjustTitleBar();
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	private void showMessage()
	{
		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
		findViewById(R.id.textViewMessage).setVisibility(View.VISIBLE);
	}
	
	private class LoadDataTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... arg0)
		{
			url=extras.getString("url");
			data=HttpManager.getInstance(context).httpGet(url);
			if(data==null)
			{
				// 1 covers both a failed download and a parse failure; onPostExecute shows the
				// message view for it.
				return 1;
			}
			else
			{
				if(parseData())
				{
					findViewsById();
					if(backPressed)
					{
						// -1 matches neither branch of onPostExecute, so nothing is built after
						// the user has left.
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
	}
	
	private void adjustTitleBar()
	{
		findViewById(R.id.frameLayoutTitleBar).setBackgroundColor(visualConfigurationManager.getNavBarBackgroundColor());
		// The title view is looked up here because this can run from onCreate, before
		// findViewsById has set it.
		textViewTitleBar=(TextView)findViewById(R.id.textViewTitleBar);
		textViewTitleBar.setTextColor(visualConfigurationManager.getNavBarTitleColor());
		textViewTitleBar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, visualConfigurationManager.getNavBarTitleSize());
		if(visualConfigurationManager.getNavBarTitleBold())
		{
			// Adds bold to whatever typeface the view already has.
			textViewTitleBar.setTypeface(textViewTitleBar.getTypeface(),Typeface.BOLD);
		}
	}
	
	private View createTab(String text, Drawable icon, boolean active)
	{
		// Each call inflates a separate indicator view for one tab.
		View view=LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab,null);
	    TextView textViewTitle=(TextView)view.findViewById(R.id.textViewTitle);
	    ImageView imageViewIcon=(ImageView)view.findViewById(R.id.imageViewIcon);
	    imageViewIcon.setImageDrawable(icon);
	    textViewTitle.setText(text);
	    if(active)
	    {
	    	textViewTitle.setTextColor(selectionColor);
	    	imageViewIcon.setColorFilter(selectionColor, PorterDuff.Mode.SRC_ATOP);
	    	// Recording the first tab as previous lets the first tab change reset its tint.
	    	textViewTitlePrev=textViewTitle;
	    	imageViewIconPrev=imageViewIcon;
	    }
	    return view;
	}
}
