/*
 * Exposes Firebase Remote Config to Lua as a library with init, fetch, getString and
 * isGooglePlayAvailable functions, registered under the name passed to invoke. init has to run
 * first so that remoteConfig is set. fetch then asks Firebase for values, activates them on
 * success and reports the outcome to the single stored Lua callback by queuing a task on a
 * CoronaRuntimeTaskDispatcher, which calls it with the runtime's Lua state. getString reads the
 * activated values. The runtime listener methods keep the dispatcher tied to a live runtime and
 * release the callback reference when the runtime exits.
 */
package plugin.fbConfig;

import android.app.Activity;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	private static final String TAG = "fbConfig";
	/**
	 * Null until init gets an instance; fetch and getString check it before use.
	 */
	@SuppressWarnings("unused")
	private FirebaseRemoteConfig remoteConfig;
	/**
	 * Used by callLuaCallBack to deliver fetch results. It is refreshed by the lifecycle
	 * callbacks, replaced by each fetch and cleared on exit.
	 */
	private CoronaRuntimeTaskDispatcher taskDispatcher;
	/**
	 * Registry reference to the Lua callback of the latest fetch call, or REFNIL when none is held.
	 * Only one is kept, so a second fetch before the first completes overwrites it.
	 */
	int luaListener = CoronaLua.REFNIL;

	/**
	 * Registering as a runtime listener is what makes the onLoaded, onResumed, onStarted and
	 * onExiting callbacks below run.
	 */
	@SuppressWarnings("unused")
	public LuaLoader() {  CoronaEnvironment.addRuntimeListener(this); }
	/**
	 * Builds the function table and registers it under the name in argument 1; returning 1 hands
	 * the module table back as the result of require.
	 */
	@SuppressWarnings("unused")

	// This corresponds to the name of the library, e.g. [Lua] require "plugin.library"
	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] fbConfigFunctions = {
				new Init(),
				new Fetch(),
				new GetString(),
				new isGooglePlayAvailable()
		};


		String libName = L.toString( 1 );
		L.register( libName, fbConfigFunctions );
		return 1;
	}
	/**
	 * A new dispatcher is made only when none exists or the one held can no longer reach its
	 * runtime, so repeated lifecycle events reuse a working one.
	 */
	private void refreshDispatcher(CoronaRuntime runtime) {
		if (taskDispatcher == null || !taskDispatcher.isRuntimeAvailable()) {
			taskDispatcher = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
		}
	}

	/**
	 * Clearing luaListener here means a later completion finds REFNIL instead of reusing a
	 * registry reference that this task is about to release.
	 */
	void callLuaCallBack(final boolean success){
		// The listener is taken now, so a fetch made before the task runs keeps its own listener.
		final int listener = luaListener;
		luaListener = CoronaLua.REFNIL;
		CoronaRuntimeTask task = new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				try {
					LuaState L = runtime.getLuaState();
					// Pushes the function and then drops its registry entry; the pushed copy stays
					// on the stack for the call.
					L.rawGet(LuaState.REGISTRYINDEX, listener);
					L.unref(LuaState.REGISTRYINDEX,listener);
					Log.i(TAG, "callback Called");
					L.pushBoolean(success);
					// Calls with one argument (success) and no results. Errors raised by the call
					// are caught and only printed.
					L.call(1,0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// With no dispatcher, for example after onExiting, the result is dropped and the callback
		// never runs.
		if (taskDispatcher != null) {
			taskDispatcher.send(task);
		}
	}

	/**
	 * Returns a registry reference to the function at funcIndex, or REFNIL if that argument is not a
	 * function.
	 */
	private int createLuaFunctionKey(LuaState L, int funcIndex) {
		try {
			L.checkType(funcIndex, LuaType.FUNCTION);
		} catch (Exception e){
			Log.i(TAG, "callback function bad" );
			e.printStackTrace();
			return CoronaLua.REFNIL;
		}
		Log.i(TAG, "callback function ok" );

		// Pushes a copy so that ref pops the copy and the original argument stays in place.
		L.pushValue(funcIndex);
		return L.ref(LuaState.REGISTRYINDEX);
	}
	/**
	 * True only when Google Play services reports SUCCESS for this activity; any other status
	 * gives false.
	 */
	private boolean isGooglePlayServicesAvailable(Activity activity) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
	}
	/**
	 * Releases the pending callback reference and the dispatcher, because both belong to the
	 * runtime that is ending.
	 */
	@Override
	public void onExiting( CoronaRuntime runtime ) {
		Log.v(TAG, "onExiting(): invalidating Lua state");
		CoronaLua.deleteRef( runtime.getLuaState(), luaListener );
		luaListener = CoronaLua.REFNIL;
		taskDispatcher = null;
	}
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		refreshDispatcher(runtime);
	}
	@Override
	public void onResumed(CoronaRuntime runtime) {
		refreshDispatcher(runtime);

	}
	@Override
	public void onStarted(CoronaRuntime runtime) {
		refreshDispatcher(runtime);
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {}

	@SuppressWarnings("unused")
	private class isGooglePlayAvailable implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isGooglePlayAvailable";
		}

		@Override
		public int invoke(LuaState luaState) {
			// With no Corona activity, nothing is returned, so Lua sees nil rather than false.
			final Activity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				return 0;
			}
			luaState.pushBoolean(isGooglePlayServicesAvailable(activity));
			return 1;
		}
	}
	@SuppressWarnings("unused")
	private class Init implements NamedJavaFunction {

		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			try {
				// Initializes the default FirebaseApp only when none exists, so calling init twice
				// does not create a duplicate app.
				if (FirebaseApp.getApps(CoronaEnvironment.getApplicationContext()).isEmpty()) {
					Log.d("fbConfigPlugin", "configuring firebase");
					FirebaseApp.initializeApp(CoronaEnvironment.getApplicationContext());
				} else {
					Log.d("fbConfigPlugin", "already configured");
				}

				// Get the instance of RemoteConfig
				remoteConfig = FirebaseRemoteConfig.getInstance();

				// Set the configuration settings for RemoteConfig
				FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
					.build();
				// Applies default settings; the returned task is not awaited. Errors are only
				// logged, and init returns nothing to Lua either way.
				remoteConfig.setConfigSettingsAsync(remoteConfigSettings);
			} catch (IllegalStateException e) {
				Log.e("fbConfigPlugin", "Firebase not properly initialized: " + e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("fbConfigPlugin", "Error initializing Remote Config: " + e.getMessage());
				e.printStackTrace();
			}
			return 0;
		}
	}
	@SuppressWarnings("unused")
	private class GetString implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getString";
		}

		@Override
		public int invoke(LuaState L) {
			try {
				// Before init, an empty string is returned instead of raising an error.
				if (remoteConfig == null) {
					Log.i(TAG, "remoteConfig is null");
					L.pushString("");
					return 1;
				}
				// A key that is neither a string nor a number makes checkString throw; the catch
				// then returns nil.
				String key = L.checkString(1);
				String value = remoteConfig.getString(key);
				L.pushString(value);  // Push the value to Lua stack
				Log.i(TAG, "requested " + key + " got " + value);
			} catch (Exception e) {
				e.printStackTrace();
				L.pushNil();
			}
			return 1;
		}
	}
	@SuppressWarnings("unused")
	private class Fetch implements NamedJavaFunction {

		@Override
		public String getName() {
			return "fetch";
		}

		@Override
		public int invoke(LuaState L) {
			Log.i(TAG, "fetchConfigIfNeeded requested");

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				return 0;
			}
			// Argument 1 is the cache expiration in seconds that is passed to fetch. checkInteger
			// raises a Lua error if it is not a number.
			long cacheExpiration = L.checkInteger(1);
			// Gets REFNIL when argument 2 is not a function.
			luaListener = createLuaFunctionKey(L, 2);
			Log.i(TAG, "callback luaListener:" +  luaListener);
			// A fresh dispatcher bound to the calling state replaces the one managed by the
			// lifecycle callbacks.
			taskDispatcher = new CoronaRuntimeTaskDispatcher(L);
			// Before init, or after it failed, the fetch fails.
			if (remoteConfig == null) {
				callLuaCallBack(false);
				return 0;
			}
			// Because the listener is scoped to the activity, it is removed if the activity stops
			// before the fetch completes.
			remoteConfig.fetch(cacheExpiration)
				.addOnCompleteListener(activity, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (task.isSuccessful()) {
							// Fetched values become visible to getString only after activate. Its
							// task is not awaited before the callback is queued.
							remoteConfig.activate();
							callLuaCallBack(true);
						} else {
							callLuaCallBack(false);
						}
					}
				});
			return 0;
		}
	}
}
