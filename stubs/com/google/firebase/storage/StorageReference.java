// Part of the Storage replacement (see FirebaseStorage): an object's path in the bucket.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
	private final FirebaseStorage storage;
	private final String path;

	StorageReference(FirebaseStorage storage, String path) {
		this.storage = storage;
		this.path = path;
	}

	public StorageReference child(String pathString) {
		String child = pathString.replaceAll("^/+|/+$", "");
		return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
	}

	private File object() {
		return new File(storage.folder(), path);
	}

	private static FirebaseException notFound() {
		return new FirebaseException("Object does not exist at location.");
	}

	/** Stores what the Uri (a content:// or file: Uri) gives. */
	public UploadTask putFile(Uri uri) {
		// Firebase Storage uploads in the background, but this copies on the calling thread, so
		// the task is already complete when returned.
		try (InputStream in = storage.app.getApplicationContext().getContentResolver().openInputStream(uri)) {
			object().getParentFile().mkdirs();
			Files.copy(in, object().toPath(), StandardCopyOption.REPLACE_EXISTING);
			return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
		} catch (Exception e) {
			return new UploadTask(Tasks.forException(new FirebaseException("An unknown error occurred: " + e)));
		}
	}

	/** Writes the object's bytes to the file the Uri names. */
	public FileDownloadTask getFile(Uri destination) {
		if (!object().isFile()) {
			return new FileDownloadTask(Tasks.forException(notFound()));
		}
		try (OutputStream out = storage.app.getApplicationContext().getContentResolver().openOutputStream(destination)) {
			Files.copy(object().toPath(), out);
			return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot()));
		} catch (Exception e) {
			return new FileDownloadTask(Tasks.forException(new FirebaseException("An unknown error occurred: " + e)));
		}
	}

	/** The stored object's file: Uri. */
	public Task<Uri> getDownloadUrl() {
		// Firebase Storage gives an https download URL, but this gives the local file's Uri.
		return object().isFile() ? Tasks.forResult(Uri.fromFile(object().getAbsoluteFile()))
				: Tasks.forException(notFound());
	}

	public Task<Void> delete() {
		return object().isFile() && object().delete() ? Tasks.forResult(null) : Tasks.forException(notFound());
	}
}
