/*
 * Drives the firebaseAuth Lua API through LuaApp. Each callback stores its event in the global
 * last, and assertEvent checks the event's isError flag and that its error text contains a given
 * fragment. Each test runs several app.run steps in one app, so the signed-in user and the created
 * accounts carry over from step to step. The tests cover email accounts, profile changes, password
 * reset, tokens, each sign-in provider, phone codes and account linking.
 */
package plugin.firebaseAuth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plugin.LuaApp;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	/**
	 * on keeps only the latest event, so each assertion reads the result of the most recent
	 * callback.
	 */
	private static final String AUTH = "auth = require 'plugin.firebaseAuth'; auth.init()\n"
			+ "function on(e) last = e end\n";

	/**
	 * An empty fragment matches any text, so passing "" checks only the flag; a missing error
	 * field reads as "" through optjstring.
	 */
	private static void assertEvent(LuaApp app, boolean isError, String error) {
		assertEquals(isError, app.get("last.isError").toboolean());
		assertTrue(app.get("last.error").optjstring(""), app.get("last.error").optjstring("").contains(error));
	}

	@Test
	public void emailAccountsSignUpInAndOut() {
		LuaApp app = new LuaApp(AUTH + "auth.createAccount('jane@example.com', 'secret1', on)");
		assertEvent(app, false, "");
		app.run("uid, email, signed, anon = auth.getUID(), auth.getEmail(), auth.isSignedIn(), auth.isAnonymous()");
		assertEquals("jane@example.com", app.get("email").tojstring());
		assertTrue(app.get("signed").toboolean());
		assertFalse(app.get("anon").toboolean());

		app.run("auth.createAccount('jane@example.com', 'other12', on)");
		assertEvent(app, true, "already in use");
		app.run("auth.signOut(); auth.signIn('jane@example.com', 'wrong11', on)");
		assertEvent(app, true, "password is invalid");
		// Signing in again with the right password must give the UID the account had when it was
		// created.
		app.run("auth.signIn('jane@example.com', 'secret1', on); again = auth.getUID()");
		assertEvent(app, false, "");
		assertEquals(app.get("uid"), app.get("again"));

		// After deleteAccount nobody is signed in, and signing in with that email then finds no
		// user record.
		app.run("auth.deleteAccount(on)");
		app.run("signed = auth.isSignedIn(); auth.signIn('jane@example.com', 'secret1', on)");
		assertFalse(app.get("signed").toboolean());
		assertEvent(app, true, "no user record");
	}

	@Test
	public void profileChangesShowAndTheNewPasswordSignsIn() {
		LuaApp app = new LuaApp(AUTH + "auth.createAccount('jane@example.com', 'secret1', on)");
		// All four calls report through on, so only the last event is checked below.
		app.run("auth.setDisplayName('Jane', on); auth.setPhotoUrl('https://example.com/j.png', on);"
				+ " auth.setEmail('jd@example.com', on); auth.sendVerification(on)");
		assertEvent(app, false, "");
		app.run("name, photo, email, verified, phone = auth.getDisplayName(), auth.getPhotoUrl(), auth.getEmail(),"
				+ " auth.isEmailVerified(), auth.getPhoneNumber()");
		assertEquals("Jane", app.get("name").tojstring());
		assertEquals("https://example.com/j.png", app.get("photo").tojstring());
		assertEquals("jd@example.com", app.get("email").tojstring());
		assertFalse(app.get("verified").toboolean());
		// The email account has no phone number, so the getter gives nil.
		assertTrue(app.get("phone").isnil());

		app.run("auth.updatePassword('newpass1', on)");
		// After updatePassword, the old password must fail and the new one must sign in.
		app.run("auth.signOut(); auth.signIn('jd@example.com', 'secret1', on)");
		assertEvent(app, true, "password is invalid");
		app.run("auth.signIn('jd@example.com', 'newpass1', on)");
		assertEvent(app, false, "");
	}

	@Test
	public void resetPasswordEmailExistsTokenNetworkAndApnsToken() throws Exception {
		LuaApp app = new LuaApp(AUTH + "auth.createAccount('jane@example.com', 'secret1', on)");
		app.run("auth.resetPassword('jane@example.com', on)");
		assertEvent(app, false, "");
		app.run("auth.resetPassword('nobody@example.com', on)");
		assertEvent(app, true, "no user record");
		app.run("auth.doesEmailExist(on, 'jane@example.com')");
		assertTrue(app.get("last.doesEmailExist").toboolean());
		app.run("auth.doesEmailExist(on, 'nobody@example.com')");
		assertFalse(app.get("last.doesEmailExist").toboolean());

		app.run("auth.getRefreshToken(on); uid = auth.getUID()");
		// A JWT's middle, dot-separated part is its payload in URL-safe Base64; the decoded text
		// must contain the user's UID.
		String payload = app.get("last.token").tojstring().split("\\.")[1];
		assertTrue(new String(Base64.decode(payload, Base64.URL_SAFE), "UTF-8").contains(app.get("uid").tojstring()));

		// select('#', ...) counts the values that setAPNSToken returns, and the test expects 0.
		app.run("network = auth.isNetworkAvailable(); apns = select('#', auth.setAPNSToken('abc'))");
		assertTrue(app.get("network").isboolean());
		assertEquals(0, app.get("apns").toint());
	}

	@Test
	public void eachProviderSignsInAndTheSameCredentialGivesTheSameUser() {
		LuaApp app = new LuaApp(AUTH);
		String[] signIns = {"auth.signInWithGoogle('google-id', 'access', on)", "auth.signInWithFacebook('fb', on)",
				"auth.signInWithTwitter('tw', 'secret', on)", "auth.signInWithGithub('gh', on)", "auth.signInWithApple(on)",
				"auth.signInWithCustomToken('custom', on)", "auth.signInWithGameNetwork(on, 'code')"};
		// Each provider signs in twice with the same arguments; the user is not anonymous, and
		// both sign-ins must give the same UID.
		for (String signIn : signIns) {
			app.run("auth.signOut(); " + signIn + "; uid = auth.getUID(); anon = auth.isAnonymous()");
			assertEvent(app, false, "");
			assertFalse(signIn, app.get("anon").toboolean());
			app.run("auth.signOut(); " + signIn + "; again = auth.getUID()");
			assertEquals(signIn, app.get("uid"), app.get("again"));
		}
		app.run("auth.signInAnonymously(on); anon = auth.isAnonymous()");
		assertTrue(app.get("anon").toboolean());
		// An empty Facebook token is refused with a malformed-credential error.
		app.run("auth.signInWithFacebook('', on)");
		assertEvent(app, true, "malformed");
	}

	@Test
	public void phoneNumbersSignInWithTheirCodeOnly() {
		// The setting maps the test number to the one code that signs it in.
		LuaApp app = new LuaApp(AUTH + "auth.sendVerificationCode('+15555550100', on)",
				"firebase.auth.testPhoneNumbers", "+15555550100=123456");
		assertEvent(app, false, "");
		assertFalse(app.get("last.instantSignIn").toboolean());
		app.run("auth.signInWithPhoneNumber('654321', on); signed = auth.isSignedIn()");
		// A wrong code gives an error event and leaves nobody signed in.
		assertEvent(app, true, "");
		assertFalse(app.get("signed").toboolean());
		app.run("auth.signInWithPhoneNumber('123456', on); phone = auth.getPhoneNumber()");
		assertEvent(app, false, "");
		assertEquals("+15555550100", app.get("phone").tojstring());
		// A number without the E.164 form of a leading + and country code is refused.
		app.run("auth.sendVerificationCode('555-0100', on)");
		assertEvent(app, true, "E.164");
	}

	@Test
	public void linkAccountAddsAProviderToTheSignedInUserOnly() {
		LuaApp app = new LuaApp(AUTH + "auth.linkAccount('email', 'jane@example.com', 'secret1', on)");
		// Linking with nobody signed in sends no event, so last stays nil.
		assertTrue(app.get("last").isnil());
		// pcall catches the error that setDisplayName raises when there is no user, and getUID
		// gives nil.
		app.run("ok = pcall(auth.setDisplayName, 'Jane', on); uid = auth.getUID()");
		assertFalse(app.get("ok").toboolean());
		assertTrue(app.get("uid").isnil());

		app.run("auth.signInAnonymously(on); auth.linkAccount('email', 'jane@example.com', 'secret1', on)");
		assertEvent(app, false, "");
		// Linking email turns the anonymous user into a non-anonymous email user; linking Facebook
		// afterwards makes a later Facebook sign-in reach that same account, as its email shows.
		app.run("anon, email = auth.isAnonymous(), auth.getEmail(); auth.linkAccount('facebook.com', 'fb', on)");
		assertFalse(app.get("anon").toboolean());
		assertEquals("jane@example.com", app.get("email").tojstring());
		app.run("auth.signOut(); auth.signInWithFacebook('fb', on); email = auth.getEmail()");
		assertEquals("jane@example.com", app.get("email").tojstring());
	}
}
