// Stand-in for JNLua's LuaState: the same stack calls, run on LuaJ. One object serves a runtime;
// each call from Lua into Java gets a frame of its own that holds its arguments at 1..n.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class LuaState {
	public static final int REGISTRYINDEX = -10000;
	public static final int MULTRET = -1;

	private final Globals globals;
	private final LuaTable registry = new LuaTable();
	private final ArrayDeque<Frame> frames = new ArrayDeque<>();
	private int nextRef = 1;

	private static final class Frame extends ArrayList<LuaValue> {
		final String name;

		Frame(String name) {
			this.name = name;
		}
	}

	public LuaState(Globals globals) {
		this.globals = globals;
		frames.push(new Frame("?"));
	}

	public Globals getGlobals() {
		return globals;
	}

	/** Wraps a Java function as a Lua function that runs it in a frame of its own. */
	public LuaValue toLuaFunction(final JavaFunction function, final String functionName) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				Frame frame = new Frame(functionName);
				for (int i = 1; i <= args.narg(); i++) {
					frame.add(args.arg(i));
				}
				frames.push(frame);
				try {
					int n = function.invoke(LuaState.this);
					LuaValue[] results = new LuaValue[n];
					for (int i = 0; i < n; i++) {
						int k = frame.size() - n + i;
						results[i] = k >= 0 ? frame.get(k) : LuaValue.NIL;
					}
					return LuaValue.varargsOf(results);
				} catch (LuaError e) {
					throw e;
				} catch (RuntimeException e) {
					throw new LuaError(e.toString());
				} finally {
					frames.pop();
				}
			}
		};
	}

	/** Runs work that the engine starts (a task, a result) on an empty stack of its own. */
	public void runInNewFrame(Runnable work) {
		frames.push(new Frame("?"));
		try {
			work.run();
		} finally {
			frames.pop();
		}
	}

	private Frame frame() {
		return frames.peek();
	}

	private int absolute(int index) {
		return index > 0 ? index : frame().size() + index + 1;
	}

	/** The value at a stack index, NONE past the top. */
	public LuaValue get(int index) {
		// The registry index gives a table private to this object, not the Lua registry that the C
		// API shares with the runtime.
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int i = absolute(index);
		return i >= 1 && i <= frame().size() ? frame().get(i - 1) : LuaValue.NONE;
	}

	public void push(LuaValue value) {
		frame().add(value);
	}

	private LuaValue remove(int index) {
		return frame().remove(absolute(index) - 1);
	}

	private LuaError argError(int index, String expected) {
		return new LuaError("bad argument #" + index + " to '" + frame().name + "' (" + expected
				+ " expected, got " + (get(index).type() == LuaValue.TNONE ? "no value" : get(index).typename()) + ")");
	}

	// Registration and calls

	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable loaded = globals.get("package").get("loaded").checktable();
		LuaValue module = loaded.get(moduleName);
		if (!module.istable()) {
			module = new LuaTable();
			loaded.set(moduleName, module);
		}
		for (NamedJavaFunction function : functions) {
			module.set(function.getName(), toLuaFunction(function, function.getName()));
		}
		push(module);
	}

	public void call(int argCount, int returnCount) {
		LuaValue[] args = new LuaValue[argCount];
		for (int i = argCount - 1; i >= 0; i--) {
			args[i] = remove(-1);
		}
		// An error from the called function propagates as LuaJ's LuaError, whereas JNLua's call
		// throws its own LuaRuntimeException.
		Varargs results = remove(-1).invoke(LuaValue.varargsOf(args));
		int n = returnCount == MULTRET ? results.narg() : returnCount;
		for (int i = 1; i <= n; i++) {
			push(results.arg(i));
		}
	}

	// Stack

	public int getTop() {
		return frame().size();
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) {
			remove(-1);
		}
	}

	public void pushValue(int index) {
		push(get(index));
	}

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	public void pushInteger(int n) {
		push(LuaValue.valueOf(n));
	}

	public void pushString(String s) {
		push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	public void newTable() {
		push(new LuaTable());
	}

	public void newTable(int arrayCount, int recordCount) {
		push(new LuaTable(arrayCount, recordCount));
	}

	// Types and conversions

	public LuaType type(int index) {
		return LuaType.values()[get(index).type() + 1];
	}

	public boolean isNil(int index) {
		return get(index).isnil();
	}

	public boolean isBoolean(int index) {
		return get(index).isboolean();
	}

	public boolean isNumber(int index) {
		return get(index).isnumber();
	}

	public boolean isString(int index) {
		return get(index).isstring();
	}

	public boolean isTable(int index) {
		return get(index).istable();
	}

	public boolean toBoolean(int index) {
		return get(index).toboolean();
	}

	public double toNumber(int index) {
		return get(index).tonumber().todouble();
	}

	public int toInteger(int index) {
		return get(index).tonumber().toint();
	}

	public String toString(int index) {
		return get(index).isstring() ? get(index).tojstring() : null;
	}

	public int length(int index) {
		return get(index).rawlen();
	}

	// Checks: each raises a Lua error

	public void checkType(int index, LuaType type) {
		if (type(index) != type) {
			throw argError(index, type.name().toLowerCase());
		}
	}

	public String checkString(int index) {
		if (!isString(index)) {
			throw argError(index, "string");
		}
		return toString(index);
	}

	public String checkString(int index, String defaultValue) {
		return get(index).isnil() ? defaultValue : checkString(index);
	}

	public boolean checkBoolean(int index, boolean defaultValue) {
		if (get(index).isnil()) {
			return defaultValue;
		}
		checkType(index, LuaType.BOOLEAN);
		return toBoolean(index);
	}

	public int checkInteger(int index) {
		if (!isNumber(index)) {
			throw argError(index, "number");
		}
		return toInteger(index);
	}

	// Tables

	public void getField(int index, String key) {
		push(get(index).get(key));
	}

	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, remove(-1));
	}

	public void rawGet(int index, int key) {
		push(get(index).rawget(key));
	}

	public void rawSet(int index, int key) {
		LuaValue table = get(index);
		table.rawset(key, remove(-1));
	}

	public boolean next(int index) {
		LuaValue table = get(index);
		Varargs entry = table.next(remove(-1));
		if (entry.arg1().isnil()) {
			return false;
		}
		push(entry.arg1());
		push(entry.arg(2));
		return true;
	}

	public int ref(int index) {
		LuaValue value = remove(-1);
		if (value.isnil()) {
			return -1;
		}
		// Unlike luaL_ref, numbers come from one counter shared by every table, and freed numbers
		// are never reused.
		int ref = nextRef++;
		get(index).rawset(ref, value);
		return ref;
	}

	public void unref(int index, int ref) {
		if (ref > 0) {
			get(index).rawset(ref, LuaValue.NIL);
		}
	}
}
