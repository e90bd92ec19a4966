// Stand-in for Firebase's FirebaseApp: the default app of the running application, made from
// given options or from the app's own google-services.json asset.
package com.google.firebase;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
	private static FirebaseApp defaultApp;

	private final Context applicationContext;
	private final FirebaseOptions options;

	private FirebaseApp(Context applicationContext, FirebaseOptions options) {
		this.applicationContext = applicationContext;
		this.options = options;
	}

	/** The apps of the application the context belongs to: the default one, if it was made. */
	public static List<FirebaseApp> getApps(Context context) {
		List<FirebaseApp> apps = new ArrayList<>();
		if (defaultApp != null && defaultApp.applicationContext == context.getApplicationContext()) {
			apps.add(defaultApp);
		}
		return apps;
	}

	public static FirebaseApp getInstance() {
		if (defaultApp == null) {
			throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
					+ "Make sure to call FirebaseApp.initializeApp(Context) first.");
		}
		return defaultApp;
	}

	/** The default app if there is one, else one made from the app's google-services.json. */
	public static FirebaseApp initializeApp(Context context) {
		if (!getApps(context).isEmpty()) {
			return defaultApp;
		}
		try (InputStream in = context.getAssets().open("google-services.json")) {
			JSONObject json = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			JSONObject project = json.getJSONObject("project_info");
			JSONObject client = json.getJSONArray("client").getJSONObject(0);
			return initializeApp(context, new FirebaseOptions.Builder()
					.setApiKey(client.getJSONArray("api_key").getJSONObject(0).getString("current_key"))
					.setApplicationId(client.getJSONObject("client_info").getString("mobilesdk_app_id"))
					.setProjectId(project.getString("project_id"))
					.setStorageBucket(project.optString("storage_bucket", null))
					.setDatabaseUrl(project.optString("firebase_url", null))
					.build());
		} catch (IOException | JSONException e) {
			// As without the Google services plugin's resources: no default app.
			return null;
		}
	}

	public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
		if (options == null) {
			throw new NullPointerException("Null options");
		}
		if (!getApps(context).isEmpty()) {
			throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
		}
		defaultApp = new FirebaseApp(context.getApplicationContext(), options);
		return defaultApp;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public FirebaseOptions getOptions() {
		return options;
	}
}
