// Stand-in for JNLua's JavaFunction (the JNLua stand-in runs Lua on LuaJ).
package com.naef.jnlua;

/** A Java function that Lua calls: arguments at 1..n, returns how many values it leaves on top. */
public interface JavaFunction {
	int invoke(LuaState L);
}
