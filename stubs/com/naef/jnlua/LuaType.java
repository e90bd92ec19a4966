// Stand-in for JNLua's LuaType (the JNLua stand-in runs Lua on LuaJ).
package com.naef.jnlua;

public enum LuaType {
	NONE, NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
