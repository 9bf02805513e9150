/*
 * Drives the list screens through AppTest's open and the Device's read, tap, type and back, then
 * checks the rows, the intents started or handed off, SharedPreferences and adapter contents.
 * Favourites live in the "favorites" preferences file as one comma-separated string under the same
 * key, which the helpers read and write directly. resetZone restores UTC after every test, so a
 * zone change in one test can't alter dates in another.
 */
package com.fenbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fenbevio.adapter.ListAdapter;
import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.item.EventItem;
import com.fenbevio.item.ListItem;
import com.fenbevio.weather.Weather;
import com.google.android.maps.MapView;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The list screens: list, filter, sort and pins, search, favourites, events and RSS. */
public class ListTest extends AppTest
{
	@After
	public void resetZone()
	{
		// anEventFromAnotherZoneIsShiftedToItsInstant switches the default zone, and resetting it
		// keeps the date strings checked in the other tests stable.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	private ListView listView(Activity list)
	{
		return (ListView) list.findViewById(R.id.listView);
	}

	private String favorites()
	{
		// Returns null when the key is absent, which the heart tests read as no favourites left.
		return device.app.getSharedPreferences("favorites", 0).getString("favorites", null);
	}

	private void setFavorites(String value)
	{
		// commit writes synchronously, so the screen opened next already reads the new value.
		device.app.getSharedPreferences("favorites", 0).edit().putString("favorites", value).commit();
	}

	@Test
	public void listShowsItsRowsAndOpensThem()
	{
		Activity list = open("list", "/list/home");
		String screen = device.read();
		// read renders each row as "- " followed by its fields joined by " | "; the screen text is
		// passed as the assertion message so it shows on failure.
		assertTrue(screen, screen.contains("- Nordkette | Cable car above Innsbruck | 4.6 km\n"));
		assertTrue(screen.contains("- Snow report | Fresh snow 20 cm | -3 °C\n"));
		// Each tapped row opens its own type: 5° opens Weather, Hotels opens another list, and
		// Market place opens a marketPlace list whose sort button shows the date icon.
		assertTrue(device.tap("5°"));
		assertTrue(device.screen() instanceof Weather);
		assertEquals(BASE + "/weather/innsbruck", device.screen().getIntent().getStringExtra("url"));
		device.back();
		assertTrue(device.tap("Hotels"));
		assertEquals(BASE + "/list/hotels", device.screen().getIntent().getStringExtra("url"));
		device.back();
		assertTrue(device.tap("Market place"));
		assertEquals("marketPlace", device.screen().getIntent().getStringExtra("type"));
		assertEquals(BASE + "/list/market", device.screen().getIntent().getStringExtra("url"));
		assertEquals(R.drawable.icon_date, shadowOf(((android.widget.ImageButton) device.screen().findViewById(R.id.imageButtonAz)).getDrawable()).getCreatedFromResId());
		device.back();
		// Ski resorts replaces the rows of the same list instead of starting a screen, so list is
		// still on top.
		assertTrue(device.tap("Ski resorts"));
		assertSame(list, device.screen());
		assertTrue(device.read().contains("- Stubai Glacier | 3210 m\n"));
	}

	@Test
	public void typingFiltersTheRows()
	{
		Activity list = open("list", "/list/home");
		// "cable" matches only Nordkette, whose subtitle reads Cable car above Innsbruck.
		device.type("cable");
		assertEquals(1, listView(list).getAdapter().getCount());
		assertEquals("Nordkette", ((ListItem) listView(list).getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void sortsByDistanceAndPinsTheMap()
	{
		Activity list = open("list", "/list/hotels");
		// Berghütte comes first before sorting; after Distance the nearest, Gasthof Krone, leads.
		assertEquals("Berghütte", ((ListItem) listView(list).getAdapter().getItem(0)).getTitle());
		device.tap("Distance");
		assertEquals("Gasthof Krone", ((ListItem) listView(list).getAdapter().getItem(0)).getTitle());
		device.tap("Map");
		MapView mapView = (MapView) list.findViewById(R.id.mapView);
		assertTrue(mapView.isShown());
		// The pins follow the sorted order.
		assertTrue(device.read().contains("pin: Gasthof Krone\npin: Hotel Alpenblick\npin: Berghütte\n"));
		int zoom = mapView.getZoomLevel();
		// The zoom that fits all three pins lies strictly between 1 and 15, and Zoom in then adds
		// exactly one level.
		assertTrue(zoom > 1 && zoom < 15);
		device.tap("Zoom in");
		assertEquals(zoom + 1, mapView.getZoomLevel());
		// The map centre stays within 0.001 degrees of 47.2713 after zooming.
		assertEquals(47.2713, mapView.getMapCenter().getLatitudeE6() / 1E6, 0.001);
		// Header opens the list's web page.
		device.tap("Header");
		assertEquals(BASE + "/web/hotels.html", device.screen().getIntent().getStringExtra("url"));
	}

	@Test
	public void searchSendsTheQuery()
	{
		Activity search = open("search", "/list/search");
		// An empty query only shows a toast; after typing zoo, the search shows one result and the
		// edit field keeps the text.
		device.tap("Search");
		assertTrue(device.read().contains("toast: Please enter a search term."));
		device.type("zoo");
		device.tap("Search");
		assertEquals(1, listView(search).getAdapter().getCount());
		assertTrue(device.read().contains("[edit: zoo]\n"));
	}

	@Test
	public void theHeartKeepsFavouritesThatTheListShows()
	{
		// gone is a favourite that no list holds: the heart appends stubai after it, and opening
		// the favourites list then drops gone and keeps only stubai.
		setFavorites("gone");
		open("panotvResort", "/list/stubai");
		device.tap("icon_heart");
		assertEquals("gone,stubai", favorites());
		// The heart also stores the resort's cam id, 12, in the camId preferences.
		assertEquals("12", device.app.getSharedPreferences("camId", 0).getString("camId", null));
		device.back();
		Activity list = open("favorites", "/list/favorites");
		assertEquals("stubai", favorites());
		assertTrue(device.read().contains("- Stubai Glacier | 3210 m\n"));
		device.tap("Stubai Glacier");
		device.tap("icon_heart");
		// Removing the only favourite removes the key, so favorites() returns null, and on return
		// the list beneath has zero rows.
		assertNull(favorites());
		device.back();
		assertSame(list, device.screen());
		assertEquals(0, listView(list).getAdapter().getCount());
		// The home screen still loads after the favourites have been emptied.
		open("panotvHome", "/panotv/home");
		assertTrue(device.read().contains("Eisgrat 2900 m"));
	}

	@Test
	public void favouritesThatFailedToLoadKeepTheirMessageOnReturn()
	{
		// /list/none fails to load, so the message shows; favourites set afterwards and a visit to
		// another screen must not hide it on return.
		Activity favourites = open("favorites", "/list/none");
		setFavorites("stubai");
		open("list", "/list/home");
		device.back();
		assertSame(favourites, device.screen());
		assertTrue(shown(favourites, R.id.textViewMessage));
	}

	@Test
	public void anImageQueuedAsTheLoaderEndsIsLoadedAndItsRecycledRowShowsProgress()
	{
		Activity list = open("list", "/list/home");
		ListAdapter adapter = (ListAdapter) listView(list).getAdapter();
		// The film is the last row; Nordkette at row 3 starts its load first.
		int film = adapter.getCount() - 1;
		ListItem filmItem = adapter.getItem(film);
		assertEquals("Winter film", filmItem.getTitle());
		assertEquals("Nordkette", adapter.getItem(3).getTitle());
		// each load runs at once: the first ends its loop before its onPostExecute is posted
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Clearing the film's flag queues it again just after Nordkette's load, and the film must
		// still end up with its image loaded.
		filmItem.setImageLoaded(false);
		adapter.getItem(3).loadImage();
		filmItem.loadImage();
		assertTrue(filmItem.getImageLoaded());
		// A fresh row for the loaded film shows the play icon; reusing that row after clearing the
		// flag must switch it back to the progress bar and hide the icon.
		View row = adapter.getView(film, null, listView(list));
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewPlay).getVisibility());
		filmItem.setImageLoaded(false);
		adapter.getView(film, row, listView(list));
		assertEquals(View.VISIBLE, row.findViewById(R.id.progressBar).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.imageViewPlay).getVisibility());
	}

	@Test
	public void theHeartRemovesOnlyItsIdFromOneTwoOrThreeIds()
	{
		// Each pair is the favourites before the tap and the expected value after: stubai is
		// removed only as a whole comma-separated entry, so a,stubai,b becomes a,b, while
		// stubaital, which merely starts with stubai, stays and stubai is appended.
		String[][] cases = { { "stubai", null }, { "kitz,stubai", "kitz" }, { "a,stubai,b", "a,b" }, { "kitz", "kitz,stubai" }, { "stubaital", "stubaital,stubai" } };
		for (String[] c : cases)
		{
			setFavorites(c[0]);
			open("panotvResort", "/list/stubai");
			device.tap("icon_heart");
			// c[0] is the failure message, so the failing case is named.
			assertEquals(c[0], c[1], favorites());
			device.back();
		}
	}

	@Test
	public void eventsShowDatesAndHandTheEventToTheCalendar()
	{
		Activity events = open("event", "/list/events");
		String screen = device.read();
		// The all-day event shows only its date, and the timed events show a time; "(local time)"
		// is added when the event's offset differs from the device zone, as the summer case in the
		// next test shows.
		assertTrue(screen, screen.contains("- Christmas market | Sunday, December 20, 2026 | Old town | [Calendar]\n"));
		assertTrue(screen.contains("- New York ski show | Tuesday, December 22, 2026 6:30 PM (local time) | Live stream | [Calendar]\n"));
		assertTrue(screen.contains("- Torchlight run | Thursday, December 24, 2026 7:00 PM | [Calendar]\n"));
		device.tap("Calendar");
		// handedOff collects the intents sent to other apps; for the all-day event the calendar
		// gets ACTION_EDIT with the title, allDay true and equal begin and end times.
		Intent calendar = device.handedOff.get(0);
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("Christmas market", calendar.getStringExtra("title"));
		assertTrue(calendar.getBooleanExtra("allDay", false));
		assertEquals(calendar.getLongExtra("beginTime", 0), calendar.getLongExtra("endTime", 1));
		device.tap("New York ski show");
		assertEquals("com.fenbevio.video.Video", device.screen().getClass().getName());
		assertTrue(device.read().contains("video: " + BASE + "/video/winter.mp4"));
		// After idle(0) the Video screen has finished, leaving the events list on top.
		device.idle(0);
		assertSame(events, device.screen());
	}

	@Test
	public void anEventFromAnotherZoneIsShiftedToItsInstant()
	{
		for (String zone : new String[] { "UTC", "Europe/Vienna" })
		{
			TimeZone.setDefault(TimeZone.getTimeZone(zone));
			Activity events = open("event", "/list/events");
			EventItem newYork = (EventItem) listView(events).getAdapter().getItem(1);
			// In either default zone the New York show's instant is 23:30 UTC on 22 December,
			// which is 18:30 in New York at UTC-5 and matches the 6:30 PM row.
			assertEquals(zone, java.time.Instant.parse("2026-12-22T23:30:00Z").toEpochMilli(), newYork.getDate().getTime());
			EventItem allDay = (EventItem) listView(events).getAdapter().getItem(0);
			assertTrue(allDay.getAllDay());
			// The all-day event's date is midnight UTC of its day in both zones.
			assertEquals(zone, java.time.Instant.parse("2026-12-20T00:00:00Z").toEpochMilli(), allDay.getDate().getTime());
			assertEquals(zone, 5, listView(events).getAdapter().getCount());
			EventItem summer = (EventItem) listView(events).getAdapter().getItem(3);
			// 19:00 UTC is 21:00 in Vienna under summer time at UTC+2; only under UTC is the
			// subtitle marked "(local time)".
			assertEquals(zone, java.time.Instant.parse("2027-07-01T19:00:00Z").toEpochMilli(), summer.getDate().getTime());
			assertEquals(zone, zone.equals("UTC"), summer.getSubTitle().endsWith("(local time)"));
			EventItem summerDay = (EventItem) listView(events).getAdapter().getItem(4);
			// The all-day summer event in row 4 falls at midnight UTC on 2 July.
			assertEquals(zone, java.time.Instant.parse("2027-07-02T00:00:00Z").toEpochMilli(), summerDay.getDate().getTime());
			device.back();
		}
	}

	@Test
	public void rssRowsOpenTheirType()
	{
		open("rss", "/list/news");
		String screen = device.read();
		// New cable car has no description, so its row shows only the title.
		assertTrue(screen, screen.contains("- Glacier opens early | Skiing from October on\n- New cable car\n- Weather warning | Storm on Friday\n"));
		device.tap("New cable car");
		// New cable car is handed off as ACTION_VIEW on its https address.
		assertEquals(Intent.ACTION_VIEW, device.handedOff.get(0).getAction());
		assertEquals("https://example.org/cablecar", device.handedOff.get(0).getDataString());
		device.tap("Weather warning");
		// Weather warning hands nothing further off, and the screen stays open.
		assertEquals(1, device.handedOff.size());
		assertFalse(device.screen().isFinishing());
	}
}
