// The handset stand-in: runs the app in Robolectric as a phone would. It starts activities of this
// package that the app starts, prints intents for other apps, drops finished activities, shows
// toasts and dialogs, plays started videos to their end, and reads or taps the screen by its texts.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

public class Device
{
	public final Application app = RuntimeEnvironment.getApplication();
	/** Intents the app handed to other apps, in order. */
	public final List<Intent> handedOff = new ArrayList<Intent>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, ActivityController<? extends Activity>> tabScreens = new HashMap<String, ActivityController<? extends Activity>>();
	private final PrintStream out;
	private int toastsSeen;

	public Device(PrintStream out)
	{
		this.out = out;
	}

	/** The device's last known location, as the settings latitude and longitude give it. */
	public void setLocation(double latitude, double longitude)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	public Activity launch()
	{
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public Activity start(Intent intent)
	{
		// The old top is paused and stopped before the new activity is created, whereas Android
		// stops it only after the new one is shown.
		hideTop();
		stack.add(build(intent));
		follow();
		return top().get();
	}

	@SuppressWarnings("unchecked")
	private ActivityController<? extends Activity> build(Intent intent)
	{
		try
		{
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup();
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private ActivityController<? extends Activity> top()
	{
		return stack.get(stack.size() - 1);
	}

	/** The activity on the screen; for Tabs, the current tab's screen. */
	public Activity screen()
	{
		if (stack.isEmpty())
		{
			return null;
		}
		Activity activity = top().get();
		ActivityController<? extends Activity> tab = currentTab(activity);
		return tab != null ? tab.get() : activity;
	}

	public List<Activity> activities()
	{
		List<Activity> activities = new ArrayList<Activity>();
		for (ActivityController<? extends Activity> controller : stack)
		{
			activities.add(controller.get());
		}
		return activities;
	}

	private ActivityController<? extends Activity> currentTab(Activity activity)
	{
		TabHost tabHost = tabHost(activity);
		try
		{
			if (tabHost == null || shadowOf(tabHost).getCurrentTabSpec() == null)
			{
				return null;
			}
		}
		catch (IndexOutOfBoundsException noTabs)
		{
			return null;
		}
		String key = System.identityHashCode(activity) + "/" + tabHost.getCurrentTabTag();
		if (!tabScreens.containsKey(key))
		{
			// Tab screens are built here, lazily, the first time their tab is current, because
			// Robolectric's TabHost does not start a tab's content intent. One screen is kept per
			// activity and tab tag.
			tabScreens.put(key, build(shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent()));
		}
		return tabScreens.get(key);
	}

	/** The top activity, with its current tab's screen, leaves the screen. */
	private void hideTop()
	{
		if (!stack.isEmpty())
		{
			ActivityController<? extends Activity> tab = currentTab(top().get());
			if (tab != null)
			{
				tab.pause().stop();
			}
			top().pause().stop();
		}
	}

	/** The tab host that a TabActivity adds its tabs to. */
	private static TabHost tabHost(Activity activity)
	{
		return activity instanceof android.app.TabActivity ? ((android.app.TabActivity) activity).getTabHost() : null;
	}

	/** Starts what the app asked for and drops what finished, until nothing changes. */
	private void follow()
	{
		for (boolean changed = true; changed;)
		{
			changed = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedActivity()) != null)
			{
				// Only intents naming a component of this package are started. Anything else,
				// implicit intents included, is recorded in handedOff and printed, never resolved
				// to another app as a phone would.
				if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName()))
				{
					hideTop();
					stack.add(build(intent));
				}
				else
				{
					handedOff.add(intent);
					out.println("-> other app: " + describe(intent));
				}
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--)
			{
				if (stack.get(i).get().isFinishing())
				{
					boolean wasTop = i == stack.size() - 1;
					ActivityController<? extends Activity> finished = stack.remove(i);
					if (!finished.get().isDestroyed())
					{
						finished.pause().stop().destroy();
					}
					if (wasTop && !stack.isEmpty())
					{
						top().restart().resume();
						ActivityController<? extends Activity> tab = currentTab(top().get());
						if (tab != null)
						{
							tab.restart().resume();
						}
					}
					changed = true;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static String describe(Intent intent)
	{
		StringBuilder text = new StringBuilder("action=" + intent.getAction());
		if (intent.getData() != null)
		{
			text.append(" data=").append(intent.getData());
		}
		if (intent.getType() != null)
		{
			text.append(" type=").append(intent.getType());
		}
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			for (String key : new java.util.TreeSet<String>(extras.keySet()))
			{
				Object value = extras.get(key);
				text.append(' ').append(key).append('=').append(value instanceof String[] ? String.join(",", (String[]) value)
						: value instanceof Intent ? "[" + describe((Intent) value) + "]" : String.valueOf(value));
			}
		}
		return text.toString();
	}

	/** Lets time pass (at least minimum ms) until background work settles; started videos play to their end. */
	public void idle(long minimum)
	{
		idle(minimum, true);
	}

	private void idle(long minimum, boolean play)
	{
		// Only a video that was playing when the time began plays to its end in it.
		List<View> playing = play ? startedVideos() : new ArrayList<View>();
		long quiet = System.currentTimeMillis();
		long begin = System.currentTimeMillis();
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		while (System.currentTimeMillis() - begin < 15000)
		{
			follow();
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
			if (busy)
			{
				quiet = System.currentTimeMillis();
			}
			else if (System.currentTimeMillis() - begin >= minimum && System.currentTimeMillis() - quiet >= 150)
			{
				if (!play || !playVideos(playing))
				{
					break;
				}
				quiet = System.currentTimeMillis();
			}
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		follow();
	}

	/** Lets background work settle. */
	public void idle()
	{
		idle(0, false);
	}

	private List<View> startedVideos()
	{
		List<View> started = new ArrayList<View>();
		Activity activity = screen();
		for (View view : activity == null ? new ArrayList<View>() : views(activity.getWindow().getDecorView()))
		{
			if (view instanceof VideoView && view.isShown() && shadowOf((VideoView) view).getCurrentVideoState() == ShadowVideoView.START)
			{
				started.add(view);
			}
		}
		return started;
	}

	/** A started video plays to its end, or fails when its source can't be read. */
	private boolean playVideos(List<View> playing)
	{
		boolean played = false;
		for (View view : startedVideos())
		{
			if (playing.contains(view))
			{
				ShadowVideoView video = shadowOf((VideoView) view);
				((VideoView) view).stopPlayback();
				if (readable(video.getVideoURIString()))
				{
					if (video.getOnCompletionListener() != null)
					{
						video.getOnCompletionListener().onCompletion(null);
					}
				}
				else if (video.getOnErrorListener() != null)
				{
					// Errors likewise reach the listener with a null player.
					video.getOnErrorListener().onError(null, 1, 0);
				}
				played = true;
			}
		}
		follow();
		return played;
	}

	private static boolean readable(String uri)
	{
		// A uri that is not http counts as readable without being opened. For http, only a 200
		// response counts as playable.
		if (uri == null || !uri.startsWith("http"))
		{
			return uri != null;
		}
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(5000);
			boolean ok = connection.getResponseCode() == 200;
			connection.disconnect();
			return ok;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private static List<View> views(View root)
	{
		List<View> views = new ArrayList<View>();
		views.add(root);
		if (root instanceof ViewGroup && !(root instanceof AdapterView))
		{
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				views.addAll(views(((ViewGroup) root).getChildAt(i)));
			}
		}
		return views;
	}

	private Dialog dialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	// ------------------------------------------------------------- reading the screen

	/** The screen as text: activity, then its visible texts top to bottom, rows, pins, dialog, toasts. */
	public String read()
	{
		StringBuilder text = new StringBuilder();
		if (stack.isEmpty())
		{
			text.append("(home screen)\n");
		}
		else
		{
			Activity activity = top().get();
			text.append("== ").append(activity.getClass().getSimpleName()).append('\n');
			if (tabHost(activity) != null)
			{
				texts(tabHost(activity), "", text);
			}
			texts(activity.getWindow().getDecorView(), "", text);
			ActivityController<? extends Activity> tab = currentTab(activity);
			if (tab != null)
			{
				text.append("== tab: ").append(tab.get().getClass().getSimpleName()).append('\n');
				texts(tab.get().getWindow().getDecorView(), "", text);
			}
			Dialog dialog = dialog();
			if (dialog != null)
			{
				text.append("== dialog\n");
				texts(dialog.getWindow().getDecorView(), "", text);
			}
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++)
		{
			// A custom toast shows its view's texts; a plain one, its text.
			Toast toast = toasts.get(toastsSeen);
			StringBuilder toastText = new StringBuilder();
			if (toast.getView() != null)
			{
				texts(toast.getView(), "", toastText);
			}
			else
			{
				toastText.append(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			}
			text.append("toast: ").append(toastText.toString().trim()).append('\n');
		}
		return text.toString();
	}

	private void texts(View view, String indent, StringBuilder text)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TabHost)
		{
			TabHost tabHost = (TabHost) view;
			List<View> indicators = new ArrayList<View>();
			for (Map.Entry<String, String> tab : tabs(tabHost).entrySet())
			{
				text.append(indent).append(tab.getKey().equals(tabHost.getCurrentTabTag()) ? "[tab*] " : "[tab] ").append(tab.getValue()).append('\n');
				indicators.add(shadowOf(shadowOf(tabHost).getSpecByTag(tab.getKey())).getIndicatorAsView());
			}
			// Robolectric's TabHost holds the tabs' indicators itself; its other views are read as usual.
			for (int i = 0; i < tabHost.getChildCount(); i++)
			{
				if (!indicators.contains(tabHost.getChildAt(i)))
				{
					texts(tabHost.getChildAt(i), indent, text);
				}
			}
			return;
		}
		if (view instanceof EditText)
		{
			EditText editText = (EditText) view;
			text.append(indent).append("[edit: ").append(editText.getText().length() > 0 ? editText.getText() : editText.getHint()).append("]\n");
		}
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			text.append(indent).append(((TextView) view).getText()).append('\n');
		}
		else if (view instanceof ImageView && name(view) != null)
		{
			text.append(indent).append('[').append(name(view)).append("]\n");
		}
		else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() != null
				&& shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() <= 0)
		{
			text.append(indent).append("[image]\n");
		}
		if (view instanceof android.webkit.WebView)
		{
			text.append(indent).append("web: ").append(shadowOf((android.webkit.WebView) view).getLastLoadedUrl()).append('\n');
		}
		if (view instanceof VideoView)
		{
			text.append(indent).append("video: ").append(shadowOf((VideoView) view).getVideoURIString()).append('\n');
		}
		if (view instanceof MapView)
		{
			MapView mapView = (MapView) view;
			text.append(indent).append("map: zoom ").append(mapView.getZoomLevel()).append(mapView.isSatellite() ? ", satellite" : "")
					.append(mapView.isStreetView() ? ", streets" : "").append(", centre ").append(mapView.getMapCenter().getLatitudeE6() / 1E6)
					.append(',').append(mapView.getMapCenter().getLongitudeE6() / 1E6).append('\n');
			for (Overlay overlay : mapView.getOverlays())
			{
				if (overlay instanceof ItemizedOverlay)
				{
					for (int i = 0; i < ((ItemizedOverlay<?>) overlay).size(); i++)
					{
						text.append(indent).append("pin: ").append(((ItemizedOverlay<?>) overlay).getItem(i).getTitle()).append('\n');
					}
				}
				else
				{
					text.append(indent).append("overlay: ").append(overlay.getClass().getSimpleName()).append('\n');
				}
			}
		}
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null)
		{
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
			{
				StringBuilder row = new StringBuilder();
				texts(list.getAdapter().getView(i, null, list), "", row);
				text.append(indent).append("- ").append(row.toString().trim().replace("\n", " | ")).append('\n');
			}
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				texts(((ViewGroup) view).getChildAt(i), indent, text);
			}
		}
	}

	// ------------------------------------------------------------- acting on the screen

	/** Taps the visible view, list row, tab, dialog row or map pin titled text; false when none is. */
	public boolean tap(String text)
	{
		boolean done = false;
		if (stack.isEmpty())
		{
			return false;
		}
		Dialog dialog = dialog();
		if (dialog != null)
		{
			done = tapIn(dialog.getWindow().getDecorView(), text);
		}
		else
		{
			Activity activity = top().get();
			TabHost tabHost = tabHost(activity);
			Activity screen = screen();
			if (screen != activity && tapIn(screen.getWindow().getDecorView(), text))
			{
				done = true;
			}
			else if (tabHost != null && tapTab(tabHost, text))
			{
				currentTab(activity);
				done = true;
			}
			else
			{
				done = tapIn(activity.getWindow().getDecorView(), text);
			}
		}
		idle();
		return done;
	}

	private boolean tapTab(TabHost tabHost, String text)
	{
		for (Map.Entry<String, String> tab : tabs(tabHost).entrySet())
		{
			if (tab.getValue().equals(text))
			{
				tabHost.setCurrentTabByTag(tab.getKey());
				return true;
			}
		}
		return false;
	}

	/** Tag and title of each tab, in order; Tabs tags them by index, with gaps where it dropped one. */
	private Map<String, String> tabs(TabHost tabHost)
	{
		Map<String, String> tabs = new java.util.LinkedHashMap<String, String>();
		for (int i = 0; i < 100; i++)
		{
			TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(String.valueOf(i));
			if (spec != null)
			{
				StringBuilder title = new StringBuilder();
				texts(shadowOf(spec).getIndicatorAsView(), "", title);
				tabs.put(spec.getTag(), title.toString().trim());
			}
		}
		return tabs;
	}

	private static boolean titled(View view, String text)
	{
		return (view instanceof TextView && !(view instanceof EditText) && text.contentEquals(((TextView) view).getText()))
				|| (view instanceof ImageView && text.equals(name(view)));
	}

	/** An image's description, or for an image button without one, its drawable's resource name. */
	private static String name(View view)
	{
		if (view.getContentDescription() != null)
		{
			return view.getContentDescription().toString();
		}
		ImageView image = (ImageView) view;
		try
		{
			int id = shadowOf(image.getDrawable()).getCreatedFromResId();
			return view instanceof android.widget.ImageButton && id > 0 ? view.getResources().getResourceEntryName(id) : null;
		}
		catch (RuntimeException noResource)
		{
			return null;
		}
	}

	/** Looks from the topmost view down, as a finger meets them. */
	private boolean tapIn(View root, String text)
	{
		List<View> views = views(root);
		java.util.Collections.reverse(views);
		for (View view : views)
		{
			if (!view.isShown())
			{
				continue;
			}
			if (titled(view, text) && click(view, root))
			{
				return true;
			}
		}
		for (View view : views)
		{
			if (!view.isShown())
			{
				continue;
			}
			if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null && tapRow((AdapterView<?>) view, text))
			{
				return true;
			}
			if (view instanceof MapView && tapPin((MapView) view, text))
			{
				return true;
			}
		}
		return false;
	}

	/** Clicks the nearest clicking view at or above view, up to root. */
	private static boolean click(View view, View root)
	{
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
		{
			if (v.hasOnClickListeners() || shadowOf(v).getOnTouchListener() != null)
			{
				if (shadowOf(v).getOnTouchListener() != null)
				{
					// A touch listener sees only an ACTION_DOWN at 0,0, after which performClick
					// runs directly. A real tap delivers DOWN and UP at the touched point through
					// dispatchTouchEvent.
					shadowOf(v).getOnTouchListener().onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
				}
				v.performClick();
				return true;
			}
			if (v == root)
			{
				break;
			}
		}
		return false;
	}

	private boolean tapRow(AdapterView<?> list, String text)
	{
		int count = list.getAdapter().getCount();
		int first = Math.max(0, list.getSelectedItemPosition());
		for (int n = 0; n < count; n++)
		{
			// Rows are rebuilt from the adapter rather than taken from the screen, so a row
			// scrolled out of view can still be tapped. The search begins at the selected row.
			int i = (first + n) % count;
			View row = list.getAdapter().getView(i, null, list);
			for (View view : views(row))
			{
				if (titled(view, text))
				{
					if (view != row && click(view, row) && !(list instanceof android.widget.Gallery))
					{
						return true;
					}
					if (list.getAdapter() instanceof android.widget.ListAdapter && !((android.widget.ListAdapter) list.getAdapter()).isEnabled(i))
					{
						return true;
					}
					list.performItemClick(row, i, list.getAdapter().getItemId(i));
					return true;
				}
			}
		}
		return false;
	}

	private boolean tapPin(MapView mapView, String text)
	{
		for (Overlay overlay : new ArrayList<Overlay>(mapView.getOverlays()))
		{
			if (overlay instanceof ItemizedOverlay)
			{
				ItemizedOverlay<?> pins = (ItemizedOverlay<?>) overlay;
				for (int i = 0; i < pins.size(); i++)
				{
					if (text.equals(pins.getItem(i).getTitle()))
					{
						Point point = mapView.getProjection().toPixels(pins.getItem(i).getPoint(), null);
						// Only an ACTION_UP is sent, with no ACTION_DOWN before it. It lands 4
						// pixels above the pin's point because the marker's bounds end on that
						// point and Rect.contains leaves out the bottom edge.
						mapView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y - 4, 0));
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Types text into the visible text field; false when there is none. */
	public boolean type(String text)
	{
		Activity screen = screen();
		if (screen == null)
		{
			return false;
		}
		for (View root : new View[] { screen.getWindow().getDecorView(), top().get().getWindow().getDecorView() })
		{
			for (View view : views(root))
			{
				if (view instanceof EditText && view.isShown())
				{
					((EditText) view).setText(text);
					idle();
					return true;
				}
			}
		}
		return false;
	}

	public void back()
	{
		// A shown dialog is dismissed first; otherwise onBackPressed is called directly rather
		// than through a key event.
		Dialog dialog = dialog();
		if (dialog != null)
		{
			dialog.dismiss();
		}
		else if (!stack.isEmpty())
		{
			top().get().onBackPressed();
		}
		idle();
	}

	/** Draws the screen (with the current tab's screen and an open dialog) into a PNG file. */
	public void shot(File file) throws IOException
	{
		if (stack.isEmpty())
		{
			return;
		}
		View decor = top().get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		ActivityController<? extends Activity> tab = currentTab(top().get());
		View content = top().get().findViewById(android.R.id.tabcontent);
		if (tab != null && content != null)
		{
			int[] at = new int[2];
			content.getLocationInWindow(at);
			View tabDecor = tab.get().getWindow().getDecorView();
			tabDecor.measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(content.getHeight(), View.MeasureSpec.EXACTLY));
			tabDecor.layout(0, 0, content.getWidth(), content.getHeight());
			canvas.save();
			canvas.translate(at[0], at[1]);
			canvas.clipRect(0, 0, content.getWidth(), content.getHeight());
			tabDecor.draw(canvas);
			canvas.restore();
		}
		Dialog dialog = dialog();
		if (dialog != null)
		{
			View dialogDecor = dialog.getWindow().getDecorView();
			canvas.save();
			// A dialog is always drawn centred over the screen, whatever its window's gravity.
			canvas.translate((bitmap.getWidth() - dialogDecor.getWidth()) / 2f, (bitmap.getHeight() - dialogDecor.getHeight()) / 2f);
			dialogDecor.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream stream = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}
}
