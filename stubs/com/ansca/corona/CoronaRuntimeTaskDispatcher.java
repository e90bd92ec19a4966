// Stand-in for the Corona engine's CoronaRuntimeTaskDispatcher.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

/** Runs tasks later on the main thread with the runtime that owns the given Lua state. */
public class CoronaRuntimeTaskDispatcher {
	private final LuaState luaState;

	public CoronaRuntimeTaskDispatcher(LuaState luaState) {
		this.luaState = luaState;
	}

	public boolean isRuntimeAvailable() {
		return CoronaRuntime.of(luaState) != null;
	}

	public void send(final CoronaRuntimeTask task) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				CoronaRuntime runtime = CoronaRuntime.of(luaState);
				if (runtime != null) {
					runtime.run(() -> task.executeUsing(runtime));
				}
			}
		});
	}
}
