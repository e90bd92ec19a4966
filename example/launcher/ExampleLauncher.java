// The example app's launcher: does the host's part and no more. Under Robolectric it sets the
// device up from the settings, starts CoronaActivity with the given Lua file, runs the main looper
// until nothing is pending, answers the activities started for a result as the device's user
// would, then finishes the activity. An uncaught Lua error makes it exit non-zero.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleLauncher {
	/** The activities the app started since start(), as the launcher saw them. */
	public static final List<Intent> started = new ArrayList<>();
	public static void main(String[] args) {
		// The test runs in Robolectric's own class loader: the file name goes there as a property.
		System.setProperty("corona.main", args.length > 0 ? args[0] : "example/main.lua");
		Result result = new JUnitCore().run(ExampleLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getMessage());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		ActivityController<CoronaActivity> controller = start(System.getProperty("corona.main"));
		String error = controller.get().getRuntime().getError();
		controller.pause().stop().destroy();
		if (error != null) {
			throw new AssertionError("Lua error: " + error);
		}
	}

	/** Sets the device up from the settings, starts the app with the Lua file and runs it until idle. */
	public static ActivityController<CoronaActivity> start(String luaFile) {
		Context context = RuntimeEnvironment.getApplication();
		started.clear();
		new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
		// An activity that nothing on the device handles is not found, as on a device.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (String name : System.getProperty("device.packages", "").split(",")) {
			name = name.trim();
			if (!name.isEmpty()) {
				installPackage(name);
				IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
				view.addDataScheme("http");
				view.addDataScheme("https");
				addScreen(name, view);
				addScreen(name, IntentFilter.create(Intent.ACTION_SEND, "*/*"));
			}
		}
		// The system's screens that the plugins open.
		IntentFilter overlaySetting = new IntentFilter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
		overlaySetting.addDataScheme("package");
		addScreen("com.android.settings", overlaySetting);
		addScreen("com.android.intentresolver", new IntentFilter(Intent.ACTION_CHOOSER));
		// Play services opens no links and takes no shares.
		if (Boolean.parseBoolean(System.getProperty("device.playServices", "true"))) {
			installPackage("com.google.android.gms");
		}
		String account = System.getProperty("device.googleAccount", "");
		if (!account.isEmpty()) {
			shadowOf(AccountManager.get(context)).addAccount(new Account(account, "com.google"));
		}
		ShadowSettings.setCanDrawOverlays(Boolean.parseBoolean(System.getProperty("device.overlayPermission", "true")));
		Intent intent = new Intent(context, CoronaActivity.class).putExtra(CoronaActivity.EXTRA_MAIN, luaFile);
		String link = System.getProperty("device.link", "");
		if (!link.isEmpty()) {
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
		}
		ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
		runUntilIdle(controller.get());
		return controller;
	}

	private static void installPackage(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The package's screen handles the filter's intents, sent to the package or to any app. */
	private static void addScreen(String packageName, IntentFilter filter) {
		ComponentName screen = new ComponentName(packageName, packageName + ".Main");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(screen);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(screen, filter);
	}

	/** Runs the main looper and answers started activities until nothing is left to do. */
	public static void runUntilIdle(CoronaActivity activity) {
		ShadowActivity shadow = shadowOf(activity);
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			ShadowActivity.IntentForResult forResult;
			while ((forResult = shadow.getNextStartedActivityForResult()) != null) {
				answer(activity, forResult);
				busy = true;
			}
			Intent intent;
			while ((intent = shadow.getNextStartedActivity()) != null) {
				started.add(intent);
				System.out.println("[launcher] started " + intent + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
			}
		}
	}

	/** The user's answer: a stand-in screen of this app gives its own result; any other screen is left. */
	private static void answer(CoronaActivity activity, ShadowActivity.IntentForResult started) {
		ResolveInfo screen = activity.getPackageManager().resolveActivity(started.intent, 0);
		int resultCode = Activity.RESULT_CANCELED;
		Intent data = null;
		if (screen != null && screen.activityInfo.packageName.equals(activity.getPackageName())) {
			Intent intent = new Intent(started.intent).setClassName(activity, screen.activityInfo.name);
			Activity answered = Robolectric.buildActivity(loadActivity(screen.activityInfo.name), intent).setup().get();
			resultCode = shadowOf(answered).getResultCode();
			data = shadowOf(answered).getResultIntent();
		}
		shadowOf(activity).callOnActivityResult(started.requestCode, resultCode, data);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> loadActivity(String name) {
		try {
			return (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
