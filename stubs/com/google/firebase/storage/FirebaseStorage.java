// Small working replacement for Firebase Storage: the folder named by the system property
// firebase.storage.dir (default target/storage) stands for the bucket; objects are its files.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
	public static final String FOLDER_SETTING = "firebase.storage.dir";

	final FirebaseApp app;

	private FirebaseStorage(FirebaseApp app) {
		this.app = app;
	}

	public static FirebaseStorage getInstance() {
		return new FirebaseStorage(FirebaseApp.getInstance());
	}

	File folder() {
		return new File(System.getProperty(FOLDER_SETTING, "target/storage"));
	}

	/** The bucket's root. */
	public StorageReference getReference() {
		return new StorageReference(this, "");
	}

	/** A reference from a gs://bucket/path URL. */
	public StorageReference getReferenceFromUrl(String url) {
		if (url == null || !url.startsWith("gs://")) {
			throw new IllegalArgumentException("The storage Uri could not be parsed.");
		}
		String rest = url.substring(5);
		int slash = rest.indexOf('/');
		return new StorageReference(this, slash < 0 ? "" : rest.substring(slash + 1));
	}
}
