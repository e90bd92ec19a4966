/*
 * Links the currently signed-in Firebase user to one more sign-in provider from Lua. Argument 1
 * names the provider, the following arguments carry that provider's values, and the last argument,
 * if it is a listener, receives a firebaseAuth event. The credential is built first. The link runs
 * only when a user is signed in, and its completion builds the event inside a lambda passed to
 * LuaLoader.wrapCoronaTask.
 */
package plugin.firebaseAuth;

import com.ansca.corona.CoronaLua;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GithubAuthProvider;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.auth.TwitterAuthProvider;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class LinkAccount implements NamedJavaFunction {
    @Override
    public String getName() {
        return "linkAccount";
    }

    @Override
    public int invoke(LuaState L) {
        String provider = L.toString(1);
        int adapterListener = CoronaLua.REFNIL;
        // Index -1 is the top of the stack, so the listener is always the last argument whatever
        // the provider's argument count; for example, linkAccount("email", mail, pass, fn) puts fn
        // at 4.
        if (CoronaLua.isListener(L, -1, "firebaseAuth")) { adapterListener = CoronaLua.newRef(L, -1); }
        final int finalAdapterListener = adapterListener;

        AuthCredential credential = createCredentialForProvider(L, provider);
        // For an unknown provider, the listener reference is released and no event is dispatched.
        if (credential == null) { CoronaLua.deleteRef(L, finalAdapterListener); return 0; }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user, the reference is released here and the listener is never called.
        if (user != null) {
            user.linkWithCredential(credential).addOnCompleteListener(task -> LuaLoader.wrapCoronaTask(state -> {
                CoronaLua.newEvent(state, "firebaseAuth");
                // On success the event carries isError false; on failure it also carries the
                // exception message in error.
                if (task.isSuccessful()) {
                    state.pushBoolean(false);
                    state.setField(-2, "isError");
                } else {
                    state.pushString(task.getException().getMessage());
                    state.setField(-2, "error");
                    state.pushBoolean(true);
                    state.setField(-2, "isError");
                }
                // Dispatch errors are ignored so that the reference is still released after its
                // single use.
                try { CoronaLua.dispatchEvent(state, finalAdapterListener, 0); } catch (Exception ignored) {}
                CoronaLua.deleteRef(state, finalAdapterListener);
            }));
        } else {
            CoronaLua.deleteRef(L, finalAdapterListener);
        }
        return 0;
    }

    /**
     * Maps provider ids to credentials. Argument 2, plus argument 3 for email and twitter.com,
     * supplies the provider's values; phone_number pairs LuaLoader.mVerificationId with argument
     * 2. Any other id gives null.
     */
    private AuthCredential createCredentialForProvider(LuaState L, String provider) {
        switch (provider) {
            case "email":  return EmailAuthProvider.getCredential(L.toString(2), L.toString(3));
            case "phone_number": return PhoneAuthProvider.getCredential(LuaLoader.mVerificationId, L.toString(2));
            case "google.com": return GoogleAuthProvider.getCredential(L.toString(2), null);
            case "facebook.com": return FacebookAuthProvider.getCredential(L.toString(2));
            case "apple.com": return OAuthProvider.newCredentialBuilder(provider).setIdToken(L.toString(2)).build();
            case "twitter.com": return TwitterAuthProvider.getCredential(L.toString(2), L.toString(3));
            case "github.com": return GithubAuthProvider.getCredential(L.toString(2));
            case "game_network" :  return PlayGamesAuthProvider.getCredential(L.toString(2));
            default: return null;
        }
    }
}
