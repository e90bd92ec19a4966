// Stand-in for the Corona engine's CoronaLua: listener references, events and value conversion.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class CoronaLua {
	public static final int REFNIL = -1;

	private CoronaLua() {
	}

	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}

	/** A function, or a table with a function field of the given name. */
	public static boolean isListener(LuaState L, int index, String name) {
		LuaValue value = L.get(index);
		return value.isfunction() || (value.istable() && value.get(name).isfunction());
	}

	/** Pushes the event table {name = name}. */
	public static void newEvent(LuaState L, String name) {
		L.newTable();
		L.pushString(name);
		L.setField(-2, "name");
	}

	/** Pops the event on top and calls the listener under ref with it: f(event) or t[name](t, event). */
	public static void dispatchEvent(LuaState L, int ref, int resultCount) {
		LuaValue event = L.get(-1);
		L.pop(1);
		LuaValue listener = L.get(LuaState.REGISTRYINDEX).rawget(ref);
		Varargs results = LuaValue.NONE;
		try {
			if (listener.isfunction()) {
				results = listener.invoke(event);
			} else if (listener.istable()) {
				results = listener.get(event.get("name")).invoke(listener, event);
			}
		} catch (LuaError e) {
			report(L, e);
		}
		for (int i = 1; i <= resultCount; i++) {
			L.push(results.arg(i));
		}
	}

	/** Hands the event at the index (the top, where callers put it) to the global Runtime's listeners, and pops it. */
	public static void dispatchRuntimeEvent(LuaState L, int index) {
		LuaValue event = L.get(index);
		L.pop(1);
		LuaValue runtime = L.getGlobals().get("Runtime");
		try {
			runtime.get("dispatchEvent").call(runtime, event);
		} catch (LuaError e) {
			report(L, e);
		}
	}

	private static void report(LuaState L, LuaError e) {
		CoronaRuntime runtime = CoronaRuntime.of(L);
		if (runtime == null) {
			throw e;
		}
		runtime.report(e);
	}

	/** Pushes a String, Number, Boolean, Map or List (as a table); anything else as nil. */
	public static void pushValue(LuaState L, Object value) {
		L.push(toLua(value));
	}

	private static LuaValue toLua(Object value) {
		if (value instanceof String) {
			return LuaValue.valueOf((String) value);
		} else if (value instanceof Number) {
			return LuaValue.valueOf(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			return LuaValue.valueOf((Boolean) value);
		} else if (value instanceof Map) {
			LuaTable table = new LuaTable();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				table.set(toLua(entry.getKey()), toLua(entry.getValue()));
			}
			return table;
		} else if (value instanceof List) {
			LuaTable table = new LuaTable();
			int i = 1;
			for (Object item : (List<?>) value) {
				table.set(i++, toLua(item));
			}
			return table;
		}
		return LuaValue.NIL;
	}

	/** The value at the index as a String, Double, Boolean or Hashtable; null for anything else. */
	public static Object toValue(LuaState L, int index) {
		return toJava(L.get(index));
	}

	private static Object toJava(LuaValue value) {
		switch (value.type()) {
			case LuaValue.TBOOLEAN:
				return value.toboolean();
			case LuaValue.TNUMBER:
				return value.todouble();
			case LuaValue.TSTRING:
				return value.tojstring();
			case LuaValue.TTABLE:
				Hashtable<Object, Object> table = new Hashtable<>();
				for (Varargs entry = value.next(LuaValue.NIL); !entry.arg1().isnil(); entry = value.next(entry.arg1())) {
					Object v = toJava(entry.arg(2));
					if (v != null) {
						table.put(toJava(entry.arg1()), v);
					}
				}
				return table;
			default:
				return null;
		}
	}
}
