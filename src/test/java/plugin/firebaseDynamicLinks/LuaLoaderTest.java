/*
 * Drives the firebaseDynamicLinks Lua module through LuaApp and checks three paths: buildUrl
 * turning a Lua options table into the query parameters of a long link, shortenURL passing a
 * result table to its callback, and the firebaseDynamicLinks Runtime event fired when the app
 * opens with a link. The shared LINKS prelude loads and inits the module and adds a listener that
 * keeps the last event in opened and counts events in events. Each test reads those globals after
 * its script has run.
 */
package plugin.firebaseDynamicLinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plugin.LuaApp;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	/**
	 * The count uses (events or 0) + 1, so the first event sets events to 1 without any earlier
	 * setup.
	 */
	private static final String LINKS = "links = require 'plugin.firebaseDynamicLinks'; links.init()\n"
			+ "Runtime:addEventListener('firebaseDynamicLinks', function(e) opened = e; events = (events or 0) + 1 end)\n";

	@Test
	public void buildUrlPutsEachFieldInTheLongLinkAndIgnoresWrongTypes() {
		// androidMinimumAppVersion is given as the number 7 and still shows up as amv=7, while
		// androidFallbackURL is given as the number 5 and must be left out.
		LuaApp app = new LuaApp(LINKS + "url = links.buildUrl({domain = 'https://example.page.link', link = 'https://example.com/item',"
				+ " iOSBundleID = 'com.example.ios', iOSAppStoreID = '123', iOSMinimumAppVersion = '2.0',"
				+ " androidPackageName = 'com.example', androidMinimumAppVersion = 7, androidFallbackURL = 5,"
				+ " analyticsSource = 'news', iTunesConnectCampaignToken = 'ct1', socialMetaTagTitle = 'Item',"
				+ " navigationInfoForcedRedirectEnabled = true})");
		Uri url = Uri.parse(app.get("url").tojstring());
		assertEquals("example.page.link", url.getHost());
		assertEquals("https://example.com/item", url.getQueryParameter("link"));
		assertEquals("com.example.ios", url.getQueryParameter("ibi"));
		assertEquals("123", url.getQueryParameter("isi"));
		assertEquals("2.0", url.getQueryParameter("imv"));
		assertEquals("com.example", url.getQueryParameter("apn"));
		assertEquals("7", url.getQueryParameter("amv"));
		assertEquals(null, url.getQueryParameter("afl"));
		assertEquals("news", url.getQueryParameter("utm_source"));
		assertEquals("ct1", url.getQueryParameter("ct"));
		assertEquals("Item", url.getQueryParameter("st"));
		// The boolean true for navigationInfoForcedRedirectEnabled is written as efr=1.
		assertEquals("1", url.getQueryParameter("efr"));

		// With no androidPackageName in the table, apn still appears and defaults to
		// plugin.example.
		app.run("url = links.buildUrl({domain = 'https://example.page.link', link = 'https://example.com/a'})");
		assertEquals("plugin.example", Uri.parse(app.get("url").tojstring()).getQueryParameter("apn"));
	}

	@Test
	public void shortenUrlGivesALinkThatOpensTheAppWithTheDeepLink() {
		String longLink = "https://example.page.link/?link=https://example.com/item&amv=3";
		LuaApp app = new LuaApp(LINKS + "links.shortenURL('" + longLink + "', function(e) short = e end)\n"
				+ "links.shortenURL('https://example.com/not-a-dynamic-link', function(e) bad = e end)");
		assertFalse(app.get("short.isError").toboolean());
		assertTrue(app.get("bad.isError").toboolean());
		assertTrue(app.get("bad.error").isstring());

		// The short URL from the first app becomes the launch link of a new app, so opening it
		// must give back the long link's deep link, and its amv=3 as minimumAppVersion.
		LuaApp opened = new LuaApp(LINKS, "device.link", app.get("short.url").tojstring());
		assertEquals("https://example.com/item", opened.get("opened.url").tojstring());
		assertEquals(3, opened.get("opened.minimumAppVersion").toint());
		assertTrue(opened.get("opened.clickTimestamp").todouble() > 0);

		// A path on the dynamic-link domain that was never shortened opens with an error event.
		LuaApp unknown = new LuaApp(LINKS, "device.link", "https://example.page.link/unknown");
		assertTrue(unknown.get("opened.isError").toboolean());
	}

	@Test
	public void aPlainDeepLinkGivesJustItsUrlOncePerOpeningAndNoLinkGivesNoEvent() {
		LuaApp app = new LuaApp(LINKS, "device.link", "https://example.com/plain");
		assertEquals("https://example.com/plain", app.get("opened.url").tojstring());
		assertTrue(app.get("opened.minimumAppVersion").isnil());
		assertEquals(1, app.get("events").toint());
		// Pausing and resuming opens the same launch link again, and the count rises from 1 to 2,
		// so each opening delivers the link exactly once.
		app.controller.pause().resume();
		app.run("");
		assertEquals(2, app.get("events").toint());
		// An app started without device.link never sets opened.
		assertTrue(new LuaApp(LINKS).get("opened").isnil());
	}
}
