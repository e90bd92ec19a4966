/*
 * Checks what the firebaseCrashlytics Lua API reports by reading the messages Robolectric's
 * ShadowLog captured under the FirebaseCrashlytics tag. reports() collects them in order and
 * last() returns the newest. The tests cover uncaught errors and their frames, a trace that does
 * not parse, extra data added before a recordError, an empty stack and sendCrash.
 */
package plugin.firebaseCrashlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import plugin.LuaApp;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	private static final String CRASH = "crash = require 'plugin.firebaseCrashlytics'\n";

	private static List<String> reports() {
		List<String> reports = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) {
			reports.add(item.msg);
		}
		return reports;
	}

	private static String last() {
		List<String> reports = reports();
		// On an empty list this is get(-1) and throws, so each test calls last() only after a
		// report has been written.
		return reports.get(reports.size() - 1);
	}

	@Test
	public void anUncaughtErrorIsRecordedWithItsPlaceAndReachesTheListener() {
		LuaApp app = new LuaApp(CRASH + "crash.init(function(e) event = e end)\n"
				+ "local function explode() local x = nil; return x.y end\nexplode()\n");
		assertEquals(2, reports().size());
		assertTrue(last(), last().contains("attempt to index"));
		assertTrue(last(), last().matches("(?s).*at Corona\\.explode\\(main[0-9]*\\.lua:3\\).*"));
		assertTrue(app.get("event.error").tojstring().contains("attempt to index"));
		assertEquals("error", app.get("event.type").tojstring());
	}

	@Test
	public void aTraceThatDoesNotParseRecordsOnlyTheMessageAndTheListenerMayComeSecond() {
		// The listener here is a table whose firebaseCrashlytics method is called with self;
		// error('plain', 0) adds no position to the message.
		LuaApp app = new LuaApp(CRASH + "crash.init(nil, {firebaseCrashlytics = function(self, e) event = e end})\n"
				+ "error('plain', 0)\n");
		// When the trace cannot be parsed, only one report is written.
		assertEquals(1, reports().size());
		assertTrue(last(), last().contains("plain"));
		assertTrue(app.get("event.error").tojstring().endsWith("plain"));
	}

	@Test
	public void logsKeysAndUserShowInTheNextReport() {
		new LuaApp(CRASH + "crash.init(); crash.addLog('step 1'); crash.setUserIdentifier('u42'); crash.setUserName('jane')\n"
				+ "crash.setUserEmail('jane@example.com'); crash.setStringValue('s', 'v'); crash.setIntValue('i', 7)\n"
				+ "crash.setFloatValue('f', 1.5); crash.setBoolValue('b', true)\n"
				+ "crash.recordError('bad', 7, {{declaringClass = 'Game', methodName = 'play', fileName = 'game.lua', lineNumber = 12}})\n");
		// The log, the keys, the user fields and the recordError frame all appear in this one
		// report, and the code 7 is printed as 7.0.
		String report = last();
		assertTrue(report, report.contains("Code:7.0, Description:bad"));
		assertTrue(report, report.contains("at Game.play(game.lua:12)"));
		assertTrue(report, report.contains("user: u42"));
		assertTrue(report, report.contains("{username=jane, email=jane@example.com, s=v, i=7, f=1.5, b=true}"));
		assertTrue(report, report.contains("logs: [step 1]"));
	}

	@Test
	public void recordErrorWithAnEmptyStackHasNoFrames() {
		new LuaApp(CRASH + "crash.init(); crash.recordError('bad', 1, {})");
		// An empty stack table gives no frame lines, so the user line follows the description
		// directly.
		assertTrue(last(), last().startsWith("Non-fatal Exception: java.lang.Exception: Code:1.0, Description:bad\nuser:"));
	}

	@Test
	public void sendCrashCrashesTheAppWithTheMessage() {
		// The sendCrash message must be both reported and passed to the listener.
		LuaApp app = new LuaApp(CRASH + "crash.init(function(e) event = e end); crash.sendCrash('boom')");
		assertTrue(last(), last().contains("boom"));
		assertTrue(app.get("event.error").tojstring().contains("boom"));
	}
}
