/*
 * Backs the Lua call openApp(url), which always returns no values. A URL is acted on only when its
 * lowercase form contains "instagram". In that case, on the UI thread, a VIEW intent is first
 * limited to the Instagram package and, if no activity in that package handles it, started again
 * with no package set. Any other URL is logged and ignored.
 */
package plugin.systemshare;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Implements the openApp Lua API function.
 * <p>
 * Opens an Instagram URL in the Instagram app, falling back to any app that can view it.
 */
public class OpenApp implements NamedJavaFunction {

    private static final String TAG = "CoronaShare";

    @Override
    public String getName() {
        return "openApp";
    }

    @Override
    public int invoke(LuaState L) {
        try {
            final String url = L.checkString(1);
            Log.i(TAG, "open App:" + url);
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            if (activity == null) {
                return 0;
            }

            // The match is case-insensitive and may fall anywhere in the string, so a URL
            // containing "INSTAGRAM" also qualifies.
            if (url.toLowerCase().contains("instagram")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Uri uri=Uri.parse(url);
				Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

				try {
					instagramIntent.setPackage("com.instagram.android");

					activity.startActivity(instagramIntent);
				} catch (ActivityNotFoundException e) {
					Log.d(TAG, "second try");
					// The second intent lets the system pick any app for the URL; if none exists,
					// the outer catch logs the resulting runtime exception.
					activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
				}
                        } catch (RuntimeException ex) {
                            Log.d(TAG, ex.getLocalizedMessage());
                        }
                    }
                });

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

}
