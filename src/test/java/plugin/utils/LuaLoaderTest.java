/*
 * Checks utils.getDisplayMetrics: with a live activity it gives the current window bounds' width
 * and height, and once the activity is destroyed the same function returns zeros.
 */
package plugin.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.luaj.vm2.LuaValue;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plugin.LuaApp;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	@Test
	public void getDisplayMetricsGivesTheWindowBoundsAndZeroWithoutActivity() {
		LuaApp app = new LuaApp("utils = require 'plugin.utils'; m = utils.getDisplayMetrics()");
		Rect bounds = app.activity().getWindowManager().getCurrentWindowMetrics().getBounds();
		assertEquals(bounds.width(), app.get("m.width").toint());
		assertEquals(bounds.height(), app.get("m.height").toint());

		// After destroy there is no activity, and the function is called directly through LuaJ, so
		// it must return zeros rather than fail.
		app.controller.pause().stop().destroy();
		LuaValue none = app.get("utils.getDisplayMetrics").call();
		assertEquals(0, none.get("width").toint());
		assertEquals(0, none.get("height").toint());
	}
}
