/*
 * Exposes a Firebase Realtime Database client to Corona Lua scripts: require registers a table of
 * functions for writing, merging, deleting, reading and watching data under a path, plus switches
 * for the connection, persistence and local syncing. init has to run before the rest, because it
 * alone fills the shared database field, building FirebaseOptions from the bundled
 * google-services.json when no FirebaseApp exists yet. Each read or write takes an optional Lua
 * listener, held as a registry reference. Firebase callbacks arrive off the Lua thread, so their
 * outcome is queued through a CoronaRuntimeTaskDispatcher and delivered as a "firebaseDatabase"
 * event carrying isError and, depending on the call, error and data fields. Snapshot values are
 * turned from Java maps, lists and scalars into Lua tables and values, and the live registration
 * from startListener is kept in two fields until stopListener detaches it.
 */
package plugin.firebaseDatabase;

import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// This corresponds to the name of the Lua library,
// e.g. [Lua] require "plugin.library"
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

    /**
     * Shared instance used by the Lua functions other than setKeepSynced. Only init assigns it, so
     * it stays null until init has found or created a FirebaseApp, and any data call made before
     * that dereferences null.
     */
    private FirebaseDatabase database;
    /**
     * Holds a single registration. A new startListener call replaces both this field and
     * listenerQuery, and stopListener can remove only the registration these fields hold at that
     * moment.
     */
    private ValueEventListener valueListener;
    /**
     * The query that valueListener was attached to. stopListener removes valueListener from this
     * query and then sets both fields back to null.
     */
    private Query listenerQuery;


    /**
     * Registering as a runtime listener ties this object to the Corona lifecycle callbacks at the
     * end of the class, and each of those callbacks has an empty body here.
     */
    @SuppressWarnings("WeakerAccess")
    public LuaLoader() {
        // Set up this plugin to listen for Corona runtime events.
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     *
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     * <p>
     * Expected to return 1, the library that the require() function is loading.
     */

    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new init(),
                new set(),
                new update(),
                new deleteData(),
                new get(),
                new setOnline(),
                new startListener(),
                new stopListener(),
                new setPersistenceEnabled(),
                new setKeepSynced()
        };

        // require passes the module name as its first argument, so the library is registered under
        // whatever name the script required, for example "plugin.firebaseDatabase".
        String libName = L.toString(1);

        // register fills the module table with each function under its getName value and pushes
        // that table, which is the one value the return below hands back to require. The
        // deleteData class is reached from Lua as "delete".
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library
        return 1;

    }

    /**
     * Turns the value at index into a Java string for use as a map key. Numbers go through
     * toNumber and String.valueOf, so a Lua key 3 becomes "3.0" and 2.5 becomes "2.5", and the key
     * itself stays unconverted on the stack, which the next()-driven loops in populateParams and
     * set depend on. Strings, booleans, tables and every other type fall through to toString.
     */
    static String getStringFrom(LuaState L, int index){
        switch (L.type(index)) {
            case NUMBER:
                return String.valueOf(L.toNumber(index));
            case STRING:
            case BOOLEAN:
            case TABLE:
            default:
                return L.toString(index);
        }
    }


    /**
     * Backs the Lua call update(path, values, listener). It merges the keys of the values table
     * into the node at path with updateChildren, leaving the node's other children as they are,
     * and reports the outcome to the optional listener.
     */
    private class update implements NamedJavaFunction {



        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "update";
        }

        /**
         * Copies the Lua table at an absolute stack index into a HashMap by walking it with next.
         * Keys pass through getStringFrom; numbers become Double, strings and booleans are kept,
         * nested tables recurse into nested HashMaps, and values of any other type, such as
         * functions, are skipped. For {name="a", age=3, tags={x=true}} the result is {name="a",
         * age=3.0, tags={x=true}}. An empty table gives an empty map, and the stack is left as it
         * was on entry.
         */
        public HashMap<String, Object> populateParams(LuaState L, int tableIndex) {
            HashMap<String, Object> PARAMS = new HashMap<>();

            // next needs a nil on top to start from the first entry; after that, each pass must
            // leave only the previous key on top so next can advance from it.
            L.pushNil();
            // Each successful next pushes a key at -2 and its value at -1. When the table is
            // exhausted, next pops the last key and returns false, which ends the loop with the
            // stack balanced.
            while (L.next(tableIndex)) {
                // Keys are read with getStringFrom instead of toString so that a numeric key is
                // not converted in place while the traversal still needs it.
                String key = getStringFrom(L, -2);
                switch (L.type(-1)) {
                    case NUMBER:
                        // Lua numbers are stored as Double even when whole, so a value of 5 goes
                        // to Firebase as 5.0.
                        PARAMS.put(key, L.toNumber(-1));
                        break;
                    case STRING:
                        PARAMS.put(key, getStringFrom(L, -1));
                        break;
                    case BOOLEAN:
                        PARAMS.put(key, L.toBoolean(-1));
                        break;
                    case TABLE:
                        // A copy of the nested table is pushed so the recursive call can address
                        // it by the absolute index from getTop. That index stays valid while the
                        // recursion pushes its own keys and values above it.
                        L.pushValue(-1);
                        HashMap<String, Object> n_table = populateParams(L, L.getTop());
                        PARAMS.put(key, n_table);
                        // Drops the copy. The original nested value is still beneath it and is
                        // removed by the shared pop after the switch.
                        L.pop(1);
                        break;
                    default:
                        break;
                }
                // Pops the value and keeps the key, as next requires for its following step.
                // Without this pop, next would take the value as the key to continue from.
                L.pop(1);
            }
            return PARAMS;
        }

        /**
         * This method is called when the custom Lua function is called from Lua.
         *
         * @param L Reference to the Lua state.
         *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState L) {
            // REFNIL means no listener. It is replaced only when isListener accepts argument 3 for
            // the "firebaseDatabase" event name.
            int myListener = CoronaLua.REFNIL;
            String path = L.toString(1);
            // The dispatcher is created here, on the Lua thread, so the completion callback can
            // later queue work back onto the runtime that made this call.
            final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
            // This nil stays on the stack above the arguments. populateParams pushes its own
            // starting nil and addresses the table by the absolute index 2, so this extra value
            // does not disturb the traversal.
            L.pushNil();

            // Argument 2 must be the table of child keys and values. For update("users/1",
            // {score=10}) the map is {score=10.0}, which changes only the score child of users/1.
            HashMap<String, Object> PARAMS = populateParams(L, 2);


            // The listener is optional; without one myListener stays REFNIL. Every dispatch is wrapped
            // in a try block that discards any exception from dispatchEvent.
            if (CoronaLua.isListener(L, 3, "firebaseDatabase")) {
                // newRef stores the listener in the Lua registry so that it outlives this call and
                // can be dispatched from the completion task that runs later.
                myListener = CoronaLua.newRef(L, 3);
            }

            // When getReference yields null, the failure is reported synchronously: the event is
            // built on the caller's own stack and dispatched before returning, with error "could
            // not connect" and isError true.
            if(database.getReference(path) == null){

                CoronaLua.newEvent( L, "firebaseDatabase" );
                L.pushString("could not connect");
                L.setField(-2, "error");

                L.pushBoolean(true);
                L.setField(-2, "isError");
                try {
                    CoronaLua.dispatchEvent( L, myListener, 0 );
                } catch (Exception e) {
                }
                return 0;

            } else {
                // Copied into a final local because the anonymous callback classes below can only
                // capture effectively final values, and myListener may be reassigned above.
                final int myListener2 = myListener;
                // updateChildren writes only the keys in PARAMS. Its completion listener runs on a
                // Firebase callback thread rather than the Lua thread, so all Lua work is wrapped
                // in tasks sent through the dispatcher.
                database.getReference(path).updateChildren(PARAMS, new DatabaseReference.CompletionListener() {

                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference data) {
                        // The failure event carries only isError true. Unlike delete and the read
                        // functions, it has no error message field, and the DatabaseError text is
                        // not passed on.
                        if (databaseError != null) {
                            dispatcher.send(new CoronaRuntimeTask() {
                                @Override
                                public void executeUsing(CoronaRuntime runtime) {
                                    LuaState luaState = runtime.getLuaState();
                                    // Each task builds a fresh event on the runtime's Lua state at
                                    // the moment it runs. Lua states are not thread-safe, so the
                                    // LuaState given to invoke is not touched from the callback
                                    // thread.
                                    CoronaLua.newEvent( luaState, "firebaseDatabase" );
                                    luaState.pushBoolean(true);
                                    luaState.setField(-2, "isError");
                                    try {
                                        CoronaLua.dispatchEvent( luaState, myListener2, 0 );
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } else {
                            dispatcher.send(new CoronaRuntimeTask() {
                                @Override
                                public void executeUsing(CoronaRuntime runtime) {
                                    LuaState luaState = runtime.getLuaState();

                                    CoronaLua.newEvent( luaState, "firebaseDatabase" );
                                    luaState.pushBoolean(false);
                                    luaState.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent( luaState, myListener2, 0 );
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    }

                });
                // Returns no values to Lua; the outcome reaches the script only through the
                // listener event.
                return 0;
            }
                    }
    }


    /**
     * Backs stopListener(), which takes no arguments and detaches the registration stored by the
     * most recent startListener call.
     */
    private class stopListener implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "stopListener";
        }

        /**
         * This method is called when the custom Lua function is called from Lua.
         *
         * @param L Reference to the Lua state.
         *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */

        @Override
        public int invoke(LuaState L) {


            // Both fields are checked, so a call before any startListener, or a repeated call,
            // does nothing. Clearing them afterwards stops a second stopListener from removing the
            // same registration again.
            if(listenerQuery != null && valueListener != null) {
                listenerQuery.removeEventListener(valueListener);
                listenerQuery = null;
                valueListener = null;
            }

            return 0;
        } }

    /**
     * Backs startListener(path, listener, options). It builds a query from the optional options
     * table, attaches a ValueEventListener that fires with the current value and again after each
     * change, and stores both the query and the listener in the shared fields for stopListener.
     */
    private class startListener implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "startListener";
        }

        /**
         * This method is called when the custom Lua function is called from Lua.
         *
         * @param L Reference to the Lua state.
         *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */

        @Override
        public int invoke(LuaState L) {
            int myListener = CoronaLua.REFNIL;
            // Argument 2 is the optional listener, and argument 3 is the optional options table
            // read further down.
            if (CoronaLua.isListener(L, 2, "firebaseDatabase")) {
                myListener = CoronaLua.newRef(L, 2);
            }
            final CoronaRuntimeTaskDispatcher myDis = new CoronaRuntimeTaskDispatcher(L);
            // A null reference is reported at once on the calling stack. Neither field is touched
            // on this path, so a registration from an earlier startListener stays stored.
            if(database.getReference(L.toString(1)) == null){

                CoronaLua.newEvent( L, "firebaseDatabase" );
                L.pushString("could not connect");
                L.setField(-2, "error");

                L.pushBoolean(true);
                L.setField(-2, "isError");
                try {
                    CoronaLua.dispatchEvent( L, myListener, 0 );
                } catch (Exception e) {
                }
                return 0;

            } else {
                DatabaseReference dbPath = database.getReference(L.toString(1));

                // Priority ordering is the default. The query keeps it when the options table is
                // absent, when sort is missing, or when sort is an unrecognised string such as
                // "byName".
                listenerQuery = dbPath.orderByPriority();

                // Options are read only when argument 3 is a table. Each getField below pushes one
                // value that a matching pop removes, which keeps the stack balanced across the
                // whole block.
                if (L.isTable(3)){
                    L.getField(3, "sort");
                    // isString is also true for numbers, but a number never matches any of the
                    // three sort names, so it leaves the priority order in place.
                    if(L.isString(-1)) {
                        if(L.toString(-1).equals("byKey")) {
                            listenerQuery = dbPath.orderByKey();
                        } else if(L.toString(-1).equals("byValue")) {
                            listenerQuery = dbPath.orderByValue();
                        } else if(L.toString(-1).equals("byChild")) {
                            // The sort value is popped here and sortChild is pushed in its place.
                            // The single pop after this chain therefore removes sortChild, and the
                            // stack still holds one value for each getField.
                            L.pop(1);
                            L.getField(3, "sortChild");
                            // sortChild names the child key to order by, such as "score" or a
                            // nested path like "stats/score".
                            listenerQuery = dbPath.orderByChild(L.toString(-1));
                        }
                    }
                    L.pop(1);
                    // Limits are applied after the ordering is chosen. With sort="byChild",
                    // sortChild="score" and limitedToFirst=10, the query keeps the ten children
                    // with the lowest score.
                    L.getField(3, "limitedToFirst");
                    if(L.isNumber(-1)) {
                        listenerQuery = listenerQuery.limitToFirst(L.toInteger(-1));
                    }
                    L.pop(1);

                    // limitedToLast is applied to the query that already carries any
                    // limitedToFirst, and it keeps the highest entries in the chosen order
                    // instead.
                    L.getField(3, "limitedToLast");
                    if(L.isNumber(-1)) {
                        listenerQuery = listenerQuery.limitToLast(L.toInteger(-1));
                    }
                    L.pop(1);

                    // Each range bound accepts a boolean, number or string, tested in that order.
                    // nil leaves the bound unset, and a table or function value is ignored.
                    // isNumber is also true for numeric strings, so startingAtValue = "10" becomes
                    // the number bound 10.0 rather than the string "10".
                    L.getField(3, "startingAtValue");
                    if(!L.isNil(-1)) {
                        if(L.isBoolean(-1)) {
                            listenerQuery = listenerQuery.startAt(L.toBoolean(-1));
                        } else if(L.isNumber(-1)) {
                            listenerQuery = listenerQuery.startAt(L.toNumber(-1));
                        } else if(L.isString(-1)) {
                            listenerQuery = listenerQuery.startAt(L.toString(-1));
                        }
                    }
                    L.pop(1);

                    // startingAfterValue works like startingAtValue but leaves out entries that
                    // equal the bound itself.
                    L.getField(3, "startingAfterValue");
                    if(!L.isNil(-1)) {
                        if(L.isBoolean(-1)) {
                            listenerQuery = listenerQuery.startAfter(L.toBoolean(-1));
                        } else if(L.isNumber(-1)) {
                            listenerQuery = listenerQuery.startAfter(L.toNumber(-1));
                        } else if(L.isString(-1)) {
                            listenerQuery = listenerQuery.startAfter(L.toString(-1));
                        }
                    }
                    L.pop(1);

                    // endingAtValue closes the range at the bound, including entries equal to it;
                    // with startingAtValue = 1 and endingAtValue = 5 on a numeric sort, values 1
                    // through 5 are kept.
                    L.getField(3, "endingAtValue");
                    if(!L.isNil(-1)) {
                        if(L.isBoolean(-1)) {
                            listenerQuery = listenerQuery.endAt(L.toBoolean(-1));
                        } else if(L.isNumber(-1)) {
                            listenerQuery = listenerQuery.endAt(L.toNumber(-1));
                        } else if(L.isString(-1)) {
                            listenerQuery = listenerQuery.endAt(L.toString(-1));
                        }
                    }
                    L.pop(1);

                    // endingBeforeValue closes the range just below the bound, leaving out entries
                    // that equal it.
                    L.getField(3, "endingBeforeValue");
                    if(!L.isNil(-1)) {
                        if(L.isBoolean(-1)) {
                            listenerQuery = listenerQuery.endBefore(L.toBoolean(-1));
                        } else if(L.isNumber(-1)) {
                            listenerQuery = listenerQuery.endBefore(L.toNumber(-1));
                        } else if(L.isString(-1)) {
                            listenerQuery = listenerQuery.endBefore(L.toString(-1));
                        }
                    }
                    L.pop(1);

                    // equalToValue works together with the sort: with sort="byChild",
                    // sortChild="age" and equalToValue = 30, only children whose age is 30 are
                    // matched.
                    L.getField(3, "equalToValue");
                    if(!L.isNil(-1)) {
                        if(L.isBoolean(-1)) {
                            listenerQuery = listenerQuery.equalTo(L.toBoolean(-1));
                        } else if(L.isNumber(-1)) {
                            listenerQuery = listenerQuery.equalTo(L.toNumber(-1));
                        } else if(L.isString(-1)) {
                            listenerQuery = listenerQuery.equalTo(L.toString(-1));
                        }
                    }
                    L.pop(1);
                }

                // Captured as a final copy for the event listener and the tasks it creates.
                final int myListener2 = myListener;


                // The listener is stored in the field before being attached, so stopListener can
                // reach it. onDataChange fires first with the current value and then after every
                // change within the query.
                valueListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        // Snapshots arrive on a Firebase thread. The conversion happens inside the
                        // task so that every push is made on the runtime's Lua state.
                        myDis.send(new CoronaRuntimeTask() {
                            @Override
                            public void executeUsing(CoronaRuntime runtime) {
                                LuaState luaState = runtime.getLuaState();
                                // The event table is the first value on the task's stack. The
                                // converted value is pushed above it and attached as data at the
                                // end.
                                CoronaLua.newEvent( luaState, "firebaseDatabase" );
                                luaState.pushBoolean(false);
                                luaState.setField(-2, "isError");
                                // For objects and arrays, the branches below handle the HashMap
                                // and ArrayList forms; scalars arrive as String, Long, Double or
                                // Boolean. When nothing exists under the query, getValue is null,
                                // no branch matches, and nothing is pushed.
                                Object myData = dataSnapshot.getValue();

                                if (myData instanceof String) {
                                    String str = (String) myData;
                                    luaState.pushString(str);
                                } else if (myData instanceof Double) {
                                    Double num = (Double) myData;
                                    luaState.pushNumber(num);
                                } else if (myData instanceof Float) {
                                    Double num = (Double) myData;
                                    luaState.pushNumber(num);
                                } else if (myData instanceof Long) {
                                    // Whole numbers arrive as Long and are widened to double, so
                                    // 42 reaches Lua as 42. Values beyond 2^53 lose their lowest
                                    // digits in this widening.
                                    double num = ((Long) myData);
                                    luaState.pushNumber(num);
                                } else if (myData instanceof Integer) {
                                    double num = (Double) myData;
                                    luaState.pushNumber(num);
                                } else if (myData instanceof Boolean) {
                                    boolean bool = (Boolean) myData;
                                    luaState.pushBoolean(bool);
                                } else if (myData instanceof ArrayList) {
                                    ArrayList VALS = (ArrayList) myData;
                                    luaState.newTable(VALS.size(), 0);
                                    // The array is addressed at the absolute index 2. This relies
                                    // on the event table sitting at 1 and this table at 2 on the
                                    // task's stack.
                                    int tableIndex1 = 2;
                                    int i = 0;
                                    while (i < VALS.size()) {
                                        Object VAL = VALS.get(i);

                                        if (VAL instanceof String) {
                                            String str = (String) VAL;
                                            luaState.pushString(str);
                                        } else if (VAL instanceof Integer) {
                                            double num = (Double) VAL;
                                            luaState.pushNumber(num);
                                        } else if (VAL instanceof Double) {
                                            double num = (Double) VAL;
                                            luaState.pushNumber(num);
                                        } else if (VAL instanceof Float) {
                                            double num = (Double) VAL;
                                            luaState.pushNumber(num);
                                        } else if (VAL instanceof Long) {
                                            double num = ((Long) VAL);
                                            luaState.pushNumber(num);
                                        } else if (VAL instanceof Boolean) {
                                            boolean bool = (Boolean) VAL;
                                            luaState.pushBoolean(bool);
                                        } else if (VAL instanceof HashMap) {
                                            HashMap<String, Object> PARAMS = (HashMap<String, Object>) VAL;
                                            luaState.newTable(0, PARAMS.size());
                                            int tableIndex2 = luaState.getTop();
                                            for (Map.Entry<String, Object> entry : PARAMS.entrySet()) {
                                                Object VAL2 = entry.getValue();

                                                if (VAL2 instanceof String) {
                                                    String str = (String) VAL2;
                                                    luaState.pushString(str);
                                                } else if (VAL2 instanceof Integer) {
                                                    double num = (Double) VAL2;
                                                    luaState.pushNumber(num);
                                                } else if (VAL2 instanceof Double) {
                                                    double num = (Double) VAL2;
                                                    luaState.pushNumber(num);
                                                } else if (VAL2 instanceof Float) {
                                                    double num = (Double) VAL2;
                                                    luaState.pushNumber(num);
                                                } else if (VAL2 instanceof Long) {
                                                    double num = ((Long) VAL2);
                                                    luaState.pushNumber(num);
                                                } else if (VAL2 instanceof Boolean) {
                                                    boolean bool = (Boolean) VAL2;
                                                    luaState.pushBoolean(bool);
                                                } else if (VAL2 instanceof HashMap) {

                                                    HashMap<String, Object> PARAMS2 = (HashMap<String, Object>) VAL2;


                                                    // The third level is also unrolled by hand. Below
                                                    // it, a map is copied into a Hashtable and converted
                                                    // by CoronaLua.pushValue instead.
                                                    luaState.newTable(0, PARAMS2.size());
                                                    int tableIndex3 = luaState.getTop();
                                                    for (Map.Entry<String, Object> entry2 : PARAMS2.entrySet()) {
                                                        Object VAL3 = entry2.getValue();

                                                        if (VAL3 instanceof String) {
                                                            String str = (String) VAL3;
                                                            luaState.pushString(str);
                                                        } else if (VAL3 instanceof Integer) {
                                                            double num = (Double) VAL3;
                                                            luaState.pushNumber(num);
                                                        } else if (VAL3 instanceof Double) {
                                                            double num = (Double) VAL3;
                                                            luaState.pushNumber(num);
                                                        } else if (VAL3 instanceof Float) {
                                                            double num = (Double) VAL3;
                                                            luaState.pushNumber(num);
                                                        } else if (VAL3 instanceof Long) {
                                                            double num = ((Long) VAL3);
                                                            luaState.pushNumber(num);
                                                        } else if (VAL3 instanceof Boolean) {
                                                            boolean bool = (Boolean) VAL3;
                                                            luaState.pushBoolean(bool);
                                                        } else if (VAL3 instanceof HashMap) {
                                                            CoronaLua.pushValue(luaState, new Hashtable<>((HashMap<String, Object>) VAL3));
                                                        } else {
                                                            luaState.pushNil();
                                                        }
                                                        // setField pops the value just pushed and stores it
                                                        // under the key's string form.
                                                        luaState.setField(tableIndex3, entry2.getKey().toString());
                                                    }

                                                } else if (VAL2 instanceof ArrayList) {
                                                    // A list held inside a map that is itself inside the
                                                    // top-level list becomes an array table, filled
                                                    // through CoronaLua.pushValue.
                                                    ArrayList VALS2 = (ArrayList) VAL2;
                                                    luaState.newTable(VALS2.size(), 0);
                                                    int tableIndex3 = luaState.getTop();
                                                    int i2 = 0;
                                                    while (i2 < VALS2.size()) {
                                                        Object VALArr2 = VALS2.get(i2);
                                                        // A map element of a list inside a map is copied into
                                                        // a Hashtable before CoronaLua.pushValue; any other
                                                        // element is pushed as it is.
                                                        if (VALArr2 instanceof HashMap) {
                                                            HashMap<String, Object> VAL3 = (HashMap<String, Object>) VALArr2;

                                                            Hashtable<String, Object> VAL4s = new Hashtable<>();
                                                            VAL4s.putAll(VAL3);

                                                            CoronaLua.pushValue(luaState, VAL4s);
                                                        } else {
                                                            CoronaLua.pushValue(luaState, VALArr2);
                                                        }

                                                        // The counter is incremented before rawSet, so the
                                                        // Java element at position 0 lands at Lua index 1.
                                                        // rawSet then pops the value just pushed.
                                                        i2++;
                                                        luaState.rawSet(tableIndex3, i2);
                                                    }
                                                } else {
                                                    luaState.pushNil();
                                                }
                                                // Only String keys are written into this nested
                                                // table.
                                                if (entry.getKey() instanceof String) {
                                                    luaState.setField(tableIndex2, (String) entry.getKey());
                                                }
                                            }

                                        } else {
                                            luaState.pushNil();
                                        }
                                        i++;
                                        // rawSet bypasses metatables, pops the element just
                                        // pushed, and stores it at the 1-based index i; a
                                        // three-element list fills indices 1, 2 and 3.
                                        luaState.rawSet(tableIndex1, i);
                                    }
                                } else if (myData instanceof HashMap) {
                                    HashMap<String, Object> PARAMS = (HashMap<String, Object>) myData;
                                    luaState.newTable(0, PARAMS.size());
                                    int tableIndex1 = luaState.getTop();
                                    for (Map.Entry<String, Object> entry : PARAMS.entrySet()) {
                                        Object VAL = entry.getValue();

                                        if (VAL instanceof String) {
                                            String str = (String) VAL;
                                            luaState.pushString(str);
                                        } else if (VAL instanceof Integer) {
                                            double num = (Double) VAL;
                                            luaState.pushNumber(num);
                                        } else if (VAL instanceof Double) {
                                            double num = (Double) VAL;
                                            luaState.pushNumber(num);
                                        } else if (VAL instanceof Float) {
                                            double num = (Double) VAL;
                                            luaState.pushNumber(num);
                                        } else if (VAL instanceof Long) {
                                            double num = ((Long) VAL);
                                            luaState.pushNumber(num);
                                        } else if (VAL instanceof Boolean) {
                                            boolean bool = (Boolean) VAL;
                                            luaState.pushBoolean(bool);
                                        } else if (VAL instanceof HashMap) {

                                            HashMap<String, Object> PARAMS2 = (HashMap<String, Object>) VAL;


                                            luaState.newTable(0, PARAMS2.size());
                                            int tableIndex2 = luaState.getTop();
                                            for (Map.Entry<String, Object> entry2 : PARAMS2.entrySet()) {
                                                Object VAL2 = entry2.getValue();

                                                if (VAL2 instanceof String) {
                                                    String str = (String) VAL2;
                                                    luaState.pushString(str);
                                                } else if (VAL2 instanceof Integer) {
                                                    double num = (Double) VAL2;
                                                    luaState.pushNumber(num);
                                                } else if (VAL2 instanceof Double) {
                                                    double num = (Double) VAL2;
                                                    luaState.pushNumber(num);
                                                } else if (VAL2 instanceof Float) {
                                                    double num = (Double) VAL2;
                                                    luaState.pushNumber(num);
                                                } else if (VAL2 instanceof Long) {
                                                    double num = ((Long) VAL2);
                                                    luaState.pushNumber(num);
                                                } else if (VAL2 instanceof Boolean) {
                                                    boolean bool = (Boolean) VAL2;
                                                    luaState.pushBoolean(bool);
                                                } else if (VAL2 instanceof HashMap) {
                                                    // Maps at the third level are copied into a
                                                    // Hashtable and converted whole by
                                                    // CoronaLua.pushValue.
                                                    CoronaLua.pushValue(luaState, new Hashtable<>((HashMap<String, Object>) VAL2));
                                                } else {
                                                    luaState.pushNil();
                                                }
                                                luaState.setField(tableIndex2, entry2.getKey().toString());
                                            }

                                        } else if (VAL instanceof ArrayList) {
                                            ArrayList VALS2 = (ArrayList) VAL;
                                            // A list under a root key becomes an array table with
                                            // 1-based indices, so {"scores": [5, 7]} arrives as
                                            // data.scores[1] == 5 and data.scores[2] == 7.
                                            luaState.newTable(VALS2.size(), 0);
                                            int tableIndex2 = luaState.getTop();
                                            int i2 = 0;
                                            while (i2 < VALS2.size()) {
                                                Object VALArr2 = VALS2.get(i2);
                                                if (VALArr2 instanceof HashMap) {
                                                    HashMap<String, Object> VAL2 = (HashMap<String, Object>) VALArr2;

                                                    Hashtable<String, Object> VAL3s = new Hashtable<>();
                                                    VAL3s.putAll(VAL2);

                                                    CoronaLua.pushValue(luaState, VAL3s);
                                                } else {
                                                    CoronaLua.pushValue(luaState, VALArr2);
                                                }
                                                i2++;
                                                luaState.rawSet(tableIndex2, i2);
                                            }
                                        } else {
                                            luaState.pushNil();
                                        }
                                        // Keys become field names. A non-String key is turned into
                                        // text with toString, and a null key is stored under
                                        // "blank".
                                        if (entry.getKey() instanceof String) {
                                            luaState.setField(tableIndex1, (String) entry.getKey());
                                        } else {
                                            if (entry.getKey() != null) {
                                                String newKey = entry.getKey().toString();
                                                luaState.setField(tableIndex1, newKey);

                                            } else {
                                                luaState.setField(tableIndex1, "blank");
                                            }
                                        }
                                    }
                                }

                                // When the query matches nothing, getValue is null and no value
                                // was pushed. The event then gets data nil, error "no data", and
                                // isError overwritten from false to true. Otherwise setField pops
                                // the converted value into the data field.
                                if(dataSnapshot.getValue() == null){
                                    luaState.pushNil();
                                    luaState.setField(-2, "data");
                                    luaState.pushString("no data");
                                    luaState.setField(-2,"error");

                                    luaState.pushBoolean(true);
                                    luaState.setField(-2, "isError");

                                } else {

                                    luaState.setField(-2, "data");
                                }


                                try {
                                    CoronaLua.dispatchEvent( luaState, myListener2, 0 );
                                } catch (Exception e) {
                                }

                            }
                        });


                    }

                    @Override
                    public void onCancelled(final DatabaseError databaseError) {
                        myDis.send(new CoronaRuntimeTask() {
                            @Override
                            public void executeUsing(CoronaRuntime runtime) {
                                LuaState luaState = runtime.getLuaState();
                                CoronaLua.newEvent( luaState, "firebaseDatabase" );
                                luaState.pushString(databaseError.getMessage());
                                luaState.setField(-2,"error");

                                luaState.pushBoolean(true);
                                luaState.setField(-2, "isError");

                                try {
                                    CoronaLua.dispatchEvent( luaState, myListener2, 0 );
                                } catch (Exception e) {
                                }

                            }
                        });

                    }
                };

                // Attached last, after every query modifier, so the query stored in listenerQuery
                // is the same object the listener is registered on.
                listenerQuery.addValueEventListener(valueListener);

                return 0;
            }
                    }
    }


    /**
     * Backs setPersistenceEnabled(flag), which switches the SDK's on-disk cache on or off. The SDK
     * accepts this setting only before the database instance is otherwise used, so scripts call it
     * right after init and before any read, write or listener.
     */
    private class setPersistenceEnabled implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "setPersistenceEnabled";
        }

        /**
         * This method is called when the custom Lua function is called from Lua.
         *
         * @param L Reference to the Lua state.
         *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState L) {

            // registers a boolean to enable local persistence
            if(L.isBoolean(1)){
                // Only an actual boolean is applied. Any other argument, including a missing one,
                // prints the warning and leaves the setting unchanged.
                database.setPersistenceEnabled(L.toBoolean(1));
            } else {
                // warning boolean not passed in
                System.out.println("Warning: boolean not passed in");
            }



            return 0;

        }
    }


    /**
     * Backs setOnline(flag), which connects or disconnects the shared database instance.
     */
    private class setOnline implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "setOnline";
        }

        /**
         * This method is called when the custom Lua function is called from Lua.
         *
         * @param L Reference to the Lua state.
         *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */

        @Override
        public int invoke(LuaState L) {

            // if true, then connect to FireBase
            // if false then disconnect from FireBase

            if(L.toBoolean(1)) {
                // Lua truthiness decides the branch: false, nil or a missing argument takes the
                // database offline, and any other value, including 0, brings it back online.
                database.goOnline();
            } else {
                database.goOffline();
            }



            return 0;

        } }

    /**
     * Backs setKeepSynced(path, flag), which asks the SDK to keep the data at path current in the
     * local cache even when no listener is attached.
     */
    private class setKeepSynced implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "setKeepSynced";
        }

        /**
         * This method is called when the custom Lua function is called from Lua.
         *
         * @param L Reference to the Lua state.
         *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState L) {

            // keep the data at this path synced locally

            FirebaseDatabase.getInstance()
                    .getReference(L.toString(1))
                    .keepSynced(L.toBoolean(2));



            return 0;

        } }

    /**
     * Backs set(path, value, listener), which replaces the node at path through setValue. Lua
     * values are converted first: numbers become Double, strings and booleans are kept, array-like
     * tables become a List, and other tables become a string-keyed HashMap.
     */
    private class set implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {

            return "set";
        }

        /**
         * This method is called when the custom Lua function is called from Lua.
         *
         * @param L Reference to the Lua state.
         *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */

        @Override
        public int invoke(LuaState L) {


            String path = L.toString(1);

            // Stays null when argument 2 is nil or of a type not handled below; setValue with null
            // removes the node at path.
            Object myData = null;
            // isNumber is tested first and is also true for numeric strings, so set("p", "42")
            // stores the number 42.0 rather than the string "42".
            if (L.isNumber(2)) {
                myData = L.toNumber(2);
            } else if (L.isString(2)) {
                myData = L.toString(2);
            } else if (L.isBoolean(2)) {
                myData = L.toBoolean(2);
            } else if (L.isTable(2)) {
                // length gives the array border. A table with entries at 1..n is stored as a list
                // of just those entries, and any other keys are dropped, so {10, 20, note="x"} is
                // written as [10, 20].
                int tableSize = L.length(2);

                if(tableSize > 0) {
                    List<Object> valArray = new ArrayList<>();
                    int i = 1;
                    while(i <= tableSize) {
                        // rawGet pushes entry i without calling metamethods. CoronaLua.toValue
                        // converts it, nested tables included, and the pop restores the stack
                        // before the next index.
                        L.rawGet(2, i);
                        valArray.add(CoronaLua.toValue( L, -1 ));
                        L.pop(1);
                        i++;
                    }
                    myData = valArray;

                } else {
                    // Tables with no array part are walked with next, starting from this nil. Keys
                    // go through getStringFrom, so a numeric key that reaches this loop, such as
                    // 7, becomes "7.0", while a key like "name" stays as it is.
                    L.pushNil();
                    HashMap<String, Object> newData = new HashMap<>();

                    while(L.next(2)) {
                        String myKey = getStringFrom(L, -2);

                        // Values that convert to a Hashtable, meaning nested tables, get their
                        // keys rewritten below. Any other converted value is stored as it is, and
                        // toValue is called again for each use of the same value.
                        Class valCheck = CoronaLua.toValue( L, -1 ).getClass();
                        if(Hashtable.class != valCheck) {
                            newData.put(myKey, CoronaLua.toValue( L, -1 ));
                        } else {
                            Hashtable<Object, Object> nested = (Hashtable<Object, Object>) CoronaLua.toValue( L, -1 );

                            // numeric Lua keys come back as doubles; store them as whole-number strings
                            Hashtable<String, Object> stringKeyed = new Hashtable<>();
                            for(Object key : nested.keySet()){
                                if(key instanceof Double){
                                    // Math.round turns key 2.0 into "2" and 2.6 into "3". Two
                                    // distinct keys such as 2.0 and 2.4 both map to "2", and
                                    // whichever comes later in the Hashtable's iteration order
                                    // wins.
                                    stringKeyed.put(""+(Math.round((Double)key)), nested.get(key));
                                } else {
                                    // Only this one level is rewritten; tables nested deeper keep
                                    // whatever keys toValue gave them.
                                    stringKeyed.put(key.toString(), nested.get(key));
                                }
                            }


                            newData.put(myKey, stringKeyed);
                        }
                        // Pops the value and leaves the key for the next call to next.
                        L.pop(1);
                    }

                    myData = newData;

                }
            }

            // The listener is argument 3. It is read after the data, whose conversion leaves the
            // stack as it found it.
            int myListener = CoronaLua.REFNIL;
            if (CoronaLua.isListener(L, 3, "firebaseDatabase")) {
                    myListener = CoronaLua.newRef(L, 3);
                }
            // As in update, a null reference is reported synchronously on the caller's stack with
            // error "could not connect" and isError true.
            if(database.getReference(path) == null){
                CoronaLua.newEvent( L, "firebaseDatabase" );
                L.pushString("could not connect");
                L.setField(-2, "error");

                L.pushBoolean(true);
                L.setField(-2, "isError");

                try {
                    CoronaLua.dispatchEvent(L, myListener, 0);
                } catch (Exception e) {
                }
                    return 0;
            } else {
                final int myListener2 = myListener;
                // The dispatcher is only needed, and only created, on the asynchronous path.
                final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);

                // setValue replaces everything at path, unlike update's merge. Its completion
                // listener reports through the dispatcher with isError true or false and no other
                // fields.
                database.getReference(path).setValue(myData, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference data) {
                        if (databaseError != null) {
                            dispatcher.send(new CoronaRuntimeTask() {
                                @Override
                                public void executeUsing(CoronaRuntime runtime) {
                                    LuaState luaState = runtime.getLuaState();

                                    CoronaLua.newEvent( luaState, "firebaseDatabase" );
                                    luaState.pushBoolean(true);
                                    luaState.setField(-2, "isError");
                                    try {
                                        CoronaLua.dispatchEvent( luaState, myListener2, 0 );
                                    } catch (Exception e) {
                                    }

                                }
                            });
                        } else {
                            dispatcher.send(new CoronaRuntimeTask() {
                                @Override
                                public void executeUsing(CoronaRuntime runtime) {
                                    LuaState luaState = runtime.getLuaState();

                                    CoronaLua.newEvent( luaState, "firebaseDatabase" );
                                    luaState.pushBoolean(false);
                                    luaState.setField(-2, "isError");
                                    try {
                                        CoronaLua.dispatchEvent( luaState, myListener2, 0 );
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    }


                });
                    return 0;
            }

        }



    }


    /**
     * Backs init(), which must run before any function that uses the database field. Calling it
     * again is harmless, because a second call finds the existing FirebaseApp.
     */
    private class init implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "init";
        }

        /**
         * This method is called when the custom Lua function is called from Lua.
         *
         * @param L Reference to the Lua state.
         *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState L) {
           Log.i("FirebaseDatabase", "AEZ init");
           // When a FirebaseApp already exists, for example from an earlier init call, the default
           // database instance is reused without reading the options file.
           if (FirebaseApp.getApps(CoronaEnvironment.getApplicationContext()).isEmpty()) {
               // getFirebaseOptions runs twice on this path, reading and parsing the asset file
               // each time. A null result means the file could not be read, and database is then
               // left null.
               if (getFirebaseOptions() != null) {
                   FirebaseApp.initializeApp(CoronaEnvironment.getApplicationContext(), getFirebaseOptions());
                   // getInstance returns the database of the default app that initializeApp has
                   // just created.
                   database = FirebaseDatabase.getInstance();
               } else {
                   System.out.println("ERROR: could not find google-services.json");
               }
           } else {
               database = FirebaseDatabase.getInstance();
           }


            return 0;
        }
    }

    /**
     * Backs get(path, listener, options). It builds the same kind of query as startListener but
     * reads it only once with addListenerForSingleValueEvent, so nothing is stored in the shared
     * fields and stopListener plays no part.
     */
    private class get implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "get";
        }

        /**
         * This method is called when the custom Lua function is called from Lua.
         *
         * @param L Reference to the Lua state.
         *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */

        @Override
        public int invoke(LuaState L) {
            int myListener = CoronaLua.REFNIL;


            // Argument 2 is the optional listener, and argument 3 is the options table, as in
            // startListener.
            if (CoronaLua.isListener(L, 2, "firebaseDatabase")) {
                myListener = CoronaLua.newRef(L, 2);
            }


            // Unlike set, update, delete and startListener, no null check on the reference is made
            // before the query is built from it.
            DatabaseReference dbPath = database.getReference(L.toString(1));
            Query myQ;
            final CoronaRuntimeTaskDispatcher myDis = new CoronaRuntimeTaskDispatcher(L);

            if (L.isTable(3)) {
                L.getField(3, "sort");
                if (L.isString(-1)) {
                    String prop = L.toString(-1);
                    // The sort string is copied and popped at once, so each branch below starts
                    // from the same stack; byChild then pushes and pops sortChild by itself.
                    L.pop(1);
                    if(prop.equals("byKey")) {
                        myQ = dbPath.orderByKey();
                    } else if(prop.equals("byValue")) {
                        myQ = dbPath.orderByValue();
                    } else if(prop.equals("byChild")) {
                        L.getField(3, "sortChild");
                        String childPath = L.toString(-1);
                        L.pop(1);
                        myQ = dbPath.orderByChild(childPath);
                    } else {
                        // An unrecognised sort string falls back to priority order.
                        myQ = dbPath.orderByPriority();
                    }
                } else {
                    // A non-string sort value, including nil when sort is absent, is popped here
                    // and priority order is used.
                    L.pop(1);
                    myQ = dbPath.orderByPriority();
                }

                // limitedToFirst = 5 keeps the first five children in the chosen order; the value
                // is read with toInteger.
                L.getField(3, "limitedToFirst");
                if(L.isNumber(-1)) {
                    myQ = myQ.limitToFirst(L.toInteger(-1));
                }
                L.pop(1);

                // limitedToLast is applied to the query that already carries any limitedToFirst.
                L.getField(3, "limitedToLast");
                if(L.isNumber(-1)) {
                    myQ = myQ.limitToLast(L.toInteger(-1));
                }
                L.pop(1);

                // Range bounds are read in the same order and with the same type tests as in
                // startListener; numeric strings pass isNumber and become number bounds, so "10"
                // is sent as 10.0.
                L.getField(3, "startingAtValue");
                if(!L.isNil(-1)) {
                    if(L.isBoolean(-1)) {
                        myQ = myQ.startAt(L.toBoolean(-1));
                    } else if(L.isNumber(-1)) {
                        myQ = myQ.startAt(L.toNumber(-1));
                    } else if(L.isString(-1)) {
                        myQ = myQ.startAt(L.toString(-1));
                    }
                }
                L.pop(1);

                // startingAfterValue leaves out entries equal to the bound.
                L.getField(3, "startingAfterValue");
                if(!L.isNil(-1)) {
                    if(L.isBoolean(-1)) {
                        myQ = myQ.startAfter(L.toBoolean(-1));
                    } else if(L.isNumber(-1)) {
                        myQ = myQ.startAfter(L.toNumber(-1));
                    } else if(L.isString(-1)) {
                        myQ = myQ.startAfter(L.toString(-1));
                    }
                }
                L.pop(1);

                // endingAtValue keeps entries equal to the bound.
                L.getField(3, "endingAtValue");
                if(!L.isNil(-1)) {
                    if(L.isBoolean(-1)) {
                        myQ = myQ.endAt(L.toBoolean(-1));
                    } else if(L.isNumber(-1)) {
                        myQ = myQ.endAt(L.toNumber(-1));
                    } else if(L.isString(-1)) {
                        myQ = myQ.endAt(L.toString(-1));
                    }
                }
                L.pop(1);

                // endingBeforeValue stops just short of the bound.
                L.getField(3, "endingBeforeValue");
                if(!L.isNil(-1)) {
                    if(L.isBoolean(-1)) {
                        myQ = myQ.endBefore(L.toBoolean(-1));
                    } else if(L.isNumber(-1)) {
                        myQ = myQ.endBefore(L.toNumber(-1));
                    } else if(L.isString(-1)) {
                        myQ = myQ.endBefore(L.toString(-1));
                    }
                }
                L.pop(1);

                // equalToValue matches entries whose sort value equals the bound, such as children
                // with age 30 when sorting by the age child.
                L.getField(3, "equalToValue");
                if(!L.isNil(-1)) {
                    if(L.isBoolean(-1)) {
                        myQ = myQ.equalTo(L.toBoolean(-1));
                    } else if(L.isNumber(-1)) {
                        myQ = myQ.equalTo(L.toNumber(-1));
                    } else if(L.isString(-1)) {
                        myQ = myQ.equalTo(L.toString(-1));
                    }
                }
                L.pop(1);

            } else {
                // With no options table, the read uses priority order with no limits or bounds.
                myQ = dbPath.orderByPriority();
            }

            final int myListener2 = myListener;

            // The single-value listener fires once, with the current value, and is not called
            // again, so no reference to it is kept.
            myQ.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                    myDis.send(new CoronaRuntimeTask() {
                        @Override
                         public void executeUsing(CoronaRuntime runtime) {
                            LuaState luaState = runtime.getLuaState();
                            CoronaLua.newEvent( luaState, "firebaseDatabase" );
                            luaState.pushBoolean(false);
                            luaState.setField(-2, "isError");
                            // getValue(true) asks for the export format, in which a node with a
                            // priority appears as a map with ".value" and ".priority" entries, so
                            // such a leaf arrives in Lua as a table. The null check further down
                            // calls getValue() without that flag.
                            Object myData = dataSnapshot.getValue(true);

                            if(myData instanceof String){
                                String str = (String) myData;
                                luaState.pushString(str);
                            }
                            else if(myData instanceof Double){
                                Double num = (Double) myData;
                                luaState.pushNumber(num);
                            }
                            else if(myData instanceof Float){
                                Double num = (Double) myData;
                                luaState.pushNumber(num);
                            }
                            else if(myData instanceof Long){
                                // A Long is widened to double, so 42 becomes 42 in Lua; values
                                // beyond 2^53 lose their lowest digits.
                                double num = ((Long) myData);
                                luaState.pushNumber(num);
                            }
                            else if(myData instanceof Integer){
                                double num = (Double) myData;
                                luaState.pushNumber(num);
                            }
                            else if(myData instanceof Boolean){
                                boolean bool = (Boolean) myData;
                                luaState.pushBoolean(bool);
                            }
                            else if(myData instanceof ArrayList){
                                // A root list becomes a Lua array with 1-based indices, and null
                                // gaps become nil holes.
                                ArrayList VALS = (ArrayList) myData;

                                luaState.newTable(VALS.size(), 0);

                                // The absolute index 2 assumes the event table at 1 and this table
                                // at 2 on the task's stack.
                                int tableIndex1 = 2;
                                int i = 0;
                                while(i < VALS.size()) {
                                    Object VAL = VALS.get(i);

                                    if(VAL instanceof String) {
                                        String str = (String) VAL;
                                        luaState.pushString(str);
                                    }
                                    else if(VAL instanceof Integer){
                                        double num = (Double) VAL;
                                        luaState.pushNumber(num);
                                    }
                                    else if(VAL instanceof Double){
                                        double num = (Double) VAL;
                                        luaState.pushNumber(num);
                                    }
                                    else if(VAL instanceof Float){
                                        double num = (Double) VAL;
                                        luaState.pushNumber(num);
                                    }
                                    else if(VAL instanceof Long){
                                        double num = ((Long) VAL);
                                        luaState.pushNumber(num);
                                    }
                                    else if(VAL instanceof Boolean){
                                        boolean bool = (Boolean) VAL;
                                        luaState.pushBoolean(bool);
                                    }
                                    else if(VAL instanceof HashMap){
                                        HashMap<String, Object> PARAMS =(HashMap<String, Object>) VAL;
                                        luaState.newTable(0, PARAMS.size());

                                        // The nested table's absolute index is fixed before any
                                        // field is pushed, so setField still reaches it after
                                        // values are pushed above.
                                        int tableIndex2 = luaState.getTop();
                                        for (Map.Entry<String, Object> entry : PARAMS.entrySet()) {
                                            Object VAL2 = entry.getValue();

                                            if(VAL2 instanceof String){
                                                String str = (String) VAL2;
                                                luaState.pushString(str);
                                            }
                                            else if(VAL2 instanceof Integer){
                                                double num = (Double) VAL2;
                                                luaState.pushNumber(num);
                                            }
                                            else if(VAL2 instanceof Double){
                                                double num = (Double) VAL2;
                                                luaState.pushNumber(num);
                                            }
                                            else if(VAL2 instanceof Float){
                                                double num = (Double) VAL2;
                                                luaState.pushNumber(num);
                                            }
                                            else if(VAL2 instanceof Long){
                                                double num = ((Long) VAL2);
                                                luaState.pushNumber(num);
                                            }
                                            else if(VAL2 instanceof Boolean){
                                                boolean bool = (Boolean) VAL2;
                                                luaState.pushBoolean(bool);
                                            }
                                            else if(VAL2 instanceof HashMap){

                                                HashMap<String, Object> PARAMS2 =(HashMap<String, Object>) VAL2;


                                                luaState.newTable(0, PARAMS2.size());
                                                int tableIndex3 = luaState.getTop();
                                                for (Map.Entry<String, Object> entry2 : PARAMS2.entrySet()) {
                                                    Object VAL3 = entry2.getValue();

                                                    if(VAL3 instanceof String){
                                                        String str = (String) VAL3;
                                                        luaState.pushString(str);
                                                    }
                                                    else if(VAL3 instanceof Integer){
                                                        double num = (Double) VAL3;
                                                        luaState.pushNumber(num);
                                                    }
                                                    else if(VAL3 instanceof Double){
                                                        double num = (Double) VAL3;
                                                        luaState.pushNumber(num);
                                                    }
                                                    else if(VAL3 instanceof Float){
                                                        double num = (Double) VAL3;
                                                        luaState.pushNumber(num);
                                                    }
                                                    else if(VAL3 instanceof Long){
                                                        double num = ((Long) VAL3);
                                                        luaState.pushNumber(num);
                                                    }
                                                    else if(VAL3 instanceof Boolean){
                                                        boolean bool = (Boolean) VAL3;
                                                        luaState.pushBoolean(bool);
                                                    }
                                                    else if(VAL3 instanceof HashMap){
                                                        CoronaLua.pushValue(luaState, new Hashtable<>((HashMap<String, Object>) VAL3));
                                                    }
                                                    else {
                                                        luaState.pushNil();
                                                    }
                                                    // setField pops the converted value and stores it
                                                    // under the key's text.
                                                    luaState.setField(tableIndex3, entry2.getKey().toString());
                                                }

                                            }
                                            else if(VAL2 instanceof ArrayList){
                                                ArrayList VALS2 = (ArrayList) VAL2;
                                                luaState.newTable(VALS2.size(), 0);
                                                int tableIndex3 = luaState.getTop();
                                                int i2 = 0;
                                                while(i2 < VALS2.size()) {
                                                    Object VALArr2 = VALS2.get(i2);
                                                    if (VALArr2 instanceof HashMap) {
                                                        HashMap<String, Object> VAL3 = (HashMap<String, Object>) VALArr2;

                                                        Hashtable<String, Object> VAL4s = new Hashtable<>();
                                                        VAL4s.putAll(VAL3);

                                                        // Maps inside a list at this depth are copied into a
                                                        // Hashtable before CoronaLua.pushValue converts
                                                        // them.
                                                        CoronaLua.pushValue( luaState, VAL4s );
                                                    } else {
                                                        CoronaLua.pushValue(luaState, VALArr2);
                                                    }

                                                    i2++;
                                                    // Incrementing first makes the Java element at
                                                    // position 0 land at Lua index 1.
                                                    luaState.rawSet(tableIndex3, i2);
                                                }
                                            }
                                            else {
                                                luaState.pushNil();
                                            }
                                            // Only String keys are stored in this nested table.
                                            if(entry.getKey() instanceof String){
                                                luaState.setField(tableIndex2, (String) entry.getKey());
                                            }
                                        }

                                    }
                                    else {
                                        luaState.pushNil();
                                    }
                                    i++;
                                    // rawSet pops the element and stores it at index i, without
                                    // calling metamethods.
                                    luaState.rawSet(tableIndex1, i);
                                }
                            }
                            else if(myData instanceof HashMap){
                                // A root object becomes a keyed table, converted level by level
                                // like the list branch above.
                                HashMap<String, Object> PARAMS = (HashMap<String, Object>) myData;
                                luaState.newTable(0, PARAMS.size());

                                int tableIndex1 = luaState.getTop();
                                for (Map.Entry<String, Object> entry : PARAMS.entrySet()) {
                                    Object VAL = entry.getValue();

                                    if(VAL instanceof String){
                                        String str = (String) VAL;
                                        luaState.pushString(str);
                                    }
                                    else if(VAL instanceof Integer){
                                        double num = (Double) VAL;
                                        luaState.pushNumber(num);
                                    }
                                    else if(VAL instanceof Double){
                                        double num = (Double) VAL;
                                        luaState.pushNumber(num);
                                    }
                                    else if(VAL instanceof Float){
                                        double num = (Double) VAL;
                                        luaState.pushNumber(num);
                                    }
                                    else if(VAL instanceof Long){
                                        double num = ((Long) VAL);
                                        luaState.pushNumber(num);
                                    }
                                    else if(VAL instanceof Boolean){
                                        boolean bool = (Boolean) VAL;
                                        luaState.pushBoolean(bool);
                                    }
                                    else if(VAL instanceof HashMap){

                                        HashMap<String, Object> PARAMS2 =(HashMap<String, Object>) VAL;


                                        luaState.newTable(0, PARAMS2.size());
                                        int tableIndex2 = luaState.getTop();
                                        for (Map.Entry<String, Object> entry2 : PARAMS2.entrySet()) {
                                            Object VAL2 = entry2.getValue();

                                            if(VAL2 instanceof String){
                                                String str = (String) VAL2;
                                                luaState.pushString(str);
                                            }
                                            else if(VAL2 instanceof Integer){
                                                double num = (Double) VAL2;
                                                luaState.pushNumber(num);
                                            }
                                            else if(VAL2 instanceof Double){
                                                double num = (Double) VAL2;
                                                luaState.pushNumber(num);
                                            }
                                            else if(VAL2 instanceof Float){
                                                double num = (Double) VAL2;
                                                luaState.pushNumber(num);
                                            }
                                            else if(VAL2 instanceof Long){
                                                double num = ((Long) VAL2);
                                                luaState.pushNumber(num);
                                            }
                                            else if(VAL2 instanceof Boolean){
                                                boolean bool = (Boolean) VAL2;
                                                luaState.pushBoolean(bool);
                                            }
                                            else if(VAL2 instanceof HashMap){
                                                // Maps at the third level are handed to
                                                // CoronaLua.pushValue as a Hashtable copy.
                                                CoronaLua.pushValue(luaState, new Hashtable<>((HashMap<String, Object>) VAL2));
                                            }
                                            else {
                                                luaState.pushNil();
                                            }
                                            luaState.setField(tableIndex2, entry2.getKey().toString());
                                        }

                                    }
                                    else if(VAL instanceof ArrayList){
                                        ArrayList VALS2 = (ArrayList) VAL;
                                        luaState.newTable(VALS2.size(), 0);
                                        int tableIndex2 = luaState.getTop();
                                        int i2 = 0;
                                        // Each element of a list under a root key goes through
                                        // CoronaLua.pushValue and is stored at index i2 + 1.
                                        while(i2 < VALS2.size()) {
                                            Object VALArr2 = VALS2.get(i2);
                                            if (VALArr2 instanceof HashMap) {
                                                HashMap<String, Object> VAL2 = (HashMap<String, Object>) VALArr2;

                                                Hashtable<String, Object> VAL3s = new Hashtable<>();
                                                VAL3s.putAll(VAL2);

                                                CoronaLua.pushValue( luaState, VAL3s );
                                            } else {
                                                CoronaLua.pushValue(luaState, VALArr2);
                                            }
                                            i2++;
                                            luaState.rawSet(tableIndex2, i2);
                                        }
                                    }
                                    else {
                                        luaState.pushNil();
                                    }
                                    // A non-String key is turned into text with toString, and a
                                    // null key is stored as "blank".
                                    if(entry.getKey() instanceof String){
                                        luaState.setField(tableIndex1, (String) entry.getKey());
                                    } else {
                                        if(entry.getKey() != null) {
                                            String newKey = entry.getKey().toString();
                                            luaState.setField(tableIndex1, newKey);

                                        } else {
                                            luaState.setField(tableIndex1, "blank");
                                        }
                                    }
                                }
                            }

                            // An empty result gives data nil, error "no data" and isError true,
                            // replacing the false set earlier; otherwise the converted value is
                            // popped into data.
                            if(dataSnapshot.getValue() == null){
                                luaState.pushNil();
                                luaState.setField(-2, "data");
                                luaState.pushString("no data");
                                luaState.setField(-2,"error");

                                luaState.pushBoolean(true);
                                luaState.setField(-2, "isError");

                            } else {

                                luaState.setField(-2, "data");
                            }


                            try {
                                CoronaLua.dispatchEvent(luaState, myListener2, 0);
                            } catch (Exception e) {
                            }

                        }
                    });

                }

                @Override
                public void onCancelled(final DatabaseError databaseError) {
                    myDis.send(new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            LuaState luaState = runtime.getLuaState();
                            CoronaLua.newEvent( luaState, "firebaseDatabase" );
                            luaState.pushString(databaseError.getMessage());
                            luaState.setField(-2,"error");

                            luaState.pushBoolean(true);
                            luaState.setField(-2, "isError");

                            try {
                                CoronaLua.dispatchEvent( luaState, myListener2, 0 );
                            } catch (Exception e) {
                            }

                        }
                    });

                }
            });







            // Returns nothing to Lua; the result arrives only as the listener event.
            return 0;
        }
    }

    /**
     * Backs the Lua function named "delete", which removes the node at path with removeValue and
     * reports to the optional listener in argument 2.
     */
    private class deleteData implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "delete";
        }

        /**
         * This method is called when the custom Lua function is called from Lua.
         *
         * @param L Reference to the Lua state.
         *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState L) {
            String path = L.toString(1);
            int myListener = CoronaLua.REFNIL;
            if (CoronaLua.isListener(L, 2, "firebaseDatabase")) {
                myListener = CoronaLua.newRef(L, 2);
            }
            // A null reference is reported synchronously, in the same form as in set and update.
            if(database.getReference(path) == null){

                CoronaLua.newEvent( L, "firebaseDatabase" );
                L.pushString("could not connect");
                L.setField(-2, "error");

                L.pushBoolean(true);
                L.setField(-2, "isError");
                try {
                    CoronaLua.dispatchEvent( L, myListener, 0 );
                } catch (Exception e) {
                }
                return 0;

            } else {

                final CoronaRuntimeTaskDispatcher myDis = new CoronaRuntimeTaskDispatcher(L);

                final int myListener2 = myListener;
                // removeValue is started from the activity's UI thread through runOnUiThread, so
                // it runs after this invoke has returned. path can be captured because it is never
                // reassigned.
                CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        database.getReference(path).removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(final DatabaseError databaseError, DatabaseReference databaseReference) {
                                // The completion arrives on a Firebase thread, so the event is
                                // built inside a dispatched task, as in the other calls.
                                myDis.send(new CoronaRuntimeTask() {

                                    @Override
                                    public void executeUsing(CoronaRuntime runtime) {
                                        LuaState luaState = runtime.getLuaState();
                                        CoronaLua.newEvent( luaState, "firebaseDatabase" );
                                        // On failure the event carries the DatabaseError message
                                        // and isError true; on success it carries only isError
                                        // false.
                                        if (databaseError != null) {
                                            luaState.pushString(databaseError.getMessage());
                                            luaState.setField(-2, "error");

                                            luaState.pushBoolean(true);
                                            luaState.setField(-2, "isError");

                                            try {
                                                CoronaLua.dispatchEvent(luaState, myListener2, 0);
                                            } catch (Exception e) {
                                            }

                                        }
                                        else {
                                            luaState.pushBoolean(false);
                                            luaState.setField(-2, "isError");
                                            try {
                                                CoronaLua.dispatchEvent(luaState, myListener2, 0);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                });

                return 1;
            }
                    }
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        // Called when the Corona runtime has loaded.
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
        // Called when the Corona runtime has started up.
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
        // Called when the Corona runtime has been suspended. (ex: app minimized)
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
        // Called when the Corona runtime has been resumed.
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Called when the Corona runtime is in the process of terminating.
    }

    /**
     * Builds FirebaseOptions from the google-services.json file in the app's assets. The API key
     * is client[0].api_key[0].current_key, the application id is
     * client[0].client_info.mobilesdk_app_id, and storage bucket, project id and optional database
     * URL come from project_info. It returns null only when the file cannot be opened or read.
     */
    public FirebaseOptions getFirebaseOptions() {
        FirebaseOptions.Builder builder = new FirebaseOptions.Builder();


        try {

            // The file is opened through the Corona activity's AssetManager, so the activity must
            // exist when init runs.
            InputStream is = CoronaEnvironment.getCoronaActivity().getAssets().open("google-services.json");
            // The buffer is sized from available(), and a single read call fills it.
            int size = is.available();

            byte[] path = new byte[size];

            is.read(path);

            is.close();

            // The bytes are decoded as UTF-8 before being parsed as JSON.
            String json = new String(path, "UTF-8");
            try {

                JSONObject wholeJson = new JSONObject(json);

                // Only the first client entry and its first API key are used, so a file listing
                // several clients supplies the first one's values.
                builder.setApiKey(wholeJson.getJSONArray("client").getJSONObject(0).getJSONArray("api_key").getJSONObject(0).getString("current_key"));

                builder.setApplicationId(wholeJson.getJSONArray("client").getJSONObject(0).getJSONObject("client_info").getString("mobilesdk_app_id"));
                builder.setStorageBucket(wholeJson.getJSONObject("project_info").getString("storage_bucket"));
                builder.setProjectId(wholeJson.getJSONObject("project_info").getString("project_id"));
                // firebase_url is optional; when it is absent, no database URL is set on the
                // builder.
                if(wholeJson.getJSONObject("project_info").has("firebase_url")) {
                    builder.setDatabaseUrl(wholeJson.getJSONObject("project_info").getString("firebase_url"));
                }



            } catch (JSONException e) {
                // A malformed or incomplete file is only printed here and does not cause a null
                // return, so init goes on with whatever the builder produces from the fields set
                // before the error.
                e.printStackTrace();

            }
        } catch (IOException e) {
            e.printStackTrace();
            // Null means the file could not be read; init reports it as the missing
            // google-services.json.
            return null;
        }

        // Builds the options from the fields that were set.
        return builder.build();
    }
}
