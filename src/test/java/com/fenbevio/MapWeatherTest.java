/*
 * Opens the map, weather and panorama weather screens, then checks them two ways: as the text
 * lines that device reads off the screen, and as view state such as zoom, centre, map mode and
 * text colour. Taps go through device by visible label. The intents those taps start are checked
 * for their extras, or in handedOff when the tap goes to another app.
 */
package com.fenbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.weather.Weather;
import com.google.android.maps.MapView;

import org.junit.Test;

/** Map, weather and panorama weather screens. */
public class MapWeatherTest extends AppTest
{
	@Test
	public void mapPinsItsItemsWithDialogAndOpensAPin()
	{
		Activity map = open("map", "/map/sights");
		MapView mapView = (MapView) map.findViewById(R.id.mapView);
		String screen = device.read();
		assertTrue(screen, screen.contains("pin: Golden Roof\npin: Nordkette\npin: Bergisel\noverlay: UserLocationOverlay\n"));
		// Several pins should leave the zoom below 15, which is the level a single item gets in
		// the next test.
		assertTrue(mapView.getZoomLevel() < 15);
		assertEquals(47.2774, mapView.getMapCenter().getLatitudeE6() / 1E6, 0.001);
		device.tap("Settings");
		assertTrue(device.read().contains("== dialog\n- Map\n"));
		// This settings dialog has no Route entry, unlike the single-item map below.
		assertFalse(device.read().contains("Route"));
		device.tap("Map");
		assertTrue(mapView.isStreetView() && !mapView.isSatellite());
		device.tap("Settings");
		device.tap("Satellite");
		assertTrue(mapView.isSatellite() && !mapView.isStreetView());
		// The first tap on a pin shows its title and snippet. Tapping that shown title again opens
		// the detail screen, whose intent carries the pin's url and colour.
		device.tap("Golden Roof");
		assertTrue(device.read().contains("Golden Roof\nOld town\n"));
		device.tap("Golden Roof");
		Intent detail = device.screen().getIntent();
		assertEquals(BASE + "/detail/roof", detail.getStringExtra("url"));
		assertEquals(0xFF1565C0, detail.getIntExtra("color", 0));
	}

	@Test
	public void oneItemGetsTheDefaultZoomAndTheRoute()
	{
		Activity map = open("mapAtLocation", "/map/nordkette");
		MapView mapView = (MapView) map.findViewById(R.id.mapView);
		assertEquals(15, mapView.getZoomLevel());
		device.tap("Zoom in");
		assertEquals(16, mapView.getZoomLevel());
		// Zoom in pressed at the maximum must leave the zoom at getMaxZoomLevel.
		mapView.getController().setZoom(mapView.getMaxZoomLevel());
		device.tap("Zoom in");
		assertEquals(mapView.getMaxZoomLevel(), mapView.getZoomLevel());
		device.tap("My location");
		assertEquals(47.2692, mapView.getMapCenter().getLatitudeE6() / 1E6, 1E-6);
		// The route starts at the centre that My location gave and leaves the app, so it is read
		// from handedOff.
		device.tap("Settings");
		device.tap("Route");
		assertEquals("http://maps.google.com/maps?saddr=47.2692,11.4041&daddr=47.3075,11.3803", device.handedOff.get(0).getDataString());
		MapView noPins = (MapView) open("map", "/map/nowhere").findViewById(R.id.mapView);
		// With no items the map stays at zoom 1, the lowest level MapView allows.
		assertEquals(1, noPins.getZoomLevel());
	}

	@Test
	public void weatherShowsCurrentTodayAndForecastRows()
	{
		device.start(new Intent(device.app, Weather.class).putExtra("url", BASE + "/weather/innsbruck"));
		device.idle();
		String screen = device.read();
		assertTrue(screen, screen.contains("- Tuesday, December 15, 2026 | 5 °C | 7:45 AM | 4:25 PM | 12.5 km/h\n"
				+ "- 6:00 AM-12:00 PM | 2°\n- 12:00 PM-6:00 PM | 6°\n- \n- Wednesday, December 16, 2026 | 4° | -3°\n- Thursday, December 17, 2026 | 6° | -1°\n"));
		// A source without a today part should leave the message view shown.
		device.start(new Intent(device.app, Weather.class).putExtra("url", BASE + "/weather/notoday"));
		device.idle();
		assertTrue(shown(device.screen(), R.id.textViewMessage));
	}

	@Test
	public void panoramaWeatherShowsItsSlotsAndRow()
	{
		Activity pano = open("panotvWeather", "/weather/pano");
		String screen = device.read();
		assertTrue(screen, screen.contains("Stubai Eisgrat\n2900 m\nToday\n-10 °C\nMorning\n-6 °C\nNoon\n-9 °C\nEvening\n"
				+ "Next days\n-12/-5 °C\nWednesday\nThursday\n-8/-2 °C\nFriday\n25 km/h NW\n-8 °C\n72.5 %\n"));
		assertEquals(0xFF0D47A1, ((android.widget.TextView) pano.findViewById(R.id.textViewCamName)).getCurrentTextColor());
	}
}
