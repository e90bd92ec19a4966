package plugin.systemshare;

import android.os.SystemClock;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Implements the upTime Lua API function.
 * <p>
 * Returns the milliseconds since the device booted, deep sleep included.
 */
public class UpTime implements NamedJavaFunction {

    @Override
    public String getName() {
        return "upTime";
    }

    @Override
    public int invoke(LuaState L) {
        L.pushNumber(SystemClock.elapsedRealtime());
        return 1;
    }

}
