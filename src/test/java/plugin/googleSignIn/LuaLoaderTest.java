/*
 * Tests the googleSignIn Lua module's flows on a device whose Google account is set by
 * device.googleAccount. The GSI prelude sends every callback into last and defines has, which
 * tells whether a Lua list holds an item and treats a nil list as empty. signIn is checked with
 * options from init, with positional arguments and with a table. silentSignIn, getCurrentUser,
 * signOut and disconnect depend on an earlier signIn in the same app, and requestScope depends on
 * device.consent. ExampleLauncher.started holds the intents the app started, so an empty list
 * shows that no sign-in screen was opened.
 */
package plugin.googleSignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import launcher.ExampleLauncher;
import plugin.LuaApp;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	private static final String GSI = "gsi = require 'plugin.googleSignIn'\nfunction on(e) last = e end\n"
			+ "function has(list, item) for _, v in ipairs(list or {}) do if v == item then return true end end return false end\n";
	private static final String ACCOUNT = "jane.doe@example.com";
	private static final String DRIVE = "https://www.googleapis.com/auth/drive";

	private static LuaApp signedIn(String lua) {
		// signedIn gives the app the test account; apps built with new LuaApp(GSI + ...) alone
		// have no account.
		return new LuaApp(GSI + lua, "device.googleAccount", ACCOUNT);
	}

	@Test
	public void initSetsTheOptionsThatSignInWithAListenerUses() {
		LuaApp app = signedIn("gsi.init({android = {clientId = 'web-client', serverClientId = 'server', scopes = {'" + DRIVE
				+ "'}}})\ngsi.signIn(on)");
		assertEquals("signed in", app.get("last.status").tojstring());
		assertEquals(ACCOUNT, app.get("last.email").tojstring());
		assertEquals("Jane", app.get("last.givenName").tojstring());
		assertEquals("Doe", app.get("last.familyName").tojstring());
		assertTrue(app.get("last.userId").isstring());
		assertTrue(app.get("last.idToken").isstring());
		assertTrue(app.get("last.accessToken").isstring());
		assertTrue(app.get("last.serverAuthCode").isstring());
		app.run("drive = has(last.scopes, '" + DRIVE + "')");
		assertTrue(app.get("drive").toboolean());
	}

	@Test
	public void signInTakesItsArgumentsOrATableAndCancelsWithoutAnAccount() {
		// With no account on the device, sign-in ends with status cancelled rather than an error.
		LuaApp noAccount = new LuaApp(GSI + "gsi.signIn('client', nil, nil, on)");
		assertEquals("cancelled", noAccount.get("last.status").tojstring());

		LuaApp app = signedIn("gsi.signIn('client', 'example.com', {'" + DRIVE + "'}, on)");
		assertEquals("signed in", app.get("last.status").tojstring());
		assertTrue(app.get("last.idToken").isstring());
		// The table form uses the keys clientID, scopes, serverClientID and listener, and passing
		// serverClientID is what yields a serverAuthCode.
		app.run("last = nil; gsi.signIn({clientID = 'client', scopes = {'" + DRIVE + "'}, serverClientID = 'server', listener = on})");
		assertEquals("signed in", app.get("last.status").tojstring());
		assertTrue(app.get("last.serverAuthCode").isstring());
		// A bare signIn(on) after earlier sign-ins still succeeds.
		app.run("last = nil; gsi.signIn(on)");
		assertEquals("signed in", app.get("last.status").tojstring());
	}

	@Test
	public void silentSignInNeedsAnEarlierSignIn() {
		// Silent sign-in before any interactive sign-in reports an error.
		LuaApp app = signedIn("gsi.silentSignIn('client', nil, nil, on)");
		assertTrue(app.get("last.isError").toboolean());
		app.run("gsi.signIn('client', nil, nil, on)");
		// started is cleared after the interactive sign-in, so the later isEmpty check covers only
		// the silent call.
		ExampleLauncher.started.clear();
		app.run("last = nil; gsi.silentSignIn('client', nil, nil, on)");
		assertEquals("signed in", app.get("last.status").tojstring());
		assertEquals(ACCOUNT, app.get("last.email").tojstring());
		assertTrue(ExampleLauncher.started.isEmpty());
	}

	@Test
	public void getCurrentUserSignOutAndDisconnect() {
		LuaApp app = signedIn("gsi.getCurrentUser(on)");
		// Before any sign-in, getCurrentUser reports "not signed in" and signOut reports "could
		// not connect".
		assertEquals("not signed in", app.get("last.error").tojstring());
		app.run("gsi.signOut(on)");
		assertEquals("could not connect", app.get("last.error").tojstring());

		app.run("gsi.signIn('client', nil, nil, on)");
		app.run("gsi.getCurrentUser(on)");
		assertEquals(ACCOUNT, app.get("last.email").tojstring());
		app.run("gsi.signOut(on)");
		assertEquals("signed out", app.get("last.status").tojstring());
		app.run("gsi.getCurrentUser(on)");
		assertEquals("not signed in", app.get("last.error").tojstring());

		app.run("gsi.signIn('client', nil, nil, on)");
		app.run("gsi.disconnect(on)");
		assertEquals("disconnected", app.get("last.status").tojstring());
	}

	@Test
	public void requestScopeGrantsTheGivenScopesUnlessTheUserRefuses() {
		LuaApp app = signedIn("gsi.signIn('client', nil, nil, on)");
		app.run("gsi.requestScope(on, {scopes = {'" + DRIVE + "', 'https://www.googleapis.com/auth/calendar'}})");
		assertEquals("scope request successful", app.get("last.status").tojstring());
		app.run("drive, calendar = has(last.scopes, '" + DRIVE + "'), has(last.scopes, 'https://www.googleapis.com/auth/calendar')");
		assertTrue(app.get("drive").toboolean());
		assertTrue(app.get("calendar").toboolean());

		// Setting device.consent to deny makes the next scope request come back as canceled
		// instead of granted.
		System.setProperty("device.consent", "deny");
		app.run("gsi.requestScope(on, {scopes = {'https://www.googleapis.com/auth/tasks'}})");
		assertEquals("scope request canceled", app.get("last.status").tojstring());
	}

	@Test
	public void withoutPlayServicesNothingIsReported() {
		// With device.playServices set to false, none of the five calls reaches the listener or
		// starts an activity, and no Lua error is recorded.
		LuaApp app = new LuaApp(GSI + "gsi.signIn('client', nil, nil, on); gsi.silentSignIn(on);"
				+ " gsi.signOut(on); gsi.disconnect(on); gsi.requestScope(on, {scopes = {'" + DRIVE + "'}})",
				"device.googleAccount", ACCOUNT, "device.playServices", "false");
		assertTrue(app.get("last").isnil());
		assertTrue(ExampleLauncher.started.isEmpty());
		assertFalse(app.error() != null);
	}
}
