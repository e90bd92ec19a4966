/*
 * Bridges Google Sign-In on Android to Lua as a Corona plugin. invoke registers seven functions
 * under the library name it is given. Each function reads its Lua arguments and an optional
 * listener, starts sign-in work, and later builds a "googleSignIn" event that a CoronaRuntimeTask
 * dispatches on the Lua runtime thread. Work that needs the activity runs through runOnUiThread or
 * registered activity-result handlers, and Play Services task callbacks hand their results back
 * through CoronaRuntimeTaskDispatcher objects. Static state links the calls: init fills the shared
 * signOptions builder that listener-only signIn and silentSignIn reuse, signIn or silentSignIn
 * creates mGoogleApiClient, which signOut and disconnect need, and signIn leaves signInDispatch
 * and signLis for MyHandler to read when the sign-in activity returns.
 */
package plugin.googleSignIn;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;

/**
 * Plugin entry point loaded by the Corona runtime. As a JavaFunction, its invoke builds the
 * library table. As a CoronaRuntimeListener, it is told about the runtime lifecycle so onExiting
 * can release fListener.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{

	/**
	 * Shared, mutable options builder. init adds to it in place, so repeated init calls keep
	 * earlier requests. signIn and silentSignIn use it instead of a fresh builder when their first
	 * argument is a listener. Because it starts from DEFAULT_SIGN_IN, a listener-only call before
	 * init still gets those defaults.
	 */
	private static GoogleSignInOptions.Builder signOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);

	/**
	 * Set on the UI thread by signIn and silentSignIn, with each call replacing the previous
	 * client. While it is still null, signOut and disconnect report "could not connect".
	 */
	private GoogleSignInClient mGoogleApiClient;
	/**
	 * Request code handed out by registerActivityResultHandler for the sign-in activity. The same
	 * value is passed to startActivityForResult so the result reaches the MyHandler registered
	 * with it. A new code is taken on each signIn call.
	 */
	public static int RC_SIGN_IN;
	/**
	 * Request code from the handler registration in requestScope. It is passed to
	 * requestPermissions so the permission result reaches that call's RequestScopes handler.
	 */
	public static int RC_REQUEST_SCOPE;
	/**
	 * Lua registry reference to the listener of the latest signIn call. MyHandler is static and
	 * dispatches its events to whatever value this holds when the result arrives.
	 */
	private static int signLis;
	/**
	 * Registry reference that onExiting releases and resets to REFNIL.
	 */
	private int fListener = CoronaLua.REFNIL;
	/**
	 * Dispatcher bound to the Lua state of the latest signIn call. MyHandler has no LuaState of
	 * its own, so it sends its runtime tasks through this field.
	 */
	private static CoronaRuntimeTaskDispatcher signInDispatch;
	/**
	 * Written by getCurrentUser, requestScope and signOut. Only signOut's task callbacks send
	 * through it, and they read it when they fire rather than when signOut ran.
	 */
	private static CoronaRuntimeTaskDispatcher signOutDispatch;

	private static LuaState signInL;

	/**
	 * Name given to every event this class creates, and the name isListener checks listener
	 * arguments against.
	 */
	private static final String EVENT_NAME = "googleSignIn";

    /**
     * Any result code other than SUCCESS, such as a missing or out-of-date Play Services install,
     * gives false. Callers then print a warning and return 0 without dispatching an event, so
     * their listener is not called.
     */
    public boolean isGooglePlayServicesAvailable()
    {
        int googlePlayServicesAvailable =
                GoogleApiAvailability
                        .getInstance()
                        .isGooglePlayServicesAvailable(CoronaEnvironment.getApplicationContext());

        return googlePlayServicesAvailable == ConnectionResult.SUCCESS;
    }

    /**
     * Registering here makes the runtime call onExiting on this instance, which is where fListener
     * is released.
     */
    @SuppressWarnings("WeakerAccess")
	public LuaLoader()
	{
		CoronaEnvironment.addRuntimeListener(this);
	}

	@Override
	public int invoke(LuaState L)
	{
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new init(),
				new signIn(),
				new silentSignIn(),
				new signOut(),
				new disconnect(),
				new getCurrentUser(),
				new requestScope()
		};
		// Argument 1 is the library name the runtime passes to the loader.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);

		// register leaves the library table on the stack, and returning 1 hands it back to Lua as
		// the loader's result.
		return 1;
	}

	/**
	 * Reports the account cached by an earlier sign-in, with no network sign-in and without the
	 * Play Services check the other functions make. Both branches send their event through myDis,
	 * so the listener runs after this function has returned 0. Fields are added only when the
	 * account supplies them, and scopes only when at least one was granted.
	 */
	private class getCurrentUser implements NamedJavaFunction
    {
        public String getName()
        {
            return "getCurrentUser";
        }
        @Override
        public int invoke(final LuaState L)
        {
            int myListener = CoronaLua.REFNIL;
            // The listener is optional. Without one, myListener stays REFNIL and the event is still
            // built and dispatched.
            if( CoronaLua.isListener( L, 1, EVENT_NAME ) )
            {
                myListener = CoronaLua.newRef( L, 1 );
            }
            // Replaces the shared dispatcher that signOut's callbacks later send through. This
            // function's own events go through myDis.
            signOutDispatch = new CoronaRuntimeTaskDispatcher(L);
            final CoronaRuntimeTaskDispatcher myDis = new CoronaRuntimeTaskDispatcher(L);
            // Read synchronously on the calling thread. A null result means no account is cached,
            // which selects the "not signed in" branch below.
            final GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(CoronaEnvironment.getCoronaActivity());
            if (acct != null) {
                final int finalMyListener = myListener;
                // The account is captured as final so the task can read it on the runtime thread
                // after invoke has returned.
                myDis.send(new CoronaRuntimeTask()
                {
                    @Override
                    public void executeUsing(CoronaRuntime runtime)
                    {

                        LuaState L = runtime.getLuaState();
                        CoronaLua.newEvent( L, EVENT_NAME );

                        L.pushString("account data found");
                        L.setField(-2, "status");

                        L.pushBoolean(false);
                        L.setField(-2, "isError");

                        if(acct.getEmail() != null)
						{
							L.pushString(acct.getEmail());
							L.setField(-2, "email");
						}

                        if(acct.getId() != null)
						{
							L.pushString(acct.getId());
							L.setField(-2, "userId");
						}

                        String idToken = acct.getIdToken();
                        if(idToken != null)
						{
							L.pushString(idToken);
							L.setField(-2, "idToken");
						}

                        // getToken blocks while it fetches the token, and it runs inside
                        // executeUsing, so the runtime thread waits for it. Any exception is
                        // printed and leaves accessToken unset, whereas the other sign-in paths
                        // push an empty string.
                        try {
                            if(acct.getEmail() != null) {
                                Account googleAccount = new Account(acct.getEmail(), "com.google");
                                String token = GoogleAuthUtil.getToken(
                                        CoronaEnvironment.getApplicationContext(),
                                        googleAccount,
                                        "oauth2:profile");

								if(token != null)
								{
									L.pushString(token);
									L.setField(-2, "accessToken");
								}
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(acct.getPhotoUrl() != null)
                        {
                            if(acct.getPhotoUrl().toString() != null)
                            {
                                L.pushString(acct.getPhotoUrl().toString());
                                L.setField(-2, "photoUrl");
                            }
                        }

                        if(acct.getDisplayName() != null)
						{
                            L.pushString(acct.getDisplayName());
                            L.setField(-2, "displayName");
						}

                        if(acct.getGivenName() != null)
						{
                            L.pushString(acct.getGivenName());
                            L.setField(-2, "givenName");
						}

                        if(acct.getFamilyName() != null)
						{
                            L.pushString(acct.getFamilyName());
                            L.setField(-2, "familyName");
						}

						String serverAuthcode = acct.getServerAuthCode();
                        if(serverAuthcode != null)
						{
							L.pushString(serverAuthcode);
							L.setField(-2, "serverAuthCode");
						}

                        if(acct.getGrantedScopes() != null)
						{
							if(!acct.getGrantedScopes().isEmpty())
							{
								// Builds an array table of scope strings keyed from 1. For two
								// granted scopes, the loop sets [1] and [2], and the iterator ends
								// at 3. The absolute index from getTop keeps rawSet pointing at
								// the table while each string sits above it. The final
								// setField(-2) stores the table in the event just below it.
								L.newTable(acct.getGrantedScopes().size(), 0);
								int scopeTable = L.getTop();
								int scopeTableIterator = 1;

								for(Scope scope : acct.getGrantedScopes())
								{
									L.pushString(scope.toString());
									L.rawSet(scopeTable, scopeTableIterator);
									scopeTableIterator++;
								}
								L.setField(-2, "scopes");
							}
						}

                        try
                        {
                            // Exceptions thrown while dispatching to the Lua listener are caught
                            // and printed, so they stay inside this task.
                            CoronaLua.dispatchEvent( L, finalMyListener, 1 );
                        }
                        catch( Exception e )
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            else
            {
                // No account is cached, so the event carries isError true and the "not signed in"
                // error.
                final int finalMyListener = myListener;
                myDis.send(new CoronaRuntimeTask()
                {
                    @Override
                    public void executeUsing(CoronaRuntime runtime)
                    {

                        LuaState L = runtime.getLuaState();
                        CoronaLua.newEvent( L, EVENT_NAME );

                        L.pushBoolean(true);
                        L.setField(-2, "isError");

                        L.pushString("not signed in");
                        L.setField(-2, "error");

                        L.pushString("account data not found");
                        L.setField(-2, "status");


                        try
                        {
                            CoronaLua.dispatchEvent( L, finalMyListener, 1 );
                        }
                        catch( Exception e )
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            return 0;
        }
    }

	/**
	 * Takes an optional listener as argument 1 and a table with a "scopes" array as argument 2. It
	 * asks the user to grant those scopes to the cached account and reports the outcome from the
	 * activity-result handler it registers.
	 */
	private class requestScope implements NamedJavaFunction {

		public String getName()
		{
			return "requestScope";
		}
		@Override
		public int invoke(final LuaState L)
		{
			if(!isGooglePlayServicesAvailable())
			{
			    System.out.println(
			            "Warning: This Device does not support Google Play Services, Google Sign In will not be available");
			    return 0;
			}

            int myListener = CoronaLua.REFNIL;
			if( CoronaLua.isListener( L, 1, EVENT_NAME ) )
			{
                myListener = CoronaLua.newRef( L, 1 );
            }
            signOutDispatch = new CoronaRuntimeTaskDispatcher(L);

            final CoronaRuntimeTaskDispatcher myDis = new CoronaRuntimeTaskDispatcher(L);
            // Six fixed slots that line up with the six Scope arguments passed to
            // requestPermissions. Slots that no table entry fills repeat the first scope, since a
            // Scope cannot be empty.
            String[] myScopes = new String[]{"", "", "", "", "", ""};
            // Pushes the scopes field, or nil when absent, so the checks below can read it at -1.
            L.getField(2, "scopes");

            if(L.isTable(-1))
            {
                L.checkType(-1, LuaType.TABLE);
                // Entry i goes to slot i - 1, so the first scope lands in slot 0. L.length(-1) is
                // evaluated on each pass, and the rawGet and pop pair keeps the table at -1.
                for (int i = 1; i <= L.length(-1); i++) {
                    L.rawGet(-1, i);
                    myScopes[i - 1] = L.toString(-1);
                    L.pop(1);
                }
                // Repeats the first scope in every slot past the table's length. Example: {"a",
                // "b"} has length 2, so slots 2 to 5 become "a" and the array is {"a", "b", "a",
                // "a", "a", "a"}.
                java.util.Arrays.fill(myScopes, L.length(-1), myScopes.length, myScopes[0]);
            }
            // Pops the scopes value pushed by getField, leaving the stack as the caller passed it.
            L.pop(1);
			final int finalMyListener = myListener;
			// Local handler that captures this call's listener and myDis, so each requestScope
			// call reports to its own listener even if another call follows.
			class RequestScopes implements CoronaActivity.OnActivityResultHandler
            {
                int myListener;
				public RequestScopes()
				{
					this.myListener = finalMyListener;
				}

				@Override
				public void onHandleActivityResult(final CoronaActivity activity, final int requestCode, final int resultCode, final Intent data)
				{
					// The result code alone decides the branch; the returned Intent is not read.
					if(resultCode == Activity.RESULT_OK)
					{
						myDis.send(new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime)
							{
								LuaState L = runtime.getLuaState();
								// The account is read again inside the task, after the user has
								// answered, so the event reflects the scopes just granted. Of the
								// fields pushed below, only photoUrl is checked for null first.
								GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(CoronaEnvironment.getCoronaActivity());

								CoronaLua.newEvent( L, EVENT_NAME );
								L.pushBoolean(false);
								L.setField(-2, "isError");

								L.pushString("scope request successful");
								L.setField(-2, "status");

								L.pushString(acct.getEmail());
								L.setField( -2, "email" );

								L.pushString( acct.getId() );
								L.setField( -2, "userId" );

								L.pushString(acct.getIdToken());
								L.setField(-2, "idToken");

								// Stays "" when the account has no email or getToken throws, so
								// accessToken is always set, possibly to an empty string.
								String token = "";
								try {
									if (acct.getEmail() != null) {
										Account googleAccount = new Account(acct.getEmail(), "com.google");
										token = GoogleAuthUtil.getToken(
												CoronaEnvironment.getApplicationContext(),
												googleAccount,
												"oauth2:profile");
									}
								} catch (IOException e) {
									e.printStackTrace();
								} catch (GoogleAuthException e) {
									e.printStackTrace();
								}
								L.pushString(token);
								L.setField(-2, "accessToken");

								if (acct.getPhotoUrl() != null) {
									L.pushString(acct.getPhotoUrl().toString());
									L.setField( -2, "photoUrl" );
								}

								L.pushString(acct.getDisplayName());
								L.setField( -2, "displayName" );

								L.pushString(acct.getGivenName());
								L.setField(-2, "givenName");

								L.pushString(acct.getFamilyName());
								L.setField(-2, "familyName");

								L.pushString(acct.getServerAuthCode());
								L.setField(-2, "serverAuthCode");

								L.newTable(acct.getGrantedScopes().size(), 0);
								int scopeTable = L.getTop();
								int scopeTableIterator = 1;

								for(Scope scope : acct.getGrantedScopes())
								{
									L.pushString(scope.toString());
									L.rawSet(scopeTable, scopeTableIterator);
									scopeTableIterator++;
								}
								L.setField(-2, "scopes");

								try
								{
									CoronaLua.dispatchEvent( L, myListener, 1 );
								}
								catch( Exception e )
								{
									e.printStackTrace();
								}
							}
						});
					}
					else if(resultCode == Activity.RESULT_CANCELED)
					{
          		       	// A cancelled request is reported as an error, with the same text in both
          		       	// error and status.
          		       	myDis.send(new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime)
							{
								LuaState L = runtime.getLuaState();
								CoronaLua.newEvent( L, EVENT_NAME );
								L.pushString("scope request canceled");
								L.setField( -2, "error" );

								L.pushString("scope request canceled");
								L.setField( -2, "status" );

								L.pushBoolean(true);
								L.setField( -2, "isError" );
								try
								{
									CoronaLua.dispatchEvent( L, myListener, 1);
								}
								catch( Exception e )
								{
									e.printStackTrace();
								}
							}
						});
					}
					else
					{
						// Any result code other than OK or CANCELED reports "request scope failed"
						// with status "error".
						myDis.send(new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime)
							{
								LuaState L = runtime.getLuaState();
								CoronaLua.newEvent( L, EVENT_NAME );
								L.pushString("request scope failed");
								L.setField( -2, "error" );

								L.pushString("error");
								L.setField( -2, "status" );

								L.pushBoolean(true);
								L.setField( -2, "isError" );
								try
								{
									CoronaLua.dispatchEvent( L, myListener, 1 );
								}
								catch( Exception e )
								{
									e.printStackTrace();
								}
							}
						});
					}
				}
          	};

			RequestScopes myLis = new RequestScopes();
			// registerActivityResultHandler returns a fresh request code for this handler, which
			// the static field keeps. That code goes into requestPermissions below so the result
			// reaches myLis.
			RC_REQUEST_SCOPE = CoronaEnvironment.getCoronaActivity().registerActivityResultHandler(myLis);

            // Six Scope arguments are built from the six slots, so scopes repeated by the fill
            // above are passed more than once. The account passed is the cached one, read on the
            // calling thread.
            GoogleSignIn.requestPermissions(
                    CoronaEnvironment.getCoronaActivity(),
                   RC_REQUEST_SCOPE,
                    GoogleSignIn.getLastSignedInAccount(CoronaEnvironment.getCoronaActivity()),
                    new Scope(myScopes[0]),
                    new Scope(myScopes[1]),
                    new Scope(myScopes[2]),
                    new Scope(myScopes[3]),
                    new Scope(myScopes[4]),
                    new Scope(myScopes[5]));

            return 0;
		}
	}

	/**
	 * Signs the cached account out through the client that signIn or silentSignIn created, with an
	 * optional listener as argument 1.
	 */
	private class signOut implements NamedJavaFunction {

    	public String getName()
    	{
        	return "signOut";
    	}
    	@Override
    	public int invoke(final LuaState L)
    	{
			if(!isGooglePlayServicesAvailable())
			{
			    System.out.println(
			            "Warning: This Device does not support Google Play Services, Google Sign In will not be available");
			    return 0;
            }
    		int myListener = CoronaLua.REFNIL;
          	if( CoronaLua.isListener( L, 1, EVENT_NAME ) )
          	{
              	myListener = CoronaLua.newRef( L, 1 );
          	}
        	signOutDispatch = new CoronaRuntimeTaskDispatcher(L);

        	// Both a cached account and a client created by signIn or silentSignIn in this process
        	// are needed; otherwise the error branch runs.
        	if (GoogleSignIn.getLastSignedInAccount(CoronaEnvironment.getApplicationContext()) != null && mGoogleApiClient != null)
          	{
				final int finalMyListener = myListener;
				// The task callbacks run after invoke has returned 0. They hand their events to
				// signOutDispatch so the events reach Lua on the runtime thread.
				mGoogleApiClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>()
				{
					@Override
					public void onComplete(Task<Void> task)
					{
						signOutDispatch.send(new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime)
							{
								LuaState L = runtime.getLuaState();
								CoronaLua.newEvent( L, EVENT_NAME );

								L.pushBoolean(false);
								L.setField( -2, "isError" );

								L.pushString("signed out");
								L.setField( -2, "status" );
								try
								{
									CoronaLua.dispatchEvent( L, finalMyListener, 1 );
								}
								catch( Exception e )
								{
									e.printStackTrace();
								}
							}
						});
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						signOutDispatch.send(new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime)
							{
								LuaState L = runtime.getLuaState();
								CoronaLua.newEvent( L, EVENT_NAME );

								// The failure event carries the exception's localized message as
								// error.
								L.pushString(e.getLocalizedMessage());
								L.setField( -2, "error" );

								L.pushBoolean(true);
								L.setField( -2, "isError" );

								L.pushString("error");
								L.setField( -2, "status" );
								try
								{
									CoronaLua.dispatchEvent( L, finalMyListener, 1 );
								}
								catch( Exception e1 )
								{
									e1.printStackTrace();
								}
							}
						});
					}
				});
          	}
          	else
          	{
				final int finalMyListener = myListener;
				// No task is involved here, so the event is built on the caller's Lua state and
				// dispatched before signOut returns.
				CoronaLua.newEvent( L, EVENT_NAME );

				L.pushString("could not connect");
				L.setField( -2, "error" );

				L.pushBoolean(true);
				L.setField( -2, "isError" );

				L.pushString("error");
				L.setField( -2, "status" );

				try
				{
					CoronaLua.dispatchEvent( L, finalMyListener, 1 );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
          	}
          	return 0;
		}
	}

	/**
	 * Revokes the app's access for the cached account through the client from signIn or
	 * silentSignIn, reporting through an optional listener in argument 1.
	 */
	private class disconnect implements NamedJavaFunction {

		public String getName()
		{
			return "disconnect";
		}

		@Override
		public int invoke(final LuaState L)
		{
			if(!isGooglePlayServicesAvailable())
			{
			    System.out.println(
			            "Warning: This Device does not support Google Play Services, Google Sign In will not be available");
			    return 0;
			}

			int myListener = CoronaLua.REFNIL;
			if( CoronaLua.isListener( L, 1, EVENT_NAME ) )
			{
			myListener = CoronaLua.newRef( L, 1 );
			}
			// Created from the caller's L before the UI-thread hop, so the task callbacks can send
			// their events back to that runtime.
			final CoronaRuntimeTaskDispatcher myDis = new CoronaRuntimeTaskDispatcher(L);
			if (GoogleSignIn.getLastSignedInAccount(CoronaEnvironment.getApplicationContext()) != null && mGoogleApiClient != null)
			{
				final int finalMyListener = myListener;
				// revokeAccess is started on the UI thread through runOnUiThread below, so invoke
				// returns before it begins.
				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						mGoogleApiClient.revokeAccess().addOnCompleteListener(new OnCompleteListener<Void>() {
							@Override
							public void onComplete(Task<Void> task) {
								// onComplete fires once the task has finished, whether or not it
								// succeeded. The exception check decides whether the listener
								// hears an error or "disconnected".
								if (task.getException() != null) {
									myDis.send(new CoronaRuntimeTask() {
										@Override
										public void executeUsing(CoronaRuntime runtime)
										{

											LuaState L = runtime.getLuaState();
											CoronaLua.newEvent( L, EVENT_NAME );

											L.pushBoolean( true );
											L.setField( -2, "isError" );

											L.pushString( task.getException().getLocalizedMessage() );
											L.setField( -2, "error" );

											L.pushString("error");
											L.setField( -2, "status" );
											try
											{
												CoronaLua.dispatchEvent( L, finalMyListener, 1 );
											}
											catch( Exception e )
											{
												e.printStackTrace();
											}
										}
									});

								} else {
									myDis.send(new CoronaRuntimeTask() {
										@Override
										public void executeUsing(CoronaRuntime runtime)
										{

											LuaState L = runtime.getLuaState();
											CoronaLua.newEvent( L, EVENT_NAME );

											L.pushBoolean( false );
											L.setField( -2, "isError" );

											L.pushString("disconnected");
											L.setField( -2, "status" );
											try
											{
												CoronaLua.dispatchEvent( L, finalMyListener, 1 );
											}
											catch( Exception e )
											{
												e.printStackTrace();
											}
										}
									});
								}
							}
						}).addOnFailureListener(new OnFailureListener()
						{
							@Override
							public void onFailure(Exception e)
							{
								// onFailure also sends an error event, carrying the exception's
								// localized message.
								myDis.send(new CoronaRuntimeTask() {
									@Override
									public void executeUsing(CoronaRuntime runtime)
									{

										LuaState L = runtime.getLuaState();
										CoronaLua.newEvent( L, EVENT_NAME );

										L.pushBoolean(true);
										L.setField( -2, "isError" );

										L.pushString(e.getLocalizedMessage());
										L.setField( -2, "error" );

										L.pushString("error");
										L.setField( -2, "status" );
										try
										{
											CoronaLua.dispatchEvent( L, finalMyListener, 1 );
										}
										catch( Exception e1 )
										{
											e1.printStackTrace();
										}
									}
								});
							}
						});
          	       	}
				};
				CoronaEnvironment.getCoronaActivity().runOnUiThread(myRunnable);
			}
			else
			{
				// Without a cached account or a client, the error event is dispatched
				// synchronously on the caller's state before disconnect returns.
				CoronaLua.newEvent( L, EVENT_NAME );

				L.pushString("could not connect");
				L.setField( -2, "error" );

				L.pushBoolean(true);
				L.setField( -2, "isError" );

				L.pushString("error");
				L.setField( -2, "status" );

				try
				{
					CoronaLua.dispatchEvent( L, myListener, 1 );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}

        	return 0;
		}
	}

	/**
	 * Starts the interactive sign-in activity and accepts three argument forms. The first is a
	 * server client ID string, with an optional hosted domain (2), scope array (3) and listener
	 * (4). The second is a lone listener, which selects the builder init filled. The third is an
	 * options table with clientID, serverClientID, hostedDomain, scopes and listener fields. The
	 * result arrives later in MyHandler, which reads the signInDispatch and signLis values set
	 * here.
	 */
	private class signIn implements NamedJavaFunction
	{
		public String getName()
		{
			return "signIn";
		}
		@Override
		public int invoke(final LuaState L)
		{
			if(!isGooglePlayServicesAvailable())
			{
			    System.out.println(
			            "Warning: This Device does not support Google Play Services, Google Sign In will not be available");
			    return 0;
			}

			// A fresh builder per call keeps options from one string- or table-form call out of
			// the next. The listener form swaps this builder out for signOptions.
			GoogleSignInOptions.Builder myOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
          	myOptions.requestEmail();

          	if (L.isString(1))
          	{
            	// In the string form, one ID serves both the ID token request and the server auth
            	// code request.
            	String serverClientID = L.toString(1);
            	myOptions.requestId();
            	myOptions.requestIdToken(serverClientID);

            	myOptions.requestServerAuthCode(serverClientID);

				if(L.isString(2))
				{
					myOptions.setHostedDomain( L.toString(2) );
				}

				if (L.isTable(3)) {
					// Each array entry is requested as its own Scope, and the rawGet and pop pair
					// keeps the scopes table at index 3.
					for (int i = 1; i <= L.length(3); i++) {
						L.rawGet(3, i);
						myOptions.requestScopes(new Scope(L.toString(-1)));
						L.pop(1);
					}
				}

            	int myListener = CoronaLua.REFNIL;
              	if( CoronaLua.isListener( L, 4, EVENT_NAME ) )
              	{
                  	myListener = CoronaLua.newRef( L, 4 );
              	}

              	// Stored statically because MyHandler is static and reads them when the result
              	// arrives. Each signIn call replaces both values.
              	signInDispatch = new CoronaRuntimeTaskDispatcher(L);

              	signLis = myListener;
          	}
          	else
          	{
              	// A listener in argument 1 selects the shared builder that init configured.
              	if( CoronaLua.isListener( L, 1, EVENT_NAME ) )
              	{
                  	int myListener = CoronaLua.REFNIL;
                  	if( CoronaLua.isListener( L, 1, EVENT_NAME ) )
                  	{
                      	myListener = CoronaLua.newRef( L, 1 );
                  	}

                  	signInDispatch = new CoronaRuntimeTaskDispatcher(L);

                  	signLis = myListener;

					// Options now come only from init, or from DEFAULT_SIGN_IN if init has not
					// run.
					myOptions = signOptions;
              	}
              	else if (L.isTable(1))
              	{
          	        // In the table form, clientID requests the user ID and ID token.
          	        // serverClientID, read below, separately requests the server auth code, so
          	        // either can be given without the other.
          	        L.getField(1, "clientID");
          	        if(L.isString(-1))
					{
                  		myOptions.requestId();
                  		myOptions.requestIdToken(L.toString(-1));
                	}
					// Each getField is paired with a pop, so the options table stays at index 1
					// for the next lookup.
					L.pop(1);

					L.getField(1, "scopes");
					if(L.isTable(-1))
					{
						if (L.isTable(-1)) {
							for (int i = 1; i <= L.length(-1); i++) {
								L.rawGet(-1, i);
								myOptions.requestScopes(new Scope(L.toString(-1)));
								L.pop(1);
							}
						}
					}
					L.pop(1);

					L.getField(1, "hostedDomain");
					if(L.isString(-1))
					{
						myOptions.setHostedDomain(L.toString(-1));
					}
					L.pop(1);

					L.getField(1, "serverClientID");
					if(L.isString(-1))
					{
						myOptions.requestServerAuthCode(L.toString(-1));
					}
					L.pop(1);

                  	int myListener = CoronaLua.REFNIL;

              	    // The listener is the table's listener field. newRef stores a reference to
              	    // that value, and the pop below then removes the field from the stack.
              	    L.getField(1, "listener");
                  	if( CoronaLua.isListener( L, -1, EVENT_NAME ) )
                  	{
                      	myListener = CoronaLua.newRef( L, -1 );
                  	}
					L.pop(1);

                  	signInDispatch = new CoronaRuntimeTaskDispatcher(L);

                  	signLis = myListener;
              	}
          	}
			// Effectively final copy for the runnable. If argument 1 matched none of the three
			// forms, this is the fresh email-only builder, and signInDispatch and signLis keep
			// their earlier values.
			final GoogleSignInOptions.Builder finalOptions = myOptions;
			// On the UI thread, this builds and stores a new client, registers a new MyHandler to
			// get a request code, and starts the sign-in intent with that code. invoke returns 0
			// before this runs.
			Runnable myRunnable = new Runnable() {
				@Override
				public void run()
				{
					mGoogleApiClient = GoogleSignIn.getClient(CoronaEnvironment.getCoronaActivity(), finalOptions.build());
					MyHandler myLis = new MyHandler();
					RC_SIGN_IN = CoronaEnvironment.getCoronaActivity().registerActivityResultHandler(myLis);
					Intent signInIntent = mGoogleApiClient.getSignInIntent();
					CoronaEnvironment.getCoronaActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
				}
			};
			CoronaEnvironment.getCoronaActivity().runOnUiThread(myRunnable);
			return 0;
		}
	}

	/**
	 * Configures the shared signOptions for later listener-only signIn and silentSignIn calls,
	 * reading settings from the android subtable of an options table in argument 1. It dispatches
	 * no event.
	 */
	private class init implements NamedJavaFunction {

		public String getName()
		{
			return "init";
		}

		@Override
		public int invoke(final LuaState L)
		{
			if(!isGooglePlayServicesAvailable())
			{
			    System.out.println(
			            "Warning: This Device does not support Google Play Services, Google Sign In will not be available");
			    return 0;
			}

			// Email and user ID are requested on every call that passes the availability check,
			// even without an options table.
			signOptions.requestEmail();
			signOptions.requestId();
			// Lets clientId fill in the server auth code only when serverClientId was absent.
			// Example: {android = {clientId = "x"}} requests ID token "x" and server auth code
			// "x". Adding serverClientId = "s" gives server auth code "s" and ID token "x".
			Boolean serverAuthSet = false;
			if(L.isTable(1))
			{
				// Pushes the android subtable. Each getField below pushes one value above it and
				// is popped right away, so -1 refers to the subtable at each lookup.
				L.getField(1, "android");
					L.getField(-1, "serverClientId");
					if(L.isString(L.getTop()))
					{
						signOptions.requestServerAuthCode(L.toString(L.getTop()));
						serverAuthSet = true;
					}
					L.pop(1);

					L.getField(-1, "clientId");
					if(L.isString(L.getTop()))
					{
						signOptions.requestIdToken(L.toString(L.getTop()));
						if(!serverAuthSet)
						{
							signOptions.requestServerAuthCode(L.toString(L.getTop()));
						}
					}
					L.pop(1);

					L.getField(-1, "scopes");
					if(L.isTable(L.getTop()))
					{
						// The saved absolute index keeps pointing at the scopes table while rawGet
						// pushes entries above it.
						int tableLoc = L.getTop();
						if (L.isTable(tableLoc)) {
							for (int i = 1; i <= L.length(tableLoc); i++) {
								L.rawGet(tableLoc, i);
								signOptions.requestScopes(new Scope(L.toString(-1)));
								L.pop(1);
							}
						}
					}
					L.pop(1);

					L.getField(-1, "hostedDomain");
					if(L.isString(L.getTop()))
					{
						signOptions.setHostedDomain(L.toString(L.getTop()));
					}
					L.pop(1);
				// Pops the android subtable, returning the stack to its state on entry.
				L.pop(1);
			}
          	return 0;
		}
	}

	/**
	 * Signs in without showing UI, choosing its builder like signIn's string and listener forms. A
	 * table argument is not read here; it leaves the fresh email-only builder in place with no
	 * listener. The result comes back through task listeners rather than an activity handler.
	 */
	private class silentSignIn implements NamedJavaFunction
	{
		public String getName()
		{
			return "silentSignIn";
		}
		@Override
		public int invoke(final LuaState L)
		{
			if(!isGooglePlayServicesAvailable())
			{
			    System.out.println(
			            "Warning: This Device does not support Google Play Services, Google Sign In will not be available");
			    return 0;
			}

			GoogleSignInOptions.Builder myOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
			myOptions.requestEmail();

          // Stays REFNIL unless argument 4 in the string form, or argument 1 in the listener form,
          // is a listener.
          int myListener = CoronaLua.REFNIL;
          if (L.isString(1))
          {
            String serverClientID = L.toString(1);
            myOptions.requestId();
            myOptions.requestIdToken(serverClientID);

            myOptions.requestServerAuthCode(serverClientID);

            if(L.isString(2))
			{
				myOptions.setHostedDomain( L.toString(2) );
			}

			if (L.isTable(3)) {
				L.checkType(3, LuaType.TABLE);
				for (int i = 1; i <= L.length(3); i++) {
					L.rawGet(3, i);
					myOptions.requestScopes(new Scope(L.toString(-1)));
					L.pop(1);
				}
			}

            if( CoronaLua.isListener( L, 4, EVENT_NAME ) )
            {
              myListener = CoronaLua.newRef( L, 4 );
            }
          }
          else
          {
              if( CoronaLua.isListener( L, 1, EVENT_NAME ) )
              {
                if( CoronaLua.isListener( L, 1, EVENT_NAME ) )
                {
                  myListener = CoronaLua.newRef( L, 1 );
                }
                myOptions = signOptions;
              }
          }
			final GoogleSignInOptions.Builder finalOptions = myOptions;
			final int finalMyListener = myListener;
          	Runnable uiTask = new Runnable()
          	{
              	@Override
              	public void run()
             	{
                  // Runs on the UI thread and replaces mGoogleApiClient, so a later signOut or
                  // disconnect uses this client.
                  mGoogleApiClient = GoogleSignIn.getClient(CoronaEnvironment.getCoronaActivity(), finalOptions.build());
                  // Built from the caller's L captured by the runnable, so the results return to
                  // that runtime.
                  final CoronaRuntimeTaskDispatcher myDis = new CoronaRuntimeTaskDispatcher(L);
                  mGoogleApiClient.silentSignIn()
                          .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>()
                          {
                              @Override
                              public void onComplete(Task<GoogleSignInAccount> task)
                              {
                                // onComplete fires whether the task succeeded or failed, so
                                // task.getException decides between the error event and the
                                // success event.
                                Boolean isError = (task.getException() != null);
                                if(isError)
                                {
									myDis.send(new CoronaRuntimeTask() {
										@Override
										public void executeUsing(CoronaRuntime runtime)
										{

											LuaState L = runtime.getLuaState();
											CoronaLua.newEvent( L, EVENT_NAME );

											L.pushBoolean(true);
											L.setField( -2, "isError" );

											L.pushString(task.getException().getMessage());
											L.setField( -2, "error" );

											L.pushString("error");
											L.setField( -2, "status" );
											try
											{
												CoronaLua.dispatchEvent( L, finalMyListener, 1 );
											}
											catch( Exception e )
											{
												e.printStackTrace();
											}
										}
									});
                                }
                                else
                                {
									myDis.send(new CoronaRuntimeTask() {
										@Override
										public void executeUsing(CoronaRuntime runtime)
										{

											LuaState L = runtime.getLuaState();
											// getResult is read inside the runtime task, from the
											// completed task that reported no exception.
											GoogleSignInAccount acct = task.getResult();
											CoronaLua.newEvent( L, EVENT_NAME );

											L.pushBoolean(false);
											L.setField( -2, "isError" );


											L.pushString(acct.getEmail());
											L.setField( -2, "email" );

											L.pushString( acct.getId() );
											L.setField( -2, "userId" );

											L.pushString("signed in");
											L.setField( -2, "status" );

											if(acct.getIdToken() != null)
											{
											    L.pushString(acct.getIdToken());
											    L.setField(-2, "idToken");
											}

											// Built from the email before getToken runs. Without
											// an email, or if getToken fails, accessToken is
											// dispatched as "".
											String token = "";
											try {
												if (acct.getEmail() != null) {
													Account googleAccount = new Account(acct.getEmail(), "com.google");
													token = GoogleAuthUtil.getToken(
															CoronaEnvironment.getApplicationContext(),
															googleAccount,
															"oauth2:profile");
												}
											} catch (IOException e) {
												e.printStackTrace();
											} catch (GoogleAuthException e) {
												e.printStackTrace();
											}
											L.pushString(token);
											L.setField(-2, "accessToken");

											if(acct.getPhotoUrl() != null)
											{
												L.pushString(acct.getPhotoUrl().toString());
												L.setField( -2, "photoUrl" );
											}

											if(acct.getDisplayName() != null)
											{
												L.pushString(acct.getDisplayName());
												L.setField( -2, "displayName" );
											}

											if(acct.getGivenName() != null)
											{
												L.pushString(acct.getGivenName());
												L.setField(-2, "givenName");
											}

											if(acct.getFamilyName() != null)
											{
												L.pushString(acct.getFamilyName());
												L.setField(-2, "familyName");
											}

											if(acct.getServerAuthCode() != null)
											{
												L.pushString(acct.getServerAuthCode());
												L.setField(-2, "serverAuthCode");
											}

											// Same array layout as getCurrentUser's scope table,
											// but built without an emptiness check, so an account
											// with no granted scopes gives an empty table.
											L.newTable(acct.getGrantedScopes().size(), 0);
											int scopeTable = L.getTop();
											int scopeTableIterator = 1;

											for(Scope scope : acct.getGrantedScopes())
											{
												L.pushString(scope.toString());
												L.rawSet(scopeTable, scopeTableIterator);
												scopeTableIterator++;
											}
											L.setField(-2, "scopes");

											try
											{
												CoronaLua.dispatchEvent( L, finalMyListener, 1 );
											}
											catch( Exception e )
											{
												e.printStackTrace();
											}
										}
									});
                                }
                              }
                          }).addOnFailureListener(new OnFailureListener() {
                      @Override
                      public void onFailure(Exception e) {
						// The failure listener sends an error event with the exception's localized
						// message.
						myDis.send(new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime)
							{
								LuaState L = runtime.getLuaState();
								CoronaLua.newEvent( L, EVENT_NAME );

								L.pushBoolean(true);
								L.setField( -2, "isError" );

								L.pushString(e.getLocalizedMessage());
								L.setField( -2, "error" );

								L.pushString("error");
								L.setField( -2, "status" );
								try
								{
									CoronaLua.dispatchEvent( L, finalMyListener, 1 );
								}
								catch( Exception e1 )
								{
									e1.printStackTrace();
								}
							}
						});
                      }
                  });

              }
          	};
          	CoronaEnvironment.getCoronaActivity().runOnUiThread(uiTask);
          	return 0;
		}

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
		// Releases the registry reference for this Lua state and resets the field so it no longer
		// names a freed reference.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = CoronaLua.REFNIL;
	}

	// Handles the result of the sign-in activity started by signIn
	public static class MyHandler implements CoronaActivity.OnActivityResultHandler
    {
        /**
         * Called by CoronaActivity for the request code this handler was registered with. The
         * branches below are tried in order, so a successful result is reported before the result
         * code is examined. A null Intent dispatches nothing.
         */
        @Override
        public void onHandleActivityResult(final CoronaActivity activity, final int requestCode,
                                           final int resultCode, final Intent data)
        {
			if (data != null) {

				// Parses the sign-in outcome and its account from the returned Intent.
				final GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

				if (result != null && result.isSuccess()) {
					signInDispatch.send(new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime runtime) {

							LuaState L = runtime.getLuaState();

							CoronaLua.newEvent(L, EVENT_NAME);

							// The Intent's extras Bundle, rendered as a string, goes into data for
							// the listener.
							L.pushString(data.getExtras().toString());
							L.setField(-2, "data");

							L.pushString("signed in");
							L.setField(-2, "status");

							L.pushBoolean(false);
							L.setField(-2, "isError");

							// Token fetch happens inside executeUsing on the runtime thread; an
							// account without email, IO and auth failures leave accessToken as "".
							String token = "";
							try {
								if (result.getSignInAccount().getEmail() != null) {
									Account googleAccount = new Account(result.getSignInAccount().getEmail(), "com.google");
									token = GoogleAuthUtil.getToken(
											CoronaEnvironment.getApplicationContext(),
											googleAccount,
											"oauth2:profile");
								}
							} catch (IOException e) {
								e.printStackTrace();
							} catch (GoogleAuthException e) {
								e.printStackTrace();
							}
							L.pushString(token);
							L.setField(-2, "accessToken");

							L.pushString(result.getSignInAccount().getEmail());
							L.setField(-2, "email");

							L.pushString(result.getSignInAccount().getId());
							L.setField(-2, "userId");

							if (result.getSignInAccount().getIdToken() != null) {
								L.pushString(result.getSignInAccount().getIdToken());
								L.setField(-2, "idToken");
							}

							if (result.getSignInAccount().getPhotoUrl() != null) {
								L.pushString(result.getSignInAccount().getPhotoUrl().toString());
								L.setField(-2, "photoUrl");
							}

							if (result.getSignInAccount().getDisplayName() != null) {
								L.pushString(result.getSignInAccount().getDisplayName());
								L.setField(-2, "displayName");
							}

							if (result.getSignInAccount().getGivenName() != null) {
								L.pushString(result.getSignInAccount().getGivenName());
								L.setField(-2, "givenName");
							}

							if (result.getSignInAccount().getFamilyName() != null) {
								L.pushString(result.getSignInAccount().getFamilyName());
								L.setField(-2, "familyName");
							}

							if (result.getSignInAccount().getServerAuthCode() != null) {
								L.pushString(result.getSignInAccount().getServerAuthCode());
								L.setField(-2, "serverAuthCode");
							}

							// Same scope array as the other sign-in paths, built even when the
							// account has no granted scopes.
							L.newTable(result.getSignInAccount().getGrantedScopes().size(), 0);
							int scopeTable = L.getTop();
							int scopeTableIterator = 1;

							for (Scope scope : result.getSignInAccount().getGrantedScopes()) {
								L.pushString(scope.toString());
								L.rawSet(scopeTable, scopeTableIterator);
								scopeTableIterator++;
							}
							L.setField(-2, "scopes");

							try {
								// Dispatched to signLis as it stands when this task runs on the
								// runtime thread.
								CoronaLua.dispatchEvent(L, signLis, 1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else if (resultCode == Activity.RESULT_CANCELED) {
					signInDispatch.send(new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();

							CoronaLua.newEvent(L, EVENT_NAME);
							L.pushBoolean(false);
							L.setField(-2, "isError");

							L.pushString("cancelled");
							L.setField(-2, "status");

							L.pushString(data.getExtras().toString());
							L.setField(-2, "data");
							try {
								CoronaLua.dispatchEvent(L, signLis, 1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else if (result.getStatus() != null && result.getStatus().getStatusMessage() != null) {
					signInDispatch.send(new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();

							CoronaLua.newEvent(L, EVENT_NAME);
							L.pushBoolean(true);
							L.setField(-2, "isError");

							L.pushString("error");
							L.setField(-2, "status");

							L.pushString(result.getStatus().toString());
							L.setField(-2, "error");

							L.pushString(data.toUri(0));
							L.setField(-2, "data");
							try {
								CoronaLua.dispatchEvent(L, signLis, 1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					// Fallback: error is the result code as text, so a code of 7 becomes "7", and
					// no status field is set in this branch.
					signInDispatch.send(new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();

							CoronaLua.newEvent(L, EVENT_NAME);
							L.pushBoolean(true);
							L.setField(-2, "isError");

							L.pushString("" + resultCode);
							L.setField(-2, "error");

							L.pushString(data.getExtras().toString());
							L.setField(-2, "data");
							try {
								CoronaLua.dispatchEvent(L, signLis, 1);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
				}
			}
        }
    }
}
