/*
 * Base for the app tests. Before each test it makes sure a ContentServer is held in a static field
 * and creates a fresh Device with a fixed location. open starts a screen the way TypeManager
 * would, and the other helpers read a TextView and check whether a view is visible.
 */
package com.fenbevio;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.BindException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ContentServer;
import stubs.Device;
import stubs.ShadowTabHostCurrentView;

/** Runs the app on the phone stand-in against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTabHostCurrentView.class)
public abstract class AppTest
{
	protected static final String BASE = "http://127.0.0.1:" + ContentServer.PORT;
	private static ContentServer server;
	protected Device device;

	@Before
	public void startDevice() throws IOException
	{
		// After a BindException the field stays null, so the next test tries to start the server
		// again.
		if (server == null)
		{
			try
			{
				server = new ContentServer();
			}
			catch (BindException alreadyServing)
			{
				// a server of an earlier sandbox of this run is still serving the same data
			}
		}
		device = new Device(System.out);
		// Every test starts at these coordinates, so shown distances such as 4.6 km and the
		// distance sort stay fixed.
		device.setLocation(47.2692, 11.4041);
	}

	/** Opens a screen as TypeManager hands it out, above Tabs with the served config, then lets it load. */
	protected Activity open(String type, String path)
	{
		// Tabs is started once for each device, with the served config and disableResponsiveness
		// true, so every later screen opens above it.
		if (device.activities().isEmpty())
		{
			device.start(new Intent(device.app, com.fenbevio.tabs.Tabs.class).putExtra("url", BASE + "/config/en?os=android").putExtra("disableResponsiveness", true));
			device.idle();
		}
		// Only type and path vary; the colour 0xFF1565C0, title "T" and -1 coordinates fill the
		// other getIntent arguments.
		Intent intent = com.fenbevio.manager.TypeManager.getInstance(device.app).getIntent(type, BASE + path, 0xFF1565C0, "T", null, null, null, null, -1, -1, null);
		device.start(intent);
		device.idle();
		return device.screen();
	}

	protected String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected boolean shown(Activity activity, int id)
	{
		View view = activity.findViewById(id);
		// A view missing from the layout counts as not shown instead of throwing.
		return view != null && view.isShown();
	}
}
