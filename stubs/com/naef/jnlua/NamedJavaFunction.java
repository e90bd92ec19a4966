// Stand-in for JNLua's NamedJavaFunction (the JNLua stand-in runs Lua on LuaJ).
package com.naef.jnlua;

/** A JavaFunction with the name it is registered under. */
public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
