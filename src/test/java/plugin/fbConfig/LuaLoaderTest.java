/*
 * Runs fbConfig's Lua API through LuaApp, with the Remote Config template file given by the
 * firebase.remoteConfig.template setting. The tests check that values appear after a fetch that
 * follows init, and that a fetch before init or with a missing template reports false. They also
 * check that isGooglePlayAvailable follows the device.playServices setting.
 */
package plugin.fbConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import plugin.LuaApp;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	private static final String CONFIG = "config = require 'plugin.fbConfig'\n";

	@Test
	public void fetchMakesTheTemplatesValuesVisible() throws Exception {
		File template = File.createTempFile("template", ".json");
		// The template gives greeting a default of hi and defines no other parameter, so
		// getString('other') is expected to read as an empty string.
		Files.write(template.toPath(), "{\"parameters\": {\"greeting\": {\"defaultValue\": {\"value\": \"hi\"}}}}".getBytes("UTF-8"));
		LuaApp app = new LuaApp(CONFIG + "before = config.getString('greeting'); config.init()\n"
				+ "config.fetch(0, function(ok) fetched = ok; greeting, other = config.getString('greeting'), config.getString('other') end)",
				"firebase.remoteConfig.template", template.getPath());
		// Before init and fetch, the key reads as an empty string, not nil.
		assertEquals("", app.get("before").tojstring());
		assertTrue(app.get("fetched").toboolean());
		assertEquals("hi", app.get("greeting").tojstring());
		assertEquals("", app.get("other").tojstring());
		// A fetch before init fails alone: the next fetch still gets its own result.
		LuaApp early = new LuaApp(CONFIG + "config.fetch(0, function(ok) failed = ok end); config.init()\n"
				+ "config.fetch(0, function(ok) fetched, greeting = ok, config.getString('greeting') end)",
				"firebase.remoteConfig.template", template.getPath());
		// Comparing the string form shows that the callback ran with false rather than being left
		// nil.
		assertEquals("false", early.get("failed").tojstring());
		assertTrue(early.get("fetched").toboolean());
		assertEquals("hi", early.get("greeting").tojstring());
	}

	@Test
	public void aFetchBeforeInitOrWithAMissingTemplateFails() {
		LuaApp app = new LuaApp(CONFIG + "config.fetch(0, function(ok) early = ok end)",
				"firebase.remoteConfig.template", "/no/such/template.json");
		// toboolean is also false for nil, so isboolean on the next line confirms that the
		// callback actually ran and passed false.
		assertFalse(app.get("early").toboolean());
		assertTrue(app.get("early").isboolean());
		app.run("config.init(); config.fetch(0, function(ok) fetched = ok end)");
		assertFalse(app.get("fetched").toboolean());
		assertTrue(app.get("fetched").isboolean());
	}

	@Test
	public void isGooglePlayAvailableAnswersFromTheDevice() {
		// Play services is installed unless this setting is false, so this app runs without it
		// while the next one has it.
		LuaApp without = new LuaApp(CONFIG + "a = config.isGooglePlayAvailable()", "device.playServices", "false");
		assertFalse(without.get("a").toboolean());
		assertTrue(without.get("a").isboolean());
		assertTrue(new LuaApp(CONFIG + "a = config.isGooglePlayAvailable()").get("a").toboolean());
	}
}
