// Small working replacement for Firebase Remote Config: fetch reads the template from the JSON file
// named by the system property firebase.remoteConfig.template (Remote Config's template form:
// {"parameters": {"key": {"defaultValue": {"value": "..."}}}}); activate makes it visible.
package com.google.firebase.remoteconfig;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
	public static final String TEMPLATE_SETTING = "firebase.remoteConfig.template";
	private static FirebaseRemoteConfig instance;

	private final FirebaseApp app;
	private Map<String, String> fetched;
	private Map<String, String> active = new HashMap<>();
	private long fetchedAt;

	private FirebaseRemoteConfig(FirebaseApp app) {
		this.app = app;
	}

	public static FirebaseRemoteConfig getInstance() {
		FirebaseApp app = FirebaseApp.getInstance();
		if (instance == null || instance.app != app) {
			instance = new FirebaseRemoteConfig(app);
		}
		return instance;
	}

	public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
		return Tasks.forResult(null);
	}

	/** Reads the template, unless the last fetch is younger than the interval. */
	public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
		long now = SystemClock.elapsedRealtime();
		if (fetched != null && now - fetchedAt < minimumFetchIntervalInSeconds * 1000) {
			return Tasks.forResult(null);
		}
		File template = new File(System.getProperty(TEMPLATE_SETTING, "example/remote_config.json"));
		try {
			JSONObject parameters = new JSONObject(new String(Files.readAllBytes(template.toPath()), "UTF-8"))
					.getJSONObject("parameters");
			Map<String, String> values = new HashMap<>();
			for (Iterator<String> keys = parameters.keys(); keys.hasNext(); ) {
				String key = keys.next();
				values.put(key, parameters.getJSONObject(key).getJSONObject("defaultValue").getString("value"));
			}
			fetched = values;
			fetchedAt = now;
			return Tasks.forResult(null);
		} catch (Exception e) {
			return Tasks.forException(new FirebaseException("fetch failed: " + e));
		}
	}

	/** Makes the fetched values visible; true when that changed them. */
	public Task<Boolean> activate() {
		boolean changed = fetched != null && !fetched.equals(active);
		if (fetched != null) {
			active = fetched;
		}
		return Tasks.forResult(changed);
	}

	public String getString(String key) {
		String value = active.get(key);
		return value == null ? "" : value;
	}
}
