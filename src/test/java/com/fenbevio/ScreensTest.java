/*
 * Opens the detail, livecam, video, photo gallery and web screens and checks what device reads off
 * them and where taps lead. A tap that stays in the app is checked by the next screen's intent
 * extras. A tap that goes to another app is checked in handedOff, in the order the hand-offs came.
 * Favourites are checked directly in the favorites shared preferences.
 */
package com.fenbevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.picturegallery.PictureGallery;
import com.fenbevio.video.Video;

import org.junit.Test;

/** Detail, livecams, video, photo gallery and web screens. */
public class ScreensTest extends AppTest
{
	@Test
	public void detailPoiShowsItsPageAndHandsOff()
	{
		Activity detail = open("poi", "/detail/nordkette");
		String screen = device.read();
		// Image buttons show up as their resource name in brackets, which is also the label the
		// taps below use.
		assertTrue(screen, screen.contains("Nordkette\nCable car above Innsbruck\nHöhenstraße 145, 6020 Innsbruck\nSki pass\n-20 % today\n"
				+ "[icon_heart]\n[icon_phone]\n[icon_email]\n[icon_share]\nFrom the city centre to 2256 m in twenty minutes.\nWebsite\nOn the map\nPhotos\n"));
		// handedOff keeps every hand-off of this test, so the call is entry 0 and the website is
		// entry 1.
		device.tap("icon_phone");
		assertEquals("tel:+43512293344", device.handedOff.get(0).getDataString());
		device.tap("Website");
		assertEquals("https://example.org/nordkette", device.handedOff.get(1).getDataString());
		device.tap("Video");
		assertEquals(BASE + "/video/winter.mp4", device.screen().getIntent().getStringExtra("url"));
		device.back();
		device.tap("Ski pass");
		assertEquals(BASE + "/detail/skipass", device.screen().getIntent().getStringExtra("url"));
		assertEquals("offer", device.screen().getIntent().getStringExtra("type"));
		assertFalse(detail.isFinishing());
	}

	@Test
	public void detailOfferShowsTheOfferAndTogglesItsFavourite()
	{
		Activity offer = open("offer", "/detail/skipass");
		String screen = device.read();
		assertTrue(screen, screen.contains("Ski pass offer\nDay pass\n-20 %\non every day pass\nValid until\nThursday, December 31, 2026 11:59 PM\n[icon_heart]\n"));
		assertEquals(0xFF1565C0, ((android.widget.TextView) offer.findViewById(R.id.textViewTitle)).getCurrentTextColor());
		// Favourites are one string under a single key. The first tap stores the id and the second
		// removes it, leaving no value rather than an empty one.
		device.tap("icon_heart");
		assertEquals("skipass", device.app.getSharedPreferences("favorites", 0).getString("favorites", null));
		assertTrue(device.read().contains("toast: Added to favourites"));
		device.tap("icon_heart");
		assertNull(device.app.getSharedPreferences("favorites", 0).getString("favorites", null));
		assertTrue(device.read().contains("toast: Removed from favourites"));
		// A stored id that merely begins with skipass does not count as it, so the tap appends
		// skipass after a comma.
		device.app.getSharedPreferences("favorites", 0).edit().putString("favorites", "skipasses").commit();
		device.tap("icon_heart");
		assertEquals("skipasses,skipass", device.app.getSharedPreferences("favorites", 0).getString("favorites", null));
		open("offer", "/detail/family");
		assertTrue(device.read().contains("Family pass\n-30 %\n"));
	}

	@Test
	public void aYoutubeVideoGoesToAnotherApp()
	{
		// A video on this page is expected to leave the app as an ACTION_VIEW intent instead of
		// opening Video.
		open("poi", "/detail/krone");
		device.tap("Video");
		assertEquals(Intent.ACTION_VIEW, device.handedOff.get(0).getAction());
		assertEquals("https://www.youtube.com/watch?v=krone", device.handedOff.get(0).getDataString());
	}

	@Test
	public void detailWithoutHeaderImageHidesTheHeaderAndWithoutTitleShowsTheMessage()
	{
		Activity roof = open("poi", "/detail/roof");
		// A page without a header image should hide the header frame but keep the description
		// shown; a page without a title leaves the message view shown.
		assertFalse(shown(roof, R.id.frameLayoutHeader));
		assertTrue(shown(roof, R.id.textViewDescription));
		Activity none = open("poi", "/detail/notitle");
		assertTrue(shown(none, R.id.textViewMessage));
	}

	@Test
	public void livecamsShowTheirCamsAndOpenStreamAndPhotos()
	{
		Activity livecams = open("livecams", "/livecams/tyrol");
		String screen = device.read();
		// Each gallery item reads as one row, with its texts joined by " | ". The second cam's
		// image failed, so its row has the error text and no livestream or wind parts.
		assertTrue(screen, screen.contains("- [Cam image] | [Livestream] | Nordkette Seegrube | 1905 m | -4.5 °C | Dec 15, 2026 10:30:00 AM | Wind | 15 km/h NW"
				+ " | Pressure | 1013.2 hPa | Humidity | 80.0 %\n"));
		assertTrue(screen.contains("- [Cam image] | The image could not be loaded. | Patscherkofel | 2246 m | -7.0 °C\n"));
		LinearLayout points = (LinearLayout) livecams.findViewById(R.id.linearLayoutNavigationPoints);
		assertEquals(2, points.getChildCount());
		((android.widget.Gallery) livecams.findViewById(R.id.gallery)).setSelection(1);
		device.idle();
		assertNull(((android.widget.ImageView) points.getChildAt(0)).getColorFilter());
		assertTrue(((android.widget.ImageView) points.getChildAt(1)).getColorFilter() != null);
		((android.widget.Gallery) livecams.findViewById(R.id.gallery)).setSelection(0);
		device.idle();
		device.tap("Livestream");
		assertTrue(device.screen() instanceof Video);
		device.back();
		device.tap("Cam image");
		assertTrue(device.screen() instanceof PictureGallery);
		assertArrayEquals(new String[] { BASE + "/img/photo1.png", BASE + "/img/photo2.png" }, device.screen().getIntent().getStringArrayExtra("urls"));
	}

	@Test
	public void videoPlaysToItsEndOrSaysItFailed()
	{
		device.start(new Intent(device.app, Video.class).putExtra("url", BASE + "/video/winter.mp4"));
		// idle(0) lets the started video play out; whether it completes or fails, the Video screen
		// finishes and nothing is left open.
		device.idle(0);
		assertTrue(device.activities().isEmpty());
		device.start(new Intent(device.app, Video.class).putExtra("url", BASE + "/video/none.mp4"));
		device.idle(0);
		assertTrue(device.activities().isEmpty());
		String screen = device.read();
		assertTrue(screen, screen.contains("toast: The video could not be loaded."));
	}

	@Test
	public void pictureGalleryShowsEachPhoto()
	{
		// The first url should show as an image row and the second as the error row.
		device.start(new Intent(device.app, PictureGallery.class).putExtra("urls", new String[] { BASE + "/img/photo1.png", BASE + "/img/none.png" }));
		device.idle();
		String screen = device.read();
		assertTrue(screen, screen.contains("- [image]\n- The image could not be loaded.\n"));
	}

	@Test
	public void webShowsItsPageForBothTypes()
	{
		for (String type : new String[] { "web", "webApp" })
		{
			// Both types should load the same url into the WebView and show T as the title.
			Activity web = open(type, "/web/index.html");
			assertEquals(BASE + "/web/index.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
			assertEquals("T", text(web, R.id.textViewTitleBar));
		}
	}
}
