// Stand-in for the Corona engine's CoronaRuntime: runs an app's main.lua on LuaJ through the
// JNLua stand-in, with the engine's global Runtime and `require "plugin.X"` for the plugins.
package com.ansca.corona;

import android.util.Log;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.Map;

public class CoronaRuntime {
	private static final Map<LuaState, CoronaRuntime> runtimes = new IdentityHashMap<>();

	private static final String RUNTIME_LUA = String.join("\n",
			"Runtime = {listeners = {}}",
			"function Runtime:addEventListener(name, listener)",
			"  self.listeners[name] = self.listeners[name] or {}",
			"  table.insert(self.listeners[name], listener)",
			"  return true",
			"end",
			"function Runtime:removeEventListener(name, listener)",
			"  for i, l in ipairs(self.listeners[name] or {}) do",
			"    if l == listener then table.remove(self.listeners[name], i) return true end",
			"  end",
			"  return false",
			"end",
			"function Runtime:dispatchEvent(event)",
			"  for _, l in ipairs(self.listeners[event.name] or {}) do",
			"    if type(l) == 'function' then l(event) else l[event.name](l, event) end",
			"  end",
			"end");

	private final LuaState luaState;
	private String error;

	CoronaRuntime() {
		Globals globals = JsePlatform.debugGlobals();
		luaState = new LuaState(globals);
		// require "plugin.X" constructs plugin.X.LuaLoader and calls it with the module name.
		JavaFunction searcher = L -> {
			String name = L.toString(1);
			try {
				JavaFunction loader = (JavaFunction) Class.forName(name + ".LuaLoader").getConstructor().newInstance();
				L.push(L.toLuaFunction(loader, name));
			} catch (ClassNotFoundException e) {
				L.pushString("\n\tno class '" + name + ".LuaLoader'");
			} catch (ReflectiveOperationException e) {
				throw new LuaError(e.getCause() == null ? e.toString() : e.getCause().toString());
			}
			return 1;
		};
		globals.get("package").get("searchers").checktable().insert(2, luaState.toLuaFunction(searcher, "require"));
		globals.load(RUNTIME_LUA, "=Runtime").call();
		runtimes.put(luaState, this);
	}

	/** The runtime that owns the Lua state, or null once it has exited. */
	static CoronaRuntime of(LuaState luaState) {
		return runtimes.get(luaState);
	}

	public LuaState getLuaState() {
		return luaState;
	}

	/** The last uncaught Lua error that no handler took, with its traceback; null if none. */
	public String getError() {
		return error;
	}

	void runFile(File file) {
		run(() -> luaState.getGlobals().loadfile(file.getPath()).arg1().checkfunction().call());
	}

	/** Runs work that may call Lua; an uncaught Lua error goes to the handler or is recorded. */
	void run(Runnable work) {
		try {
			luaState.runInNewFrame(work);
		} catch (LuaError e) {
			report(e);
		}
	}

	/** An uncaught Lua error goes to the Lua error handler, or is recorded and logged. */
	void report(LuaError e) {
		// LuaJ writes "@file:line message"; Lua, and so the engine, writes "file:line: message".
		String trace = e.getMessage().replaceFirst("^@?([^\\s]+:\\d+) ", "$1: ");
		String message = trace.split("\nstack traceback:")[0];
		JavaFunction handler = CoronaEnvironment.luaErrorHandler;
		if (handler != null) {
			luaState.toLuaFunction(handler, "errorHandler").call(LuaValue.valueOf(message), LuaValue.valueOf(trace));
		} else {
			error = trace;
			Log.e("Corona", "Runtime error\n" + trace);
		}
	}

	void exit() {
		runtimes.remove(luaState);
	}
}
