/*
 * Calls TypeManager.getIntent directly, with no screens shown. Each type string gives one of three
 * results: an intent for another app, an intent for a screen of the app with its extras, or null.
 * Every call passes the same extra values, so each test varies only type, url and query.
 */
package com.fenbevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.fenbevio.list.List;
import com.fenbevio.manager.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hand-offs: TypeManager turns a type into an intent for a screen or another app. */
@RunWith(RobolectricTestRunner.class)
public class TypeManagerTest
{
	private Intent intent(String type, String url, String query)
	{
		// 7 is the colour, read back as the color extra of a screen intent.
		return TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent(type, url, 7, "T", "S", "subj", "body", query, 1, 2,
				new String[] { "u" });
	}

	@Test
	public void handsOffToOtherApps()
	{
		Intent phone = intent("phone", "+43 512", null);
		assertEquals(Intent.ACTION_DIAL, phone.getAction());
		assertEquals("tel:+43 512", phone.getData().toString());

		Intent email = intent("email", "a@b.at", null);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "a@b.at" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("subj", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("body", email.getStringExtra(Intent.EXTRA_TEXT));

		// Sharing wraps the text in a chooser, so the url is found in the inner intent's
		// EXTRA_TEXT.
		Intent share = intent("share", "http://x/y", null);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals("http://x/y", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

		Intent web = intent("webExtern", "http://x/y", null);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://x/y", web.getDataString());

		// An unknown type and a null type both give null instead of an intent.
		assertNull(intent("teleport", "http://x", null));
		assertNull(intent(null, "http://x", null));
	}

	@Test
	public void searchReplacesTheQueryOfTheUrl()
	{
		Intent search = intent("search", "http://x/search?old=1", "ski lift");
		assertEquals(List.class.getName(), search.getComponent().getClassName());
		// The old query string is dropped and the search text is form-encoded, turning each space
		// into "+". With a null query the url is left as given.
		assertEquals("http://x/search?query=ski+lift", search.getStringExtra("url"));
		assertEquals("ski lift", search.getStringExtra("query"));
		assertEquals("http://x/search?old=1", intent("search", "http://x/search?old=1", null).getStringExtra("url"));
	}

	@Test
	public void registeredTypesOpenTheirScreens()
	{
		Intent poi = intent("poi", "http://x/poi", null);
		assertEquals("com.fenbevio.detail.Detail", poi.getComponent().getClassName());
		assertEquals("http://x/poi", poi.getStringExtra("url"));
		assertEquals(7, poi.getIntExtra("color", 0));
		assertEquals("poi", poi.getStringExtra("type"));
		// A gallery needs no url; its intent carries the url array as urls.
		Intent gallery = intent("pictureGallery", null, null);
		assertArrayEquals(new String[] { "u" }, gallery.getStringArrayExtra("urls"));
	}
}
