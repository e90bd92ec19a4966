/*
 * Answers the Lua call isServiceInstalled(network) with a boolean. IntentShare maps the network
 * name to a package name, and the result is true when IntentShare.getInstalledPackage finds that
 * package through the application context.
 */
package plugin.systemshare;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class IsServiceInstalled implements NamedJavaFunction {

    private static final String TAG = "CoronaShare";

    @Override
    public String getName() {
        return "isServiceInstalled";
    }

    @Override
    public int invoke(LuaState L) {
        try {

            String networkStr = L.checkString(1);

            // Convert the network string to a package name.
            String packageName = IntentShare.networkToPackage(networkStr);
            // An unknown network name or a missing activity returns no values, so Lua sees nil
            // rather than false.
            if (packageName == null) {
                return 0;
            }

            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            if (activity == null) {
                return 0;
            }
            
            boolean installed = IntentShare.getInstalledPackage(activity.getApplicationContext(), packageName) != null;

            Log.i(TAG, "installed: " + packageName+" "+installed);

            // Return the result to Lua.
            L.pushBoolean(installed);
            return 1;

        } catch (Exception ex) {
            // Any failure, including a non-string first argument rejected by checkString, is
            // printed and then falls through to return no values.
            ex.printStackTrace();
        }

        return 0;
    }

}
