/*
 * Checks the systemshare Lua module's intents and answers. Each test runs a script in a LuaApp,
 * sets the installed apps through device.packages, and inspects the intents collected in
 * ExampleLauncher.started. The tests cover sharing to a named network's app, the system chooser,
 * isServiceInstalled, openApp's fallback from Instagram to any viewer, upTime against SystemClock,
 * and invite with recipients from device.inviteRecipients or without the overlay permission.
 */
package plugin.systemshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import launcher.ExampleLauncher;
import plugin.LuaApp;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	private static final String SHARE = "share = require 'plugin.systemshare'\n";

	/**
	 * Writes three bytes to a temporary .png so that the image arguments name a real file.
	 */
	private static String image() throws Exception {
		File image = File.createTempFile("image", ".png");
		Files.write(image.toPath(), new byte[] {1, 2, 3});
		return image.getPath();
	}

	@Test
	public void shareSendsTheMessageUrlAndImageToTheNetworksApp() throws Exception {
		new LuaApp(SHARE + "share.share('whatsapp', 'hi', '" + image() + "', 'https://example.com')",
				"device.packages", "com.whatsapp");
		Intent sent = ExampleLauncher.started.get(0);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.whatsapp", sent.getPackage());
		// The message and the URL are joined with a newline into EXTRA_TEXT.
		assertEquals("hi\nhttps://example.com", sent.getStringExtra(Intent.EXTRA_TEXT));
		Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The image is sent as a content Uri, not as the file path given to the script.
		assertEquals("content", image.getScheme());
	}

	@Test
	public void shareStartsNothingForAnAppNotInstalledOrAnUnknownNetwork() {
		// Without device.packages, whatsapp is not installed and myspace is not a known network,
		// so neither call starts anything.
		new LuaApp(SHARE + "share.share('whatsapp', 'hi'); share.share('myspace', 'hi')");
		assertTrue(ExampleLauncher.started.isEmpty());
	}

	@Test
	public void systemSharePanelOpensTheChooserOverTheContent() {
		new LuaApp(SHARE + "share.systemSharePanel('hi', nil, 'https://example.com')");
		Intent chooser = ExampleLauncher.started.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser title must match this exact text.
		assertEquals("أرسل الى اصدقائك او انشر على صفحتك", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("hi\nhttps://example.com", content.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void isServiceInstalledAnswersForKnownNetworksOnly() {
		// select('#', ...) counts returned values: for an unknown network the call returns
		// nothing, so c is 0, while facebook, known but not installed, gives false.
		LuaApp app = new LuaApp(SHARE + "a, b, c = share.isServiceInstalled('twitter'), share.isServiceInstalled('facebook'),"
				+ " select('#', share.isServiceInstalled('myspace'))", "device.packages", "com.twitter.android");
		assertTrue(app.get("a").toboolean());
		assertEquals(false, app.get("b").toboolean());
		assertEquals(0, app.get("c").toint());
	}

	@Test
	public void openAppOpensInstagramUrlsInInstagramElseInAnyViewerElseNothing() {
		// With neither Instagram nor any viewer installed, nothing starts and the script goes on
		// to set after.
		LuaApp app = new LuaApp(SHARE + "share.openApp('https://www.instagram.com/p/1'); after = true");
		assertTrue(ExampleLauncher.started.isEmpty());
		assertTrue(app.get("after").toboolean());

		new LuaApp(SHARE + "share.openApp('https://www.instagram.com/p/2')", "device.packages", "org.example.browser");
		Intent fallback = ExampleLauncher.started.get(0);
		assertEquals("https://www.instagram.com/p/2", fallback.getDataString());
		// With only a browser installed, the view intent has no package, so any viewer may take
		// it.
		assertEquals(null, fallback.getPackage());

		// Packages installed by a start stay on the device: the browser is still there.
		new LuaApp(SHARE + "share.openApp('https://example.com/x'); share.openApp('https://www.instagram.com/p/3')",
				"device.packages", "com.instagram.android");
		assertEquals(1, ExampleLauncher.started.size());
		assertEquals(Intent.ACTION_VIEW, ExampleLauncher.started.get(0).getAction());
		assertEquals("com.instagram.android", ExampleLauncher.started.get(0).getPackage());
	}

	@Test
	public void upTimeIsTheTimeSinceBoot() {
		LuaApp app = new LuaApp(SHARE);
		app.run("t = share.upTime()");
		// Robolectric's clock does not advance on its own, so the Lua value equals elapsedRealtime
		// exactly.
		assertEquals(SystemClock.elapsedRealtime(), app.get("t").tolong());
	}

	@Test
	public void inviteGivesTheNumberOfInvitationsSentOrZeroWhenCancelled() throws Exception {
		// This same script runs in two apps, one with recipients and one without.
		String invite = SHARE + "share.invite('Join', {message = 'come', link = 'https://example.com', imgPath = '" + image()
				+ "', action = 'Go', emailSubject = 's', emailContent = '<b>c</b>', iosAppId = '42'}, function(n) sent = n end)";
		LuaApp app = new LuaApp(invite, "device.inviteRecipients", "a@example.com, b@example.com");
		// The two comma-separated recipients give a count of 2, and the invite screen receives the
		// message and iosAppId as otherPlatform1.
		assertEquals(2, app.get("sent").toint());
		Intent screen = ExampleLauncher.started.get(0);
		assertEquals("come", screen.getStringExtra("message"));
		assertEquals("42", screen.getStringExtra("otherPlatform1"));

		// Without device.inviteRecipients, the invite counts as cancelled and reports 0.
		assertEquals(0, new LuaApp(invite).get("sent").toint());
	}

	@Test
	public void inviteWithoutOverlayPermissionOpensThatSettingInstead() {
		// With device.overlayPermission set to false, the overlay-permission settings screen
		// starts instead, and the callback never runs, so sent stays nil.
		LuaApp app = new LuaApp(SHARE + "share.invite('Join', {}, function(n) sent = n end)",
				"device.overlayPermission", "false", "device.inviteRecipients", "a@example.com");
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ExampleLauncher.started.get(0).getAction());
		assertTrue(app.get("sent").isnil());
	}
}
