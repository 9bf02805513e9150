package com.fenbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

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
		device.back();
		device.idle(1600);
		assertTrue(device.activities().isEmpty());
	}

	@Test
	public void tabsComeFromTheConfigAndRetitleTheBar()
	{
		device.launch();
		device.idle(1600);
		Activity tabs = device.activities().get(0);
		assertEquals("Home", text(tabs, R.id.textViewTitleBar));
		assertTrue(device.read().contains("[tab] Events\n[tab] News\n[tab] Map\n[tab] Favourites\n[tab] Search"));
		assertTrue(device.tap("News"));
		assertEquals("News", text(tabs, R.id.textViewTitleBar));
		assertTrue(tabs.getSharedPreferences("visualConfig", 0).getString("visualConfig", "").contains("#FFB300"));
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
		Activity list = open("list", "/list/home");
		list.findViewById(R.id.imageButtonTitleBar).performClick();
		device.idle();
		assertTrue(list.isFinishing());
		assertFalse(device.activities().get(0).isFinishing());
		assertEquals(1, device.activities().size());
	}
}
