// Stand-in for the Corona engine's CoronaEnvironment.
package com.ansca.corona;

import android.content.Context;

import com.naef.jnlua.JavaFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The running app: its activity, its context, its runtime listeners and its Lua error handler. */
public final class CoronaEnvironment {
	private static CoronaActivity activity;
	private static final List<CoronaRuntimeListener> listeners = new ArrayList<>();
	static JavaFunction luaErrorHandler;

	private CoronaEnvironment() {
	}

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	public static Context getApplicationContext() {
		return activity == null ? null : activity.getApplicationContext();
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}

	/** The function gets an uncaught Lua error's message and traceback in place of the runtime. */
	public static void setLuaErrorHandler(JavaFunction handler) {
		luaErrorHandler = handler;
	}

	static void setCoronaActivity(CoronaActivity coronaActivity) {
		activity = coronaActivity;
	}

	/** Hands an event to every listener added so far; listeners added meanwhile hear later ones. */
	static void notifyListeners(Consumer<CoronaRuntimeListener> event) {
		for (CoronaRuntimeListener listener : new ArrayList<>(listeners)) {
			event.accept(listener);
		}
	}

	/** The runtime has exited: its listeners and handler go with it. */
	static void clear() {
		listeners.clear();
		luaErrorHandler = null;
		activity = null;
	}
}
