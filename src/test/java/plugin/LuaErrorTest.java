/*
 * Checks both outcomes of an uncaught Lua error. Without a handler, the launcher's run() fails
 * with an AssertionError that carries the message. With a handler set through CoronaEnvironment,
 * the handler gets the message and the traceback, and the runtime records no error.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ansca.corona.CoronaEnvironment;

import launcher.ExampleLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LuaErrorTest {
	private static final String BAD_CALL = "local config = require 'plugin.fbConfig'\nconfig.fetch('soon')\n";

	@Test
	public void theLauncherFailsWithTheMessageOfAnUncaughtError() throws Exception {
		File main = File.createTempFile("main", ".lua");
		Files.write(main.toPath(), BAD_CALL.getBytes("UTF-8"));
		// run() reads the Lua file name from this property, the same way main() passes it.
		System.setProperty("corona.main", main.getPath());
		try {
			new ExampleLauncher().run();
			fail("no error reported");
		} catch (AssertionError e) {
			assertTrue(e.getMessage(), e.getMessage().contains(main.getName() + ":2: bad argument #1 to 'fetch' "
					+ "(number expected, got string)"));
		}
	}

	@Test
	public void aLuaErrorHandlerReceivesTheMessageAndTraceback() {
		String[] received = new String[2];
		LuaApp app = new LuaApp("config = require 'plugin.fbConfig'");
		CoronaEnvironment.setLuaErrorHandler(L -> {
			received[0] = L.toString(1);
			received[1] = L.toString(2);
			return 0;
		});
		app.run("\nconfig.fetch('soon')");
		assertNull(app.error());
		assertTrue(received[0], received[0].endsWith("test:2: bad argument #1 to 'fetch' (number expected, got string)"));
		assertTrue(received[1], received[1].startsWith(received[0] + "\nstack traceback:"));
	}
}
