package plugin;

import com.ansca.corona.CoronaActivity;

import launcher.ExampleLauncher;

import org.luaj.vm2.LuaValue;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Runs a Lua app the launcher's way and reads what it left in its globals. */
public class LuaApp {
	public final ActivityController<CoronaActivity> controller;

	/** Starts the app on a device set up by the settings given as name, value pairs. */
	public LuaApp(String lua, String... settings) {
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("device.") || name.startsWith("firebase.")) {
				System.clearProperty(name);
			}
		}
		for (int i = 0; i < settings.length; i += 2) {
			System.setProperty(settings[i], settings[i + 1]);
		}
		try {
			File main = File.createTempFile("main", ".lua");
			main.deleteOnExit();
			Files.write(main.toPath(), lua.getBytes("UTF-8"));
			controller = ExampleLauncher.start(main.getPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public CoronaActivity activity() {
		return controller.get();
	}

	/** The global, or a field path such as "event.isError". */
	public LuaValue get(String path) {
		LuaValue value = activity().getRuntime().getLuaState().getGlobals();
		for (String name : path.split("\\.")) {
			value = value.get(name);
		}
		return value;
	}

	/** Runs more Lua in the app as an engine task, then lets the looper and the launcher finish what it started. */
	public void run(String lua) {
		activity().getRuntimeTaskDispatcher().send(runtime -> runtime.getLuaState().getGlobals().load(lua, "=test").call());
		ExampleLauncher.runUntilIdle(activity());
	}

	public String error() {
		return activity().getRuntime().getError();
	}
}
