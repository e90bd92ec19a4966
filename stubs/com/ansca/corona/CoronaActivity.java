// Stand-in for the Corona engine's CoronaActivity: the app's activity. It runs the Lua file named
// by the intent's "main" extra (default main.lua) in a CoronaRuntime and routes activity results.
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CoronaActivity extends Activity {
	public static final String EXTRA_MAIN = "main";

	/** Receives the result of an activity started with a code from registerActivityResultHandler. */
	public interface OnActivityResultHandler {
		void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
	}

	private final Map<Integer, OnActivityResultHandler> resultHandlers = new HashMap<>();
	private int nextRequestCode = 1;
	private CoronaRuntime runtime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new runtime starts with none of an earlier runtime's listeners or handler.
		CoronaEnvironment.clear();
		CoronaEnvironment.setCoronaActivity(this);
		runtime = new CoronaRuntime();
		String main = getIntent().getStringExtra(EXTRA_MAIN);
		CoronaEnvironment.notifyListeners(l -> runtime.run(() -> l.onLoaded(runtime)));
		runtime.runFile(new File(main == null ? "main.lua" : main));
		CoronaEnvironment.notifyListeners(l -> runtime.run(() -> l.onStarted(runtime)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		CoronaEnvironment.notifyListeners(l -> runtime.run(() -> l.onResumed(runtime)));
	}

	@Override
	protected void onPause() {
		CoronaEnvironment.notifyListeners(l -> runtime.run(() -> l.onSuspended(runtime)));
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		CoronaEnvironment.notifyListeners(l -> runtime.run(() -> l.onExiting(runtime)));
		CoronaEnvironment.clear();
		runtime.exit();
		super.onDestroy();
	}

	public CoronaRuntime getRuntime() {
		return runtime;
	}

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
	}

	/** Returns a new request code under which results reach the handler. */
	public int registerActivityResultHandler(OnActivityResultHandler handler) {
		int requestCode = nextRequestCode++;
		resultHandlers.put(requestCode, handler);
		return requestCode;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		OnActivityResultHandler handler = resultHandlers.get(requestCode);
		if (handler != null) {
			runtime.run(() -> handler.onHandleActivityResult(this, requestCode, resultCode, data));
		}
	}
}
