/*
 * Launches the app, or starts Tabs directly, and checks three things: the path from the launch
 * video to Tabs, the tab bar built from the config, and which screens the title bar's finish
 * button closes. Launch tests idle 1600 ms to reach the video, then call idle(0) so the video
 * plays out and Tabs follows.
 */
package com.fenbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.tabs.Tabs;

import org.junit.Test;

/** Launch, tabs and the close-all broadcast. */
public class StartTest extends AppTest
{
	@Test
	public void launchPlaysTheVideoThenOpensTabs()
	{
		device.launch();
		device.idle(1600);
		// The video's uri is built from the package name and the raw resource id.
		assertTrue(device.read().contains("video: android.resource://com.fenbevio.feratelpanoramatv/" + R.raw.video));
		device.idle(0);
		Activity tabs = device.activities().get(0);
		assertTrue(tabs instanceof Tabs);
		Intent intent = tabs.getIntent();
		assertEquals(BASE + "/config/en?os=android", intent.getStringExtra("url"));
		assertEquals(Color.WHITE, intent.getIntExtra("color", 0));
		assertTrue(intent.getBooleanExtra("disableResponsiveness", false));
	}

	@Test
	public void backDuringTheWaitOpensNoTabs()
	{
		device.launch();
		// Back during the wait must keep Tabs from being started afterwards.
		device.back();
		device.idle(1600);
		assertTrue(device.activities().isEmpty());
	}

	@Test
	public void tabsComeFromTheConfigAndRetitleTheBar()
	{
		device.launch();
		device.idle(1600);
		device.idle(0);
		Activity tabs = device.activities().get(0);
		assertEquals("Home", text(tabs, R.id.textViewTitleBar));
		assertTrue(device.read().contains("[tab*] Home\n[tab] Events\n[tab] News\n[tab] Map\n[tab] Favourites\n[tab] Search"));
		assertTrue(device.tap("News"));
		assertEquals("News", text(tabs, R.id.textViewTitleBar));
		TabHost tabHost = ((TabActivity) tabs).getTabHost();
		// Tabs are tagged by index, so News is tag 2. The selected title takes the colour stored
		// in visualConfig; the others keep tab_bar_foreground.
		assertEquals(0xFFFFB300, tabTitle(tabHost, "2").getCurrentTextColor());
		assertEquals(tabs.getResources().getColor(R.color.tab_bar_foreground), tabTitle(tabHost, "0").getCurrentTextColor());
		assertTrue(tabs.getSharedPreferences("visualConfig", 0).getString("visualConfig", "").contains("#FFB300"));
	}

	private TextView tabTitle(TabHost tabHost, String tag)
	{
		// The title view sits inside the indicator view that Robolectric keeps for each tab spec.
		return (TextView) shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getIndicatorAsView().findViewById(R.id.textViewTitle);
	}

	@Test
	public void aConfigThatFailsShowsTheMessage()
	{
		device.start(new Intent(device.app, Tabs.class).putExtra("url", BASE + "/config/none"));
		device.idle();
		assertTrue(shown(device.screen(), R.id.textViewMessage));
	}

	@Test
	public void finishActionClosesResponsiveScreensOnly()
	{
		device.launch();
		device.idle(1600);
		device.idle(0);
		Activity tab = device.screen();
		Activity list = open("list", "/list/home");
		// Tabs was started with disableResponsiveness, so after the finish click only the list
		// screen closes and Tabs stays as the one activity.
		list.findViewById(R.id.imageButtonTitleBar).performClick();
		device.idle();
		assertTrue(list.isFinishing());
		assertFalse(device.activities().get(0).isFinishing());
		assertFalse(tab.isFinishing());
		assertEquals(1, device.activities().size());
	}
}
