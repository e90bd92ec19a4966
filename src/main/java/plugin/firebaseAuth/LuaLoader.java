/*
 * Exposes Firebase Authentication to Lua as a Corona plugin library. invoke registers one
 * NamedJavaFunction per Lua call, and each asynchronous call starts a Firebase Task whose outcome
 * becomes a "firebaseAuth" event table; wrapCoronaTask hands that table to the Lua listener on the
 * Corona runtime thread. init must run before the calls that use the shared auth field, and it
 * builds the default FirebaseApp from the google-services.json asset through getFirebaseOptions
 * when no app exists yet. Phone sign-in takes two calls that share the static mVerificationId, and
 * the Google listener reference sits in a static field that MyHandler and LinkAccount also
 * dispatch to. The profile getters read the current user synchronously and return nil when nobody
 * is signed in.
 */
package plugin.firebaseAuth;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GithubAuthProvider;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Lua interface for a Corona plugin.
 */
@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    // Set only by init. createAccount, signIn, resetPassword and LinkAccount call methods on this
    // field, so init must have run before any of them. Every other function fetches
    // FirebaseAuth.getInstance() itself.
    private FirebaseAuth auth;
    // Holds the verification id from the most recent onCodeSent callback in sendVerificationCode,
    // and signInWithPhoneNumber pairs it with the SMS code the user typed. Lua can therefore only
    // check a code after the code-sent event has arrived. Being static, it is shared by all loader
    // instances and each new send replaces it.
    static String mVerificationId;
    // Registering as a runtime listener ties this object to Corona's lifecycle callbacks, which
    // all have empty bodies below.
    public LuaLoader() { CoronaEnvironment.addRuntimeListener(this);  }

    // Corona calls this when Lua requires the plugin. Argument 1 is the library name, and every
    // function in the array is registered under that name by its getName value.
    @Override
    public int invoke(LuaState L) {
        // The Lua field name comes from each entry's getName string, not from its class name, so
        // the LinkAccount class is reached from Lua as linkAccount.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new init(), new createAccount(), new signIn(), new sendVerification(), new isSignedIn(), new getUID(), new getEmail(), new isEmailVerified(), new getDisplayName(), new getPhoneNumber(), new getPhotoUrl(), new setPhotoUrl(), new setEmail(), new updatePassword(), new deleteAccount(), new signOut(),
                new setDisplayName(), new getRefreshToken(), new sendVerificationCode(), new signInWithPhoneNumber(), new signInWithGoogle(), new signInWithFacebook(), new signInWithTwitter(),
                new signInWithGithub(), new signInWithApple(), new signInWithCustomToken(), new signInAnonymously(), new isAnonymous(), new isNetworkAvailable(), new doesEmailExist(),
                new resetPassword(), new setAPNSToken(), new signInWithGameNetwork(), new plugin.firebaseAuth.LinkAccount()
        };

        String libName = L.toString(1);

        L.register(libName, luaFunctions);
        // Returns one value: the library table that register leaves on the stack, which becomes
        // the result of require.
        return 1;
    }
    // Optional string taken from init's first argument. init is the only function that writes it.
    private static String myWebId;
    // Counts the device as online only when the active network reports a Wi-Fi, cellular or
    // Ethernet transport. Any other transport gives false, and so does a missing
    // ConnectivityManager or null capabilities, so the method returns false rather than throwing.
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (cm == null) {
            return false;
        }
        Network net = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    // Lua init ( [string] ). It creates the default FirebaseApp only when none exists, caches the
    // FirebaseAuth instance in auth and returns no values.
    private class init implements NamedJavaFunction {
        public init() {}
        @Override
        public String getName() { return "init"; }
        @Override
        public int invoke(LuaState L) {
            // Initializing the default FirebaseApp a second time throws. The emptiness check lets
            // init be called repeatedly, and lets it coexist with an app that was already created
            // in the process.
            if (FirebaseApp.getApps(CoronaEnvironment.getApplicationContext()).isEmpty()) {
                // getFirebaseOptions returns null when the asset cannot be read, and then no app
                // is created here. The asset is read and parsed once for this test and once more
                // for the initializeApp call.
                if (getFirebaseOptions() != null) {
                    FirebaseApp.initializeApp(CoronaEnvironment.getApplicationContext(), getFirebaseOptions());
                }
            }
            // This runs even when no app was created above. getInstance then relies on a default
            // app that already exists.
            auth = FirebaseAuth.getInstance();
            // A non-string first argument leaves any earlier myWebId value untouched.
            if (L.isString(1)) {
                myWebId = L.toString(1);
            }
            return 0;
        }
    }

    /**
     * createAccount (email, password [, listener] )
     */
    private class createAccount implements NamedJavaFunction {
        public createAccount() { }
        @Override
        public String getName() { return "createAccount"; }
        @Override
        public int invoke(final LuaState L) {
            // The listener is kept only if index 3 holds a function or a table listener for the
            // firebaseAuth event. Otherwise REFNIL is used, and the event is still built and
            // dispatched against it.
            final int myListener = CoronaLua.isListener(L, 3, "firebaseAuth") ? CoronaLua.newRef(L, 3): CoronaLua.REFNIL;
            // Firebase runs the request asynchronously, so the Lua call returns no values at once
            // and the outcome reaches Lua only as an event. Because the completion listener is
            // registered with the Corona activity, Play Services detaches it when that activity
            // stops.
            auth.createUserWithEmailAndPassword(L.toString(1), L.toString(2))
                    .addOnCompleteListener(CoronaEnvironment.getCoronaActivity(), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            // The task's success flag picks one of two event shapes. Success sets
                            // only isError to false. Failure sets isError to true and also sets
                            // error to the exception message.
                            if (task.isSuccessful()) {

                                // The Task callback arrives on the Android main thread, not on the
                                // Corona runtime thread. The Lua stack is therefore touched only
                                // inside wrapCoronaTask, which passes the runtime's own LuaState
                                // to the lambda.
                                wrapCoronaTask(L -> {

                                    // newEvent pushes a table whose name field is firebaseAuth.
                                    // Each setField below uses index -2 because the value just
                                    // pushed sits above that table.
                                    CoronaLua.newEvent(L,"firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");

                                    try {

                                        // dispatchEvent calls the referenced listener with the
                                        // event table on top of the stack. Any exception it raises
                                        // is swallowed, so an error inside the Lua listener leaves
                                        // no trace here.
                                        CoronaLua.dispatchEvent(L, myListener, 0);

                                    } catch (Exception ignored) { }
                                });
                            } else {

                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L,"firebaseAuth");
                                    // The error field is filled before isError. Either order gives
                                    // the same table, since each field is pushed and set in its
                                    // own pair of calls.
                                    L.pushString(task.getException().getMessage());
                                    L.setField(-2, "error");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) { }
                                });
                            }
                        }
                    });

            return 0;
        }
    }

    // None of the lifecycle callbacks does any work. Nothing is reset on suspend, resume or exit,
    // so static fields such as mVerificationId and googleListener keep their values across those
    // events.
    @Override
    public void onLoaded(CoronaRuntime runtime) { }

    @Override
    public void onStarted(CoronaRuntime runtime) { }

    @Override
    public void onSuspended(CoronaRuntime runtime) { }

    @Override
    public void onResumed(CoronaRuntime runtime) { }

    @Override
    public void onExiting(CoronaRuntime runtime) { }
    /**
     * signIn (email, password [, listener] )
     */
    private class signIn implements NamedJavaFunction {
        public signIn() { }

        @Override
        public String getName() {
            return "signIn";
        }

        @Override
        public int invoke(LuaState L) {
            // Same listener rule as createAccount: only a function or a firebaseAuth table
            // listener at index 3 is referenced.
            final int myListener = CoronaLua.isListener(L, 3, "firebaseAuth") ? CoronaLua.newRef(L, 3): CoronaLua.REFNIL;

            // Uses the shared auth field, so init must have been called first. The completion
            // listener is bound to the activity, as in createAccount.
            auth.signInWithEmailAndPassword(L.toString(1), L.toString(2))
                    .addOnCompleteListener(CoronaEnvironment.getCoronaActivity(), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            // The event shape matches createAccount: either isError false, or
                            // isError true together with the exception message in error.
                            if (task.isSuccessful()) {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            } else {

                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushString(task.getException().getMessage());
                                    L.setField(-2, "error");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            }
                        }
                    });
            return 0;
        }
    }
    /**
     * signInWithPhoneNumber (verificationCode, listener)
     */
    private class signInWithPhoneNumber implements NamedJavaFunction {
        public signInWithPhoneNumber() { }
        @Override
        public String getName() {
            return "signInWithPhoneNumber";
        }

        @Override
        public int invoke(final LuaState L) {
            // Builds the credential from the id stored by the latest code-sent event and the SMS
            // code in argument 1. If no code-sent event has arrived yet, the id passed here is
            // still null.
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, L.toString(1));
            // The listener at index 2 is referenced without an isListener check, so whatever value
            // sits there is kept as the target.
            final int myLis = CoronaLua.newRef(L, 2);
            // Takes FirebaseAuth.getInstance() rather than the auth field, so this path needs a
            // FirebaseApp but not init's cached field.
            FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(CoronaEnvironment.getCoronaActivity(), new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        wrapCoronaTask(L -> {

                            CoronaLua.newEvent(L, "firebaseAuth");
                            L.pushBoolean(false);
                            L.setField(-2, "isError");

                            try {
                                // The dispatch asks the listener for one return value, whereas the
                                // email flows ask for none. A thrown exception is printed rather
                                // than swallowed.
                                CoronaLua.dispatchEvent(L, myLis, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    } else {
                        wrapCoronaTask(L -> {

                            CoronaLua.newEvent(L, "firebaseAuth");
                            // On this path the failure event carries only isError set to true;
                            // unlike the other flows it adds no error message field.
                            L.pushBoolean(true);
                            L.setField(-2, "isError");

                            try {
                                CoronaLua.dispatchEvent(L, myLis, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
            });
            return 0;
        }
    }
    // Listener reference from the latest signInWithGoogle call. MyHandler and LinkAccount dispatch
    // to the same reference, so each new signInWithGoogle call also redirects their events.
    static int googleListener;
    // MyHandler acts only on activity results whose request code equals this static int.
    static int googleRequestCode;
    // LuaState captured by the most recent signInWithGoogle call.
    static LuaState googleLua;
    /**
     * signInWithGoogle ( idToken, accessToken [, listener] )
     */
    private class signInWithGoogle implements NamedJavaFunction {
        public signInWithGoogle() { }

        @Override
        public String getName() {
            return "signInWithGoogle";
        }

        @Override
        public int invoke(final LuaState L) {
            // The reference goes into the static googleListener field instead of a local, and each
            // call replaces whatever an earlier call stored there.
            googleListener = CoronaLua.isListener(L, 3, "firebaseAuth") ? CoronaLua.newRef(L, 3): CoronaLua.REFNIL;
            googleLua = L;
            // The credential is built directly from the two token strings Lua supplies, so no
            // sign-in activity is launched by this call.
            AuthCredential credential = GoogleAuthProvider.getCredential(L.toString(1), L.toString(2));
            // This completion listener is registered without an activity, so unlike the one in
            // createAccount it stays attached when the activity stops.
            FirebaseAuth.getInstance().signInWithCredential(credential)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, googleListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            } else {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushString(task.getException().getMessage());
                                    L.setField(-2, "error");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, googleListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            }
                        }
                    });
            return 0;
        }
    }

    // Activity-result handler for a Google sign-in intent. It ignores every request code except
    // googleRequestCode and reports an unsuccessful result to googleListener as an error event.
    public static class MyHandler implements CoronaActivity.OnActivityResultHandler {
        @Override
        public void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode == googleRequestCode) {
                // Parses the returned intent into a GoogleSignInResult, and its isSuccess flag
                // chooses the branch below.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    GoogleAuthProvider.getCredential(result.getSignInAccount().getIdToken(), null);

                } else {
                    // The failure event always carries a fixed cancellation message and isError
                    // set to true. It also carries a testData string that joins the status, the
                    // success flag and the sign-in account's text form.
                    wrapCoronaTask(L -> {

                        CoronaLua.newEvent(L, "firebaseAuth");
                        L.pushString("The user canceled the sign-in flow.");
                        L.setField(-2, "error");
                        L.pushBoolean(true);
                        L.setField(-2, "isError");
                        L.pushString("status " + result.getStatus() + "Success" + result.isSuccess() + " " + result.getSignInAccount());
                        L.setField(-2, "testData");

                        try {
                            CoronaLua.dispatchEvent(L, googleListener, 0);
                        } catch (Exception ignored) {
                        }
                    });
                }
            }
        }
    }
    /**
     * signInWithFacebook ( facebookToken [, listener] )
     */
    private class signInWithFacebook implements NamedJavaFunction {
        public signInWithFacebook() { }

        @Override
        public String getName() {
            return "signInWithFacebook";
        }

        @Override
        public int invoke(LuaState L) {
            // The listener is read from index 2 because the provider token is this call's only
            // other argument.
            final int myListener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2): CoronaLua.REFNIL;

            // FacebookAuthProvider builds the credential from the single token string in argument
            // 1.
            AuthCredential credential = FacebookAuthProvider.getCredential(L.toString(1));
            FirebaseAuth.getInstance().signInWithCredential(credential)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            } else {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushString(task.getException().getMessage());
                                    L.setField(-2, "error");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            }
                        }
                    });
            return 0;
        }
    }
    /**
     * signInWithTwitter ( twitterToken, twitterSecret [, listener] )
     */
    private class signInWithTwitter implements NamedJavaFunction {
        public signInWithTwitter() { }

        @Override
        public String getName() {
            return "signInWithTwitter";
        }

        @Override
        public int invoke(final LuaState L) {
            // With two token arguments the optional listener moves to index 3.
            final int myListener = CoronaLua.isListener(L, 3, "firebaseAuth") ? CoronaLua.newRef(L, 3): CoronaLua.REFNIL;

            // TwitterAuthProvider needs both strings, the token and its secret, to form the
            // credential.
            AuthCredential credential = TwitterAuthProvider.getCredential(L.toString(1), L.toString(2));
            FirebaseAuth.getInstance().signInWithCredential(credential)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            } else {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushString(task.getException().getMessage());
                                    L.setField(-2, "error");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            }
                        }
                    });
            return 0;
        }
    }
    /**
     * signInWithGithub ( token [, listener] )
     */
    private class signInWithGithub implements NamedJavaFunction {
        public signInWithGithub() { }

        @Override
        public String getName() {
            return "signInWithGithub";
        }

        @Override
        public int invoke(LuaState L) {
            // One token argument, so the optional listener sits at index 2.
            final int myListener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2): CoronaLua.REFNIL;

            // GithubAuthProvider builds the credential from the token in argument 1 alone.
            AuthCredential credential = GithubAuthProvider.getCredential(L.toString(1));
            FirebaseAuth.getInstance().signInWithCredential(credential)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            } else {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushString(task.getException().getMessage());
                                    L.setField(-2, "error");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            }
                        }
                    });
            return 0;
        }
    }
    /**
     * signInWithApple ( [listener [, locale]] )
     */
    private class signInWithApple implements NamedJavaFunction {
        public signInWithApple() { }

        @Override
        public String getName() {
            return "signInWithApple";
        }

        @Override
        public int invoke(final LuaState L) {
            // Here the listener comes first, at index 1, and the optional locale string comes
            // second.
            final int myListener = CoronaLua.isListener(L, 1, "firebaseAuth") ? CoronaLua.newRef(L, 1): CoronaLua.REFNIL;
            OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
            // The double-brace form creates an anonymous ArrayList subclass whose initializer adds
            // the email and name scopes to request.
            List<String> scopes =
                    new ArrayList<String>() {
                        {
                            add("email");
                            add("name");
                        }
                    };
            provider.setScopes(scopes);
            // Only a string second argument adds the locale parameter; any other value leaves the
            // provider's default.
            if (L.isString(2)) {
                provider.addCustomParameter("locale", L.toString(2));
            }

            FirebaseAuth auth = FirebaseAuth.getInstance();
            // getPendingAuthResult returns a task for a provider sign-in that is already in
            // progress, or null. Its outcome is only logged and never reported to Lua, and a new
            // flow starts below either way.
            Task<AuthResult> pendingResultTask = auth.getPendingAuthResult();
            if (pendingResultTask != null) {
                pendingResultTask
                        .addOnSuccessListener(
                                new OnSuccessListener<AuthResult>() {
                                    @Override
                                    public void onSuccess(AuthResult authResult) {
                                        Log.d("ContentValues", "checkPending:onSuccess:" + authResult);
                                    }
                                })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Log.w("ContentValues", "checkPending:onFailure", e);
                                    }
                                });
            } else {
                Log.d("ContentValues", "pending: null");
            }
            // Launches the provider's sign-in flow on top of the Corona activity. Separate success
            // and failure listeners replace the single completion listener used elsewhere, so the
            // failure exception arrives directly as e.
            auth.startActivityForSignInWithProvider(CoronaEnvironment.getCoronaActivity(), provider.build())
                    .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    // Sign-in successful!

                                    wrapCoronaTask(L -> {

                                        CoronaLua.newEvent(L, "firebaseAuth");
                                        L.pushBoolean(false);
                                        L.setField(-2, "isError");

                                        try {
                                            CoronaLua.dispatchEvent(L, myListener, 0);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });


                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    wrapCoronaTask(L -> {

                                        CoronaLua.newEvent(L, "firebaseAuth");
                                        // The failure event uses e's message, which becomes the
                                        // error field next to isError set to true.
                                        L.pushString(e.getMessage());
                                        L.setField(-2, "error");
                                        L.pushBoolean(true);
                                        L.setField(-2, "isError");

                                        try {
                                            CoronaLua.dispatchEvent(L, myListener, 0);
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    });
                                }
                            });

            return 0;
        }
    }

    /**
     * signInWithCustomToken ( token [, listener] )
     */
    private class signInWithCustomToken implements NamedJavaFunction {
        public signInWithCustomToken() { }

        @Override
        public String getName() {
            return "signInWithCustomToken";
        }

        @Override
        public int invoke(final LuaState L) {
            // The optional listener follows the token at index 2; anything other than a listener
            // becomes REFNIL.
            final int myListener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2) : CoronaLua.REFNIL;

            // Signs in with a token minted elsewhere, so the identity is whatever that token
            // names; the outcome arrives as the usual isError event.
            FirebaseAuth.getInstance().signInWithCustomToken(L.toString(1))
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {

                                wrapCoronaTask(L_ -> {

                                    CoronaLua.newEvent(L_, "firebaseAuth");
                                    L_.pushBoolean(false);
                                    L_.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L_, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            } else {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushString(task.getException().getMessage());
                                    L.setField(-2, "error");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            }
                        }
                    });
            return 0;
        }
    }
    /**
     * sendVerificationCode (number, listener)
     */
    private class sendVerificationCode implements NamedJavaFunction {
        public sendVerificationCode() { }
        @Override
        public String getName() {
            return "sendVerificationCode";
        }

        @Override
        public int invoke(final LuaState L) {
            // The listener at index 2 is referenced unconditionally, and it receives every event
            // this flow produces: instant sign-in, verification failure and code sent.
            final int myLis = CoronaLua.newRef(L, 2);
            // useAppLanguage makes Firebase localize the SMS using the app's current language.
            FirebaseAuth.getInstance().useAppLanguage();
            // Verifies the number in argument 1 with a 60-second timeout and binds the callbacks
            // to the Corona activity. Several callbacks below may fire, and Lua tells them apart
            // by the instantSignIn and isError fields.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(L.toString(1), 60, TimeUnit.SECONDS, CoronaEnvironment.getCoronaActivity(),
                    new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                        @Override
                        public void onVerificationCompleted(PhoneAuthCredential credential) {
                            // This path runs when Firebase verifies the number without the user
                            // typing a code. The plugin signs in at once with that credential, so
                            // signInWithPhoneNumber is not needed afterwards.
                            FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(CoronaEnvironment.getCoronaActivity(), new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        wrapCoronaTask(L -> {

                                            CoronaLua.newEvent(L, "firebaseAuth");
                                            // instantSignIn is true on both outcomes of the
                                            // automatic path. That tells Lua that no step for
                                            // entering a code follows.
                                            L.pushBoolean(true);
                                            L.setField(-2, "instantSignIn");
                                            L.pushBoolean(false);
                                            L.setField(-2, "isError");

                                            try {
                                                CoronaLua.dispatchEvent(L, myLis, 1);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });


                                    } else {
                                        wrapCoronaTask(L -> {

                                            CoronaLua.newEvent(L, "firebaseAuth");
                                            // Even on failure instantSignIn stays true, marking
                                            // that the error came from the automatic sign-in
                                            // rather than from sending the code.
                                            L.pushBoolean(true);
                                            L.setField(-2, "instantSignIn");
                                            L.pushBoolean(true);

                                            L.setField(-2, "isError");
                                            L.pushString(task.getException().getLocalizedMessage());

                                            L.setField(-2, "error");

                                            try {
                                                CoronaLua.dispatchEvent(L, myLis, 1);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });

                                    }
                                }
                            });
                        }

                        @Override
                        public void onVerificationFailed(FirebaseException e) {
                            wrapCoronaTask(L -> {

                                CoronaLua.newEvent(L, "firebaseAuth");
                                L.pushBoolean(true);
                                L.setField(-2, "isError");
                                L.pushString(e.getLocalizedMessage());
                                L.setField(-2, "error");

                                try {
                                    CoronaLua.dispatchEvent(L, myLis, 1);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            });
                        }

                        @Override
                        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                            wrapCoronaTask(L -> {

                                // The id is stored inside the runtime task. It is therefore
                                // assigned on the Corona thread before Lua sees the event, and
                                // only when a Corona activity exists for wrapCoronaTask to run the
                                // task.
                                mVerificationId = verificationId;
                                CoronaLua.newEvent(L, "firebaseAuth");
                                L.pushBoolean(false);
                                // instantSignIn false together with isError false is Lua's cue to
                                // collect the SMS code and call signInWithPhoneNumber. The resend
                                // token passed to this callback is not kept.
                                L.setField(-2, "instantSignIn");
                                L.pushBoolean(false);
                                L.setField(-2, "isError");

                                try {
                                    CoronaLua.dispatchEvent(L, myLis, 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                    });
            return 0;
        }
    }
    /**
     * signInAnonymously ( [listener] )
     */
    private class signInAnonymously implements NamedJavaFunction {
        public signInAnonymously() { }

        @Override
        public String getName() {
            return "signInAnonymously";
        }

        @Override
        public int invoke(LuaState L) {
            // The only argument is the optional listener at index 1.
            final int myListener = CoronaLua.isListener(L, 1, "firebaseAuth") ? CoronaLua.newRef(L, 1): CoronaLua.REFNIL;
            FirebaseAuth.getInstance().signInAnonymously()
                    .addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            if (task.isSuccessful()) {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            } else {

                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushString(task.getException().getMessage());
                                    L.setField(-2, "error");

                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {

                                    }
                                });

                            }
                        }
                    });
            return 0;
        }
    }
    /**
     * signInWithGameNetwork ( [listener], serverAuthCode )
     */
    private class signInWithGameNetwork implements NamedJavaFunction {
        public signInWithGameNetwork() {}
        @Override
        public String getName() {
            return "signInWithGameNetwork";
        }

        @Override
        public int invoke(final LuaState L) {
            // Without a Corona activity the call returns immediately: no listener reference is
            // taken and no event is ever dispatched.
            if (CoronaEnvironment.getCoronaActivity() == null) {
                return 0;
            }

            final int myListener = CoronaLua.isListener(L, 1, "firebaseAuth") ? CoronaLua.newRef(L, 1) : CoronaLua.REFNIL;
            // Argument 2 is the server auth code, which PlayGamesAuthProvider turns into a
            // Firebase credential.
            AuthCredential credential = PlayGamesAuthProvider.getCredential(L.toString(2));

            FirebaseAuth.getInstance().signInWithCredential(credential)
                    .addOnCompleteListener(CoronaEnvironment.getCoronaActivity(), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                wrapCoronaTask(L_ -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            } else {
                                wrapCoronaTask(L_ -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushString(task.getException().getMessage());
                                    L.setField(-2, "error");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            }
                        }
                    });
            return 0;
        }
    }
    // Lua deleteAccount ( [listener] ). It deletes the signed-in user's account and reports the
    // outcome as an isError event.
    private class deleteAccount implements NamedJavaFunction {
        public deleteAccount() { }
        @Override
        public String getName() { return "deleteAccount"; }
        @Override
        public int invoke(final LuaState L) {
            final int myListener = CoronaLua.isListener(L, 1, "firebaseAuth") ? CoronaLua.newRef(L, 1): CoronaLua.REFNIL;
            // Needs a signed-in user, because getCurrentUser is dereferenced directly. Firebase
            // may refuse to delete an account whose login is too old, and that refusal reaches Lua
            // as the error event.
            FirebaseAuth.getInstance().getCurrentUser().delete()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {

                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });

                            } else {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushString(task.getException().getMessage());
                                    L.setField(-2, "error");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            }
                        }
                    });
            return 0;
        }
    }
    /**
     * doesEmailExist (listener, email)
     */
    private class doesEmailExist implements NamedJavaFunction {
        public doesEmailExist() { }
        @Override
        public String getName() {
            return "doesEmailExist";
        }

        @Override
        public int invoke(final LuaState L) {
            // The listener is required at index 1 and the email comes second, the reverse of most
            // functions here.
            final int myRef = CoronaLua.newRef(L, 1);

            // Asks Firebase which sign-in methods are registered for the email in argument 2.
            FirebaseAuth.getInstance().fetchSignInMethodsForEmail(L.toString(2))
                    .addOnCompleteListener(new OnCompleteListener<SignInMethodQueryResult>() {
                        @Override
                        public void onComplete(Task<SignInMethodQueryResult> task) {
                            if (task.isSuccessful()) {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");
                                    // The email counts as existing when at least one sign-in
                                    // method is listed. For example, a result of ["password"]
                                    // gives true and an empty list gives false.
                                    L.pushBoolean(!task.getResult().getSignInMethods().isEmpty());
                                    L.setField(-2, "doesEmailExist");

                                    try {
                                        CoronaLua.dispatchEvent(L, myRef, 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            } else {
                                wrapCoronaTask(L -> {
                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");
                                    // A failed lookup puts the localized exception message in
                                    // error, and no doesEmailExist field is set.
                                    L.pushString(task.getException().getLocalizedMessage());
                                    L.setField(-2, "error");

                                    try {
                                        CoronaLua.dispatchEvent(L, myRef, 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                        }
                    });
            return 0;
        }
    }
    /**
     * sendVerification ( [listener] )
     */
    private class sendVerification implements NamedJavaFunction {
        public sendVerification() { }

        @Override public String getName() { return "sendVerification"; }

        @Override
        public int invoke(final LuaState L) {
            final int myListener = CoronaLua.isListener(L, 1, "firebaseAuth") ? CoronaLua.newRef(L, 1): CoronaLua.REFNIL;

            // Sends the verification email to the current user. That user must exist, because
            // getCurrentUser is dereferenced without a check.
            FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification()

                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {

                                wrapCoronaTask(L -> {
                                    CoronaLua.newEvent(L,"firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            } else {

                                wrapCoronaTask(L -> {
                                    CoronaLua.newEvent(L,"firebaseAuth");
                                    L.pushString(task.getException().getMessage());
                                    L.setField(-2, "error");

                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            }
                        }
                    });
            return 0;
        }
    }
    /**
     * getDisplayName ()
     */
    private class getDisplayName implements NamedJavaFunction {
        public getDisplayName() { }
        @Override
        public String getName() { return "getDisplayName"; }
        @Override
        public int invoke(LuaState L) {
            // nil covers two cases: no signed-in user, and a user without a display name. Each
            // check calls getInstance and getCurrentUser again rather than keeping a local.
            if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getDisplayName() != null) {
                L.pushString(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
            } else {
                L.pushNil();
            }
            return 1;
        }
    }
    /**
     * getUID()
     */
    private class getUID implements NamedJavaFunction {
        public getUID() { }
        @Override
        public String getName() { return "getUID"; }
        @Override
        public int invoke(LuaState L) {
            // Only the user is tested here. A signed-in user's UID is pushed as it comes back from
            // getUid.
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                L.pushString(FirebaseAuth.getInstance().getCurrentUser().getUid());
            } else {
                L.pushNil();
            }
            return 1;
        }
    }
    /**
     * getEmail()
     */
    private class getEmail implements NamedJavaFunction {
        public getEmail() { }
        @Override
        public String getName() { return "getEmail"; }
        @Override
        public int invoke(LuaState L) {
            // nil when there is no user, and also for users whose account has no email, such as
            // anonymous ones.
            if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getEmail() != null) {
                L.pushString(FirebaseAuth.getInstance().getCurrentUser().getEmail());
            } else {
                L.pushNil();
            }
            return 1;
        }
    }
    /**
     * getPhoneNumber()
     */
    private class getPhoneNumber implements NamedJavaFunction {
        public getPhoneNumber() { }
        @Override
        public String getName() { return "getPhoneNumber"; }
        @Override
        public int invoke(LuaState L) {
            // Only the user is tested here, so the phone number is pushed as getPhoneNumber
            // returns it.
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                L.pushString(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
            } else {
                L.pushNil();
            }
            return 1;
        }
    }
    /**
     * getPhotoUrl()
     */
    private class getPhotoUrl implements NamedJavaFunction {
        public getPhotoUrl() { }
        @Override
        public String getName() { return "getPhotoUrl"; }
        @Override
        public int invoke(LuaState L) {
            // The photo Uri is converted to its string form; the result is nil when there is no
            // user or no photo.
            if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
                L.pushString(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
            } else {
                L.pushNil();
            }
            return 1;
        }
    }
    /**
     * setPhotoUrl(photoUrl [, listener] )
     */
    private class setPhotoUrl implements NamedJavaFunction {
        public setPhotoUrl() { }
        @Override
        public String getName() { return "setPhotoUrl"; }
        @Override
        public int invoke(LuaState L) {
            // The photo URL comes first and the optional listener second, at index 2.
            final int myListener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2): CoronaLua.REFNIL;
            // Uri.parse does not validate argument 1, so a malformed URL string still reaches
            // updateProfile.
            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                    .setPhotoUri(Uri.parse(L.toString(1)))
                    .build();

            // The request sets only the photo, so the display name stays as it is. A signed-in
            // user is required, because getCurrentUser is dereferenced directly.
            FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileUpdates)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });

                            } else {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushString(task.getException().getMessage());
                                    L.setField(-2, "error");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });


                            }
                        }
                    });
            return 0;
        }
    }
    /**
     * isEmailVerified()
     */
    private class isEmailVerified implements NamedJavaFunction {
        public isEmailVerified() { }
        @Override
        public String getName() { return "isEmailVerified"; }
        @Override
        public int invoke(LuaState L) {
            // Lua sees three states: nil when there is no user, otherwise the verification flag as
            // currently loaded for that user.
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                L.pushBoolean(FirebaseAuth.getInstance().getCurrentUser().isEmailVerified());
            } else {
                L.pushNil();
            }
            return 1;
        }
    }
    /**
     * isAnonymous()
     */
    private class isAnonymous implements NamedJavaFunction {
        public isAnonymous() { }
        @Override
        public String getName() { return "isAnonymous"; }
        @Override
        public int invoke(LuaState L) {
            // As with isEmailVerified, the result is nil without a user, so Lua must not treat nil
            // as false.
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                L.pushBoolean(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
            } else {
                L.pushNil();
            }
            return 1;
        }
    }

    /**
     * isNetworkAvailable()
     */
    private class isNetworkAvailable implements NamedJavaFunction {
        public isNetworkAvailable() { }
        @Override
        public String getName() { return "isNetworkAvailable"; }
        @Override
        public int invoke(LuaState L) {
            // Passes the application context to the static helper, so the call works without an
            // activity.
            L.pushBoolean(isNetworkAvailable(CoronaEnvironment.getApplicationContext()));
            return 1;
        }
    }


    // Lua isSignedIn (). Unlike the getters it always returns a boolean, never nil.
    private class isSignedIn implements NamedJavaFunction {
        public isSignedIn() { }
        @Override
        public String getName() { return "isSignedIn"; }
        @Override
        public int invoke(LuaState L) {
            // True requires both a current user and a non-null UID; any other case pushes false.
            if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getUid() != null) {
                L.pushBoolean(true);
            } else {
                L.pushBoolean(false);
            }
            return 1;
        }
    }

    /**
     * updatePassword (newPassword [, listener] )
     */
    private class updatePassword implements NamedJavaFunction {
        public updatePassword() { }
        @Override
        public String getName() { return "updatePassword"; }
        @Override
        public int invoke(LuaState L) {
            final int myListener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2): CoronaLua.REFNIL;

            // Needs a signed-in user. Firebase may reject the change when the login is too old,
            // and Lua sees that as the error event.
            FirebaseAuth.getInstance().getCurrentUser().updatePassword(L.toString(1))
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            } else {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushString(task.getException().getMessage());
                                    L.setField(-2, "error");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            }
                        }
                    });
            return 0;
        }
    }

    /**
     * setAPNSToken (apnsToken)
     */
    private class setAPNSToken implements NamedJavaFunction {
        public setAPNSToken() { }
        @Override
        public String getName() { return "setAPNSToken"; }
        /**
         * Returns no values and changes no state; the argument is never read.
         */
        @Override
        public int invoke(LuaState L) {
            return 0;
        }
    }
    /**
     * getRefreshToken ( [listener] )
     */
    private class getRefreshToken implements NamedJavaFunction {
        public getRefreshToken() { }
        @Override
        public String getName() { return "getRefreshToken"; }
        @Override
        public int invoke(LuaState L) {
            final int myListener = CoronaLua.isListener(L, 1, "firebaseAuth") ? CoronaLua.newRef(L, 1) : CoronaLua.REFNIL;
            // getIdToken(true) forces a new token from the server even when the cached one is
            // still valid. The string placed in the event's token field is the ID token from
            // GetTokenResult.
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        public void onComplete(Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                wrapCoronaTask(L -> {
                                    // The token is read inside the runtime task, after the task
                                    // has already completed, so getResult returns at once.
                                    String token = task.getResult().getToken();

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");
                                    L.pushString(token);
                                    L.setField(-2, "token");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            } else {

                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushString(task.getException().getLocalizedMessage());
                                    L.setField(-2, "error");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {

                                    }
                                });
                            }
                        }
                    });
            return 0;

        }
    }
    /**
     * setEmail(email [, listener] )
     */
    private class setEmail implements NamedJavaFunction {
        public setEmail() { }
        @Override
        public String getName() { return "setEmail"; }

        @Override
        public int invoke(LuaState L) {
            final int myListener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2): CoronaLua.REFNIL;
            // Needs a signed-in user. The new address comes from argument 1, and the optional
            // listener is at index 2.
            FirebaseAuth.getInstance().getCurrentUser().updateEmail(L.toString(1))
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            } else {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushString(task.getException().getMessage());
                                    L.setField(-2, "error");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            }
                        }
                    });
            return 0;
        }
    }



    /**
     * Allows a function to be run on the main Corona thread
     */
    public interface CoronaTaskWithParams {
        void run(LuaState L);
    }

    /**
     * Runs a task on the main Corona thread, if a Corona activity exists.
     *
     * @param coronaTask lambda function to be run
     */
    public static void wrapCoronaTask(final CoronaTaskWithParams coronaTask) {
        // When there is no Corona activity the task is dropped silently. No event reaches Lua, and
        // state assigned inside the lambda, such as mVerificationId, is not updated.
        if(CoronaEnvironment.getCoronaActivity() != null) {
            CoronaEnvironment
                    .getCoronaActivity()
                    .getRuntimeTaskDispatcher()
                    .send(new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            coronaTask.run(runtime.getLuaState());
                        }
                    });
        }

    }
    /**
     * resetPassword (email [, listener] )
     */
    private class resetPassword implements NamedJavaFunction {
        public resetPassword() { }
        @Override
        public String getName() { return "resetPassword"; }
        @Override
        public int invoke(final LuaState L) {
            // The optional listener follows the email at index 2.
            final int myListener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2): CoronaLua.REFNIL;
            // Uses the shared auth field, so init must have run first. Firebase sends the reset
            // email to the address in argument 1.
            auth.sendPasswordResetEmail(L.toString(1))
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                wrapCoronaTask(L_ -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) { }
                                });
                            } else {
                                wrapCoronaTask(L_ -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushString(task.getException().getMessage());
                                    L.setField(-2, "error");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) { }
                                });
                            }
                        }
                    });
            return 0;
        }
    }
    /**
     * setDisplayName( displayName [, listener] )
     */
    private class setDisplayName implements NamedJavaFunction {
        public setDisplayName() { }
        @Override
        public String getName() { return "setDisplayName"; }
        @Override
        public int invoke(LuaState L) {
            final int myListener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2): CoronaLua.REFNIL;
            // Only the display name is set in the request, so the photo URL stays as it is.
            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                    .setDisplayName(L.toString(1))
                    .build();
            // Needs a signed-in user, because getCurrentUser is dereferenced directly.
            FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileUpdates)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception e) { }
                                });

                            } else {
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushString(task.getException().getMessage());
                                    L.setField(-2, "error");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, myListener, 0);
                                    } catch (Exception ignored) { }
                                });
                            }
                        }
                    });
            return 0;
        }
    }
    /**
     * signOut( [listener] )
     */
    private class signOut implements NamedJavaFunction {
        public signOut() { }
        @Override
        public String getName() { return "signOut"; }

        @Override
        public int invoke(LuaState L) {
            final int myListener = CoronaLua.isListener(L, 1, "firebaseAuth") ? CoronaLua.newRef(L, 1): CoronaLua.REFNIL;
            // Sign-out happens synchronously here. The event is still queued through
            // wrapCoronaTask, so the listener runs after this Lua call has returned, and isError
            // is always false.
            FirebaseAuth.getInstance().signOut();

            wrapCoronaTask(state -> {

                CoronaLua.newEvent(state, "firebaseAuth");
                state.pushBoolean(false);
                state.setField(-2, "isError");

                try {
                    CoronaLua.dispatchEvent(state, myListener, 0);
                } catch (Exception ignored) { }
            });

            return 0;
        }
    }

    // Builds FirebaseOptions from the google-services.json asset bundled with the app. It returns
    // null only when the asset cannot be opened or read. On a JSON error it still returns options
    // built from whichever fields were set before the error.
    public FirebaseOptions getFirebaseOptions() {
        FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
        try {
            AssetManager am = CoronaEnvironment.getCoronaActivity().getAssets();
            InputStream book;
            book = am.open("google-services.json");
            // The buffer is sized from available() and filled by a single read call before the
            // stream is closed.
            int size = book.available();
            byte[] buffer = new byte[size];
            book.read(buffer);
            book.close();
            // Decodes the bytes as UTF-8 before handing the text to the JSON parser.
            String data = new String(buffer, "UTF-8");
            try {
                JSONObject jsonObject = new JSONObject(data);
                // Only the first client entry is used: the API key comes from
                // client[0].api_key[0].current_key and the app id from
                // client[0].client_info.mobilesdk_app_id.
                builder.setApiKey(jsonObject.getJSONArray("client").getJSONObject(0).getJSONArray("api_key").getJSONObject(0).getString("current_key"));
                builder.setApplicationId(jsonObject.getJSONArray("client").getJSONObject(0).getJSONObject("client_info").getString("mobilesdk_app_id"));
                // The storage bucket and project id come from the project_info object. A missing
                // key throws JSONException and leaves the later fields unset.
                builder.setStorageBucket(jsonObject.getJSONObject("project_info").getString("storage_bucket"));
                builder.setProjectId(jsonObject.getJSONObject("project_info").getString("project_id"));
                // The database URL is optional: it is copied only when project_info has
                // firebase_url, and its absence raises no error.
                if (jsonObject.getJSONObject("project_info").has("firebase_url")) {
                    builder.setDatabaseUrl(jsonObject.getJSONObject("project_info").getString("firebase_url"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable asset returns null, so init skips creating the app.
            return null;
        }
        return builder.build();
    }

    // Lua linkAccount ( idToken, accessToken ). It links a Google credential built from the two
    // tokens to the user who is already signed in.
    private class LinkAccount implements NamedJavaFunction {
        @Override
        public String getName() { return "linkAccount"; }

        public LinkAccount() { }

        @Override
        public int invoke(final LuaState L) {
            // Reads the current user through the auth field that init sets. linkWithCredential is
            // called on that user directly, so a signed-in user is needed.
            FirebaseUser user = auth.getCurrentUser();

            AuthCredential googleCredential = GoogleAuthProvider.getCredential(L.toString(1), L.toString(2));
            // Linking adds the provider to the existing account rather than signing in as another
            // user. A credential already tied to a different account reaches Lua as the error
            // event.
            user.linkWithCredential(googleCredential)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Link with credential succeeded


                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushBoolean(false);
                                    L.setField(-2, "isError");

                                    try {
                                        // No listener argument is read by this call. The event
                                        // goes to the reference that the most recent
                                        // signInWithGoogle call stored in googleListener.
                                        CoronaLua.dispatchEvent(L, googleListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });
                            } else {
                                // If failed, let user know about the failure
                                wrapCoronaTask(L -> {

                                    CoronaLua.newEvent(L, "firebaseAuth");
                                    L.pushString(task.getException().getMessage());

                                    L.setField(-2, "error");
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    try {
                                        CoronaLua.dispatchEvent(L, googleListener, 0);
                                    } catch (Exception ignored) {
                                    }
                                });

                            }
                        }
                    });

            return 0;
        }
    }
}
