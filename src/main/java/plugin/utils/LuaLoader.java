/*
 * Adds a Lua library with one function, getDisplayMetrics, which returns a table holding the
 * current window's height and width in pixels. When require calls invoke, the function is
 * registered under the module name Lua passes in. The function posts a task to the Corona
 * activity's UI thread and waits up to 300 ms for the bounds. If there is no activity, the device
 * is older than Android R, or the wait fails or times out, it returns 0 by 0. The runtime
 * lifecycle callbacks, registered in the constructor, do nothing.
 */
package plugin.utils;

import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	private static final String PLUGIN_NAME = "plugin.utils";
	private static final String PLUGIN_VERSION = "1.0";
	private static final String PLUGIN_SDK_VERSION = "0";

	private static final String EVENT_NAME = "Utils";
	private static final String PROVIDER_NAME = "utils";

	private static final String CORONA_TAG = "Corona";
	private static final String ERROR_MSG = "ERROR: ";
	private static final String WARNING_MSG = "WARNING: ";

	private static String functionSignature = "";


	public LuaLoader()
    {
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
    }


    @Override
	public int invoke(LuaState L)
	{
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]
				{
					new GetDisplayMetrics()
				};
		// The first Lua argument is the module name that require passed, so the library table is
		// created under that name.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);

		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}


	@Override
	public void onLoaded(CoronaRuntime runtime)
	{
	}

	@Override
	public void onStarted(CoronaRuntime runtime)
	{
	}

	@Override
	public void onSuspended(CoronaRuntime runtime)
	{
	}

	@Override
	public void onResumed(CoronaRuntime runtime)
	{
	}

	@Override
	public void onExiting(CoronaRuntime runtime)
	{
	}


	private void logMsg(String type, String msg)
	{
		String functionID = functionSignature;
		// The separator is added only when a signature is set, so "ERROR: " with
		// "GetDisplayMetrics()" and "x" logs "ERROR: GetDisplayMetrics(), x".
		if (!functionID.isEmpty()) {
			functionID += ", ";
		}

		Log.i(CORONA_TAG, type + functionID + msg);
	}


    private class GetDisplayMetrics implements NamedJavaFunction {

        @Override
        public String getName() {
            return "getDisplayMetrics";
        }

        @Override
        public int invoke(LuaState luaState) {

            // The static field keeps this value after the call returns, so later logMsg calls are
            // prefixed with it too.
            functionSignature = "GetDisplayMetrics()";

            CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();

            // This default stays in place when no activity exists or the UI task throws or times
            // out.
            Dimensions retval = new Dimensions(0, 0);

            if (coronaActivity != null) {
                try {
                    // Window metrics are read on the UI thread; wait briefly for the result.
                    FutureTask<Dimensions> task = new FutureTask<>(new Callable<Dimensions>() {
                        @Override
                        public Dimensions call() {
                            int height = 0;
                            int width = 0;

                            // getCurrentWindowMetrics is only available from API level R (30), so
                            // older devices report 0 for both sides.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                Rect bounds = coronaActivity.getWindowManager().getCurrentWindowMetrics().getBounds();
                                height = bounds.height();
                                width = bounds.width();
                            }

                            return new Dimensions(height, width);
                        }
                    });

                    coronaActivity.runOnUiThread(task);

                    // This blocks the calling thread for up to 300 ms, and a timeout ends in the
                    // catch with retval left at 0 by 0.
                    retval = task.get(300, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Each setField(-2) pops the value just pushed into the table below it, leaving the
            // table as the single return value.
            luaState.newTable();

            luaState.pushInteger(retval.height);
            luaState.setField(-2, "height");

            luaState.pushInteger(retval.width);
            luaState.setField(-2, "width");

            return 1;
        }
    }

	public static class Dimensions
	{
		public int height;
		public int width;

		public Dimensions(int height, int width) {

			this.height = height;
			this.width = width;
		}
	}

}
