// Small working replacement for Firebase Crashlytics: keeps the log lines, custom keys and user id,
// and writes each recorded exception with them to the log (tag FirebaseCrashlytics) as a report.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
	private static FirebaseCrashlytics instance;

	private final FirebaseApp app;
	private final List<String> logs = new ArrayList<>();
	private final Map<String, Object> keys = new LinkedHashMap<>();
	private String userId = "";
	private boolean collectionEnabled;

	private FirebaseCrashlytics(FirebaseApp app) {
		this.app = app;
	}

	public static FirebaseCrashlytics getInstance() {
		FirebaseApp app = FirebaseApp.getInstance();
		if (instance == null || instance.app != app) {
			instance = new FirebaseCrashlytics(app);
		}
		return instance;
	}

	public void setCrashlyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}

	public void log(String message) {
		logs.add(message);
	}

	public void setUserId(String identifier) {
		userId = identifier;
	}

	public void setCustomKey(String key, String value) {
		keys.put(key, value);
	}

	public void setCustomKey(String key, int value) {
		keys.put(key, value);
	}

	public void setCustomKey(String key, float value) {
		keys.put(key, value);
	}

	public void setCustomKey(String key, boolean value) {
		keys.put(key, value);
	}

	/** Writes the report: the exception and its frames, the user id, the keys and the log lines. */
	public void recordException(Throwable throwable) {
		StringBuilder report = new StringBuilder("Non-fatal Exception: ").append(throwable);
		for (StackTraceElement frame : throwable.getStackTrace()) {
			report.append("\n\tat ").append(frame);
		}
		report.append("\nuser: ").append(userId).append("\nkeys: ").append(keys).append("\nlogs: ").append(logs)
				.append(collectionEnabled ? "\nsent" : "\nkept on the device: collection is off");
		Log.e("FirebaseCrashlytics", report.toString());
	}
}
