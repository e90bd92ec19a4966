/*
 * Bridges Firebase Crashlytics to Lua: invoke registers functions that set a user id and custom
 * keys, add log lines, record errors or force a crash. init has to run first. It stores an
 * optional listener, initializes Firebase from google-services.json in the app assets when no app
 * exists, turns collection on and installs a Lua error handler. That handler records each string
 * error message as an exception, records a second exception with a one-frame stack trace when it
 * can parse the traceback, and then sends a firebaseCrashlytics event with the message to the
 * stored listener through a dispatcher. The listener reference stays in fListener until onExiting
 * releases it.
 */
package plugin.firebaseCrashlytics;

import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

	private LuaState myL;
	/**
	 * Registry reference to the listener passed to init, or REFNIL when none is held.
	 */
	private int fListener = CoronaLua.REFNIL;
	

	public LuaLoader() {
		CoronaEnvironment.addRuntimeListener(this);
	}
	/**
	 * Registers the functions as a table named by argument 1 and returns that table as the result
	 * of require.
	 */
	@Override
	
	public int invoke(LuaState L) {

		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new init(),
			new addLog(),
			new setUserIdentifier(),
			new setUserName(),
			new setUserEmail(),
			new sendCrash(),
			new setStringValue(),
			new setIntValue(),
			new setFloatValue(),
			new setBoolValue(),
			new recordError()

		};
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);
		return 1;
	}


	/**
	 * Releases the init listener using the state that owns it.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		fListener = CoronaLua.REFNIL;
	}


	@Override
	public void onLoaded(CoronaRuntime runtime) {}

	@Override
	public void onResumed(CoronaRuntime runtime) {}

	@Override
	public void onStarted(CoronaRuntime runtime) {}

	@Override
	public void onSuspended(CoronaRuntime runtime) {}

	// Helper function to extract value from the stack, based on type
	static String getStringFrom(LuaState L, int index) {
		String stringValue;
		LuaType type = L.type(index);

		switch (type) {
			case STRING:
				// If it is STRING, use toString
				stringValue = L.toString(index);
				break;
			// String.valueOf on the double gives a decimal form; for example, 3 becomes "3.0".
			case NUMBER:
				// If it is NUMBER, convert to string using toNumber
				stringValue = String.valueOf(L.toNumber(index));
				break;
			default:
				// For other types
				stringValue = L.toString(index);
				break;
		}
		return stringValue;
	}

	/**
	 * Builds FirebaseOptions from the bundled google-services.json. The API key and app id come
	 * from the first client, the storage bucket and project id from project_info, and the database
	 * URL only if it is present. A missing file returns null; a JSON error is printed and the
	 * options set so far are built.
	 */
	public FirebaseOptions getFirebaseOptions(){
		FirebaseOptions.Builder builder = new FirebaseOptions.Builder();

		try {
			// Open the file from the assets folder
			InputStream is = CoronaEnvironment.getCoronaActivity().getAssets().open("google-services.json");
			// The asset is read in one pass into a buffer sized by available().
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String jsonString = new String(buffer, "UTF-8");
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				// Extract the necessary fields and set them in the builder
				builder.setApiKey(jsonObject.getJSONArray("client").getJSONObject(0).getJSONArray("api_key").getJSONObject(0).getString("current_key"));
				builder.setApplicationId(jsonObject.getJSONArray("client").getJSONObject(0).getJSONObject("client_info").getString("mobilesdk_app_id"));
				builder.setStorageBucket(jsonObject.getJSONObject("project_info").getString("storage_bucket"));
				builder.setProjectId(jsonObject.getJSONObject("project_info").getString("project_id"));
				if (jsonObject.getJSONObject("project_info").has("firebase_url")) {
					builder.setDatabaseUrl(jsonObject.getJSONObject("project_info").getString("firebase_url"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return builder.build();
	}

	/**
	 * Logs each stack slot from 1 to the top with its type and, for strings, numbers and booleans,
	 * its value. It pushes nothing and leaves the stack as it was.
	 */
	public static void printLuaStack(LuaState L) {
		int stackSize = L.getTop();  // Get the number of parameters on the stack
		Log.d("LuaDebug", "Number of parameters: " + stackSize);

		// Loop from bottom (1) to top of the stack
		for (int i = 1; i <= stackSize; i++) {
			LuaType type = L.type(i);  // Get the type of the element at index 'i'

			// Use switch-case to print based on type
			switch (type) {
				case STRING:
					Log.d("LuaDebug", "Parameter " + i + " is a STRING: " + L.toString(i));
					break;
				case NUMBER:
					Log.d("LuaDebug", "Parameter " + i + " is a NUMBER: " + L.toNumber(i));
					break;
				case BOOLEAN:
					Log.d("LuaDebug", "Parameter " + i + " is a BOOLEAN: " + L.toBoolean(i));
					break;
				case TABLE:
					Log.d("LuaDebug", "Parameter " + i + " is a TABLE.");
					break;
				case FUNCTION:
					Log.d("LuaDebug", "Parameter " + i + " is a FUNCTION.");
					break;
				case NIL:
					Log.d("LuaDebug", "Parameter " + i + " is NIL.");
					break;
				default:
					Log.d("LuaDebug", "Parameter " + i + " is of type: " + type);
					break;
			}
		}

	}

	@SuppressWarnings("unused")
	private class init implements NamedJavaFunction {

		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			// Created on the calling state so that the error handler, which runs later, can send
			// its event back to this runtime.
			final CoronaRuntimeTaskDispatcher taskDispatcher =  new CoronaRuntimeTaskDispatcher(L);
			// The listener may be argument 1 or argument 2. If both are listeners, argument 2 wins
			// because it replaces the first reference.
			if( CoronaLua.isListener( L, 1, "firebaseCrashlytics" )) {
				CoronaLua.deleteRef( L, fListener );
				fListener = CoronaLua.newRef( L, 1 );
			}
			if( CoronaLua.isListener( L, 2, "firebaseCrashlytics" )) {
				CoronaLua.deleteRef( L, fListener );
				fListener = CoronaLua.newRef( L, 2 );
			}

			// google-services.json is read only when no FirebaseApp exists. A missing file stops
			// init before collection is enabled and the error handler is set.
			if (FirebaseApp.getApps( CoronaEnvironment.getCoronaActivity() ).isEmpty()) {
				// It's not initialized, so initialize it
				if(getFirebaseOptions()==null){
					System.out.println( "ERROR: could not find google-services.json" );
					return 0;
				}
				FirebaseApp.initializeApp( CoronaEnvironment.getApplicationContext(), getFirebaseOptions());
				FirebaseApp.initializeApp( CoronaEnvironment.getCoronaActivity() );
			}

			// Enable Crashlytics explicitly
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

			// Set the Lua error handler
			CoronaEnvironment.setLuaErrorHandler(new JavaFunction() {
				@Override
				public int invoke(LuaState L) {
					// Argument 1 is the error message and argument 2, if it is a string, the
					// traceback. Non-string messages are only logged and send no event.
					if (L.isString(1)) {  // Make sure the error message is a string
						final String errorString = L.toString(1);
						// The bare message is recorded first, so it reaches Crashlytics even if
						// the traceback parsing below fails.
						FirebaseCrashlytics.getInstance().recordException(new Exception(errorString));

						// Log the error
						Log.e("LuaDebug", "Crash Error message: " + errorString);

						// Now check for the stack trace on the stack
						if (L.getTop() >= 2 && L.isString(2)) {
							String trace = L.toString(2);
							try {
								// For a trace like "main.lua:12: boom" followed by a stack
								// traceback containing "in function 'f'", exs becomes "boom", line
								// is 12 from the second colon field, filename is main.lua after
								// the last slash, and funcname is f from the first quoted name
								// after "in function".
								String exs = trace.split(":\\s+")[1].split("stack traceback:")[0]
										.replaceAll("[\n\r]", "")  // Remove all newlines and carriage returns
										.replace("stack traceback", "");  // Remove "stack traceback" text
								String rows[] = trace.split(":");
								int line = Integer.parseInt(rows[1]);
								String path[] = rows[0].split("/");
								String filename = path[path.length - 1];
								String funcname = trace.split("in function\\s+")[1].split("'")[1];
								Exception customEx = new Exception(exs);

								// Create a single stack trace element
								StackTraceElement[] stackTraceElements = new StackTraceElement[1];
								stackTraceElements[0] = new StackTraceElement("Corona", funcname, filename, line);

								// Set the stack trace
								customEx.setStackTrace(stackTraceElements);

								// Record the exception in Firebase Crashlytics
								FirebaseCrashlytics.getInstance().recordException(customEx);

							} catch (Exception e) {
								Log.e("LuaDebug", "Error parsing the stack trace: ", e);
							}
						} else {
							Log.d("LuaDebug", "No stack trace available to process.");
						}
						// Builds the event through the dispatcher on the runtime's state: name
						// firebaseCrashlytics, error holding the message and type "error".
						taskDispatcher.send(new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = runtime.getLuaState();

								CoronaLua.newEvent(L, "firebaseCrashlytics");
								L.pushString(errorString);
								L.setField(-2, "error");
								L.pushString("error" );
								L.setField(-2, "type" );
								try {
									// Dispatch failures are logged and not rethrown, so the error
									// handler itself never fails on them.
									CoronaLua.dispatchEvent(L, fListener, 0);
								} catch (Exception e) {
									Log.e("LuaDebug", "Error dispatching event: ", e);
								}
							}
						});

					} else {
						Log.e("LuaDebug", "Error message not a string, cannot proceed.");
					}
					// The handler returns no values to Lua.
					return 0;  // No return values
				}
			});
			return 0;
		}
	}
	@SuppressWarnings("unused")
	private class addLog implements NamedJavaFunction {

		@Override
		public String getName() {
			return "addLog";
		}

		@Override
		public int invoke(LuaState L) {
			// Adds argument 1 as a log line in Crashlytics.
			FirebaseCrashlytics.getInstance().log(L.toString(1));
			return  0;
		}
	}
	@SuppressWarnings("unused")
	private class setUserIdentifier implements NamedJavaFunction {

		@Override
		public String getName() {
			return "setUserIdentifier";
		}

		@Override
		public int invoke(LuaState L) {
			// Sets the Crashlytics user id from argument 1.
			FirebaseCrashlytics.getInstance().setUserId(L.toString(1));
			return 0;
		}
	}
	@SuppressWarnings("unused")
	private class setUserName implements NamedJavaFunction {

		@Override
		public String getName() {
			return "setUserName";
		}

		@Override
		public int invoke(LuaState L) {
			// Stored as the custom key username, not as a Crashlytics user field; setUserEmail
			// does the same under the key email.
			FirebaseCrashlytics.getInstance().setCustomKey("username",L.toString(1) );
			return 0;
		}
	}
	@SuppressWarnings("unused")
	private class setUserEmail implements NamedJavaFunction {

		@Override
		public String getName() {
			return "setUserEmail";
		}

		@Override
		public int invoke(LuaState L) {
			FirebaseCrashlytics.getInstance().setCustomKey("email",L.toString(1) );
			return 0;
		}
	}
	@SuppressWarnings("unused")
	private class sendCrash implements NamedJavaFunction {

		@Override
		public String getName() {
			return "sendCrash";
		}

		@Override
		public int invoke(LuaState L) {
			final String message = L.toString(1);
			// The exception is thrown on the UI thread, outside Lua, so the Lua error handler
			// never sees it and it ends the app as an uncaught crash.
			CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					throw new RuntimeException(message);
				}
			});
			return 0;
		}
	}
	@SuppressWarnings("unused")
	private class setStringValue implements NamedJavaFunction {

		@Override
		public String getName() {
			return "setStringValue";
		}

		@Override
		public int invoke(LuaState L) {
			// Argument 1 is the key and argument 2 the value; the other set*Value functions use
			// the same layout.
			FirebaseCrashlytics.getInstance().setCustomKey(L.toString(1), L.toString(2));
			return 0;
		}
	}
	@SuppressWarnings("unused")
	private class setIntValue implements NamedJavaFunction {

		@Override
		public String getName() {
			return "setIntValue";
		}

		@Override
		public int invoke(LuaState L) {
			FirebaseCrashlytics.getInstance().setCustomKey(L.toString(1), L.toInteger(2));

			return 0;
		}
	}
	@SuppressWarnings("unused")
	private class setFloatValue implements NamedJavaFunction {

		@Override
		public String getName() {
			return "setFloatValue";
		}

		@Override
		public int invoke(LuaState L) {
			// Lua numbers are doubles and are narrowed to float here.
			FirebaseCrashlytics.getInstance().setCustomKey(L.toString(1), (float)L.toNumber(2));

			return 0;
		}
	}
	@SuppressWarnings("unused")
	private class setBoolValue implements NamedJavaFunction {

		@Override
		public String getName() {
			return "setBoolValue";
		}

		@Override
		public int invoke(LuaState L) {
			// toBoolean follows Lua truth rules: only nil and false give false.
			FirebaseCrashlytics.getInstance().setCustomKey(L.toString(1), L.toBoolean(2));

			return 0;
		}
	}
	@SuppressWarnings("unused")
	private class recordError implements NamedJavaFunction {

		@Override
		public String getName() {
			return "recordError";
		}

		@Override
		public int invoke(LuaState L) {
			// Combines argument 2 as a number with argument 1; for example, recordError("bad", 5)
			// gives "Code:5.0, Description:bad".
			Exception customException = new Exception("Code:" + L.toNumber(2) +
					", Description:" + L.toString(1));
			// If argument 3 is a table, it is treated as an array of frames with declaringClass,
			// methodName, fileName and lineNumber fields, giving one StackTraceElement each. An
			// empty table gives an empty stack trace.
			if ( L.type( 3 ) == LuaType.TABLE ) {
				int len = L.length( 3 );
				StackTraceElement[] stackTraceElements = new StackTraceElement[len];
				if ( len > 0 ) {
					for (int i = 1; i <= len; i++) {
						// Pushes each frame table and reads its four fields with one push and one
						// pop apiece, which leaves the frame on top for the next getField.
						L.rawGet(3, i);
						L.getField(-1, "declaringClass");
						String declaringClass = L.toString(-1);
						L.pop(1);
						L.getField(-1, "methodName");
						String methodName = L.toString(-1);
						L.pop(1);
						L.getField(-1, "fileName");
						String fName = L.toString(-1);
						L.pop(1);
						L.getField(-1, "lineNumber");
						int line = L.toInteger(-1);
						L.pop(1);
						stackTraceElements[i - 1] = new StackTraceElement(declaringClass, methodName, fName, line);
					}
				}
				customException.setStackTrace(stackTraceElements);
			}
			Log.e("run13123", "helo123 //"+ FirebaseCrashlytics.getInstance().toString()); 
			FirebaseCrashlytics.getInstance().recordException(customException);
			return 0;
		}
	}

	/**
	 * Carries an int id; toString returns the same fixed text whatever the id.
	 */
	class MyException extends Exception {

		int id;
		public MyException(int id){
			this.id = id;
		}

		@Override
		public String toString(){
			return "CustomException Solar2d";
		}
	}
}
