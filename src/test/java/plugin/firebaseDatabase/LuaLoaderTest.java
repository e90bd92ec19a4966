/*
 * Exercises the firebaseDatabase Lua API through LuaApp: values are set and then read back through
 * get callbacks that store e.data in globals. DB defines on, which keeps the latest event, and
 * keys, which returns a table's keys sorted and comma-joined so that query results compare as
 * strings. The tests cover round trips of each Lua type, update and delete, get query options,
 * listeners, offline writes and calls made before init.
 */
package plugin.firebaseDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plugin.LuaApp;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	private static final String DB = "db = require 'plugin.firebaseDatabase'; db.init()\n"
			+ "function on(e) last = e end\n"
			+ "function keys(t) local s = {} for k in pairs(t or {}) do s[#s + 1] = k end table.sort(s)"
			+ " return table.concat(s, ',') end\n";

	@Test
	public void setThenGetGivesBackEachKindOfValue() {
		// 'l' is a Lua array that comes back indexed from 1; 'd/l' writes a child path after d is
		// set, so d holds both m and l.
		LuaApp app = new LuaApp(DB + "db.set('s', 'text'); db.set('n', 5); db.set('b', true); db.set('l', {10, 20});"
				+ " db.set('t', {name = 'x', inner = {y = 2}}, on)\n"
				+ " db.set('d', {m = {x = {y = {z = 1}}}}); db.set('d/l', {'a', 'b'})\n"
				+ "got = {}; for _, k in ipairs{'s', 'n', 'b', 'l', 't', 'd'} do db.get(k, function(e) got[k] = e.data end) end");
		assertFalse(app.get("last.isError").toboolean());
		assertEquals("text", app.get("got.s").tojstring());
		assertEquals("string", app.get("got.s").typename());
		assertEquals(5, app.get("got.n").toint());
		assertEquals("number", app.get("got.n").typename());
		assertTrue(app.get("got.b").toboolean());
		assertEquals(20, app.get("got.l").get(2).toint());
		assertEquals("x", app.get("got.t.name").tojstring());
		assertEquals(2, app.get("got.t.inner.y").toint());
		assertEquals(1, app.get("got.d.m.x.y.z").toint());
		assertEquals("b", app.get("got.d.l").get(2).tojstring());
	}

	@Test
	public void updateChangesOnlyTheGivenChildrenAndDeleteRemovesTheNode() {
		LuaApp app = new LuaApp(DB + "db.set('u', {a = 1, b = 2}); db.update('u', {b = 3, c = 4}, on)\n"
				+ "db.get('u', function(e) u = e.data end)");
		// The update keeps a, overwrites b with 3 and adds c.
		assertFalse(app.get("last.isError").toboolean());
		assertEquals(1, app.get("u.a").toint());
		assertEquals(3, app.get("u.b").toint());
		assertEquals(4, app.get("u.c").toint());

		app.run("db.delete('u', on); db.get('u', function(e) gone = e end)");
		assertFalse(app.get("last.isError").toboolean());
		assertTrue(app.get("gone.isError").toboolean());
		// Reading the deleted node gives an error event with the text no data.
		assertEquals("no data", app.get("gone.error").tojstring());
	}

	@Test
	public void getOptionsOrderBoundAndLimitTheChildren() {
		LuaApp app = new LuaApp(DB + "db.set('p', {alice = {score = 3}, bob = {score = 1}, carol = {score = 2}, dave = {score = 5}})\n"
				+ "db.set('v', {a = 3, b = 1, c = 2})\n"
				+ "r = {}\n"
				+ "function q(name, path, options) db.get(path, function(e) r[name] = keys(e.data) end, options) end\n"
				+ "q('child', 'p', {sort = 'byChild', sortChild = 'score', limitedToFirst = 2})\n"
				+ "q('key', 'p', {sort = 'byKey', startingAtValue = 'bob', endingBeforeValue = 'dave'})\n"
				+ "q('last', 'v', {sort = 'byValue', limitedToLast = 1})\n"
				+ "q('equal', 'v', {sort = 'byValue', equalToValue = 2})\n"
				+ "q('after', 'v', {sort = 'byValue', startingAfterValue = 1})\n"
				+ "q('atMost', 'v', {sort = 'byValue', endingAtValue = 2})");
		// byChild on score orders bob 1, carol 2, alice 3, dave 5, and limitedToFirst = 2 keeps
		// bob and carol; byKey from bob up to but not including dave also keeps bob and carol.
		assertEquals("bob,carol", app.get("r.child").tojstring());
		assertEquals("bob,carol", app.get("r.key").tojstring());
		// In v the values order b 1, c 2, a 3: limitedToLast = 1 keeps a, equalTo 2 keeps c,
		// startingAfter 1 keeps c and a, and endingAt 2 keeps b and c; keys() sorts names, so the
		// result is a,c.
		assertEquals("a", app.get("r.last").tojstring());
		assertEquals("c", app.get("r.equal").tojstring());
		assertEquals("a,c", app.get("r.after").tojstring());
		assertEquals("b,c", app.get("r.atMost").tojstring());
	}

	@Test
	public void startListenerReportsEachChangeUntilStopped() {
		// The listener reports the current value 1 when it starts and 2 on the next set; after
		// stopListener the set to 3 is not seen, so seen has two entries.
		LuaApp app = new LuaApp(DB + "db.set('c', 1); seen = {}\n"
				+ "db.startListener('c', function(e) seen[#seen + 1] = e.data end, {sort = 'byKey'})");
		app.run("db.set('c', 2)");
		app.run("db.stopListener(); db.set('c', 3)");
		assertEquals(2, app.get("seen").length());
		assertEquals(1, app.get("seen").get(1).toint());
		assertEquals(2, app.get("seen").get(2).toint());

		// A listener on a nested node delivers the whole subtree, including the array child.
		app.run("db.set('d', {m = {x = {y = {z = 1}}}}); db.set('d/l', {'a', 'b'}); db.startListener('d', function(e) d = e.data end)");
		assertEquals(1, app.get("d.m.x.y.z").toint());
		assertEquals("b", app.get("d.l").get(2).tojstring());
	}

	@Test
	public void offlineWritesCompleteWhenBackOnline() {
		// While offline the write's callback does not run; once back online the write completes
		// without error.
		LuaApp app = new LuaApp(DB + "db.setPersistenceEnabled(true); db.setKeepSynced('o', true)\n"
				+ "db.setOnline(false); db.set('o', 1, function(e) done = e end)");
		assertTrue(app.get("done").isnil());
		app.run("db.setOnline(true)");
		assertFalse(app.get("done.isError").toboolean());
	}

	@Test
	public void callsBeforeInitRaiseAnError() {
		// Without init, set raises an error, so pcall returns false.
		LuaApp app = new LuaApp("db = require 'plugin.firebaseDatabase'; ok = pcall(db.set, 'a', 1)");
		assertFalse(app.get("ok").toboolean());
	}
}
