/*
 * Exercises the firebaseStorage Lua module against a bucket kept in a new temporary directory,
 * which each app gets through firebase.storage.dir. Every callback goes through on into the global
 * last, so after each call the test reads last.isError, last.error or last.downloadURL. The tests
 * cover the round trip of upload, download URL, download and delete; errors for a missing local
 * file or object; and init after another Firebase plugin's init.
 */
package plugin.firebaseStorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import plugin.LuaApp;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	private static final String STORAGE = "storage = require 'plugin.firebaseStorage'\n"
			+ "function on(e) last = e end\n";

	private LuaApp app(String lua) throws Exception {
		// Each app gets a fresh directory, so objects written by one test never appear in another.
		return new LuaApp(STORAGE + lua, "firebase.storage.dir", Files.createTempDirectory("bucket").toString());
	}

	@Test
	public void uploadDownloadUrlDownloadAndDelete() throws Exception {
		File local = File.createTempFile("local", ".txt");
		Files.write(local.toPath(), "hello".getBytes("UTF-8"));
		File copy = new File(local.getParent(), local.getName() + ".copy");
		LuaApp app = app("ok = storage.init('gs://plugins-example.appspot.com')\n"
				+ "storage.upload('" + local + "', 'docs/hello.txt', on)");
		assertTrue(app.get("ok").toboolean());
		assertFalse(app.get("last.isError").toboolean());
		String url = app.get("last.downloadURL").tojstring();
		// The download URL's path is a file in the bucket directory, and reading it proves that
		// the upload stored the same bytes.
		assertArrayEquals("hello".getBytes("UTF-8"), Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()));

		app.run("storage.getDownloadURL('docs/hello.txt', on)");
		assertEquals(url, app.get("last.downloadURL").tojstring());
		app.run("storage.download('docs/hello.txt', '" + copy + "', on)");
		assertFalse(app.get("last.isError").toboolean());
		assertArrayEquals("hello".getBytes("UTF-8"), Files.readAllBytes(copy.toPath()));

		app.run("storage.delete('docs/hello.txt', on)");
		assertFalse(app.get("last.isError").toboolean());
		// After the delete, the same download must fail with a message containing "does not
		// exist".
		app.run("storage.download('docs/hello.txt', '" + copy + "', on)");
		assertTrue(app.get("last.isError").toboolean());
		assertTrue(app.get("last.error").tojstring().contains("does not exist"));
	}

	@Test
	public void missingLocalFileOrObjectGiveErrors() throws Exception {
		LuaApp app = app("storage.init('gs://plugins-example.appspot.com')\n"
				+ "storage.upload('/no/such/file.txt', 'x.txt', on)");
		assertTrue(app.get("last.isError").toboolean());
		// last is reset first, so the check cannot pass on the upload error from the line before.
		app.run("last = nil; storage.getDownloadURL('x.txt', on)");
		assertTrue(app.get("last.isError").toboolean());
		assertTrue(app.get("last.error").tojstring().contains("does not exist"));
	}

	@Test
	public void initWorksAfterAnotherPluginsInit() throws Exception {
		File local = File.createTempFile("local", ".txt");
		// firebaseAuth's init runs first, and storage.init must still return true and allow
		// uploads.
		LuaApp app = app("require('plugin.firebaseAuth').init()\n"
				+ "ok = storage.init('gs://plugins-example.appspot.com'); storage.upload('" + local + "', 'a.txt', on)");
		assertTrue(app.get("ok").toboolean());
		assertFalse(app.get("last.isError").toboolean());
	}
}
