// Part of the Realtime Database replacement (see FirebaseDatabase): a location in the tree.
package com.google.firebase.database;

import java.util.Map;

public class DatabaseReference extends Query {
	public interface CompletionListener {
		void onComplete(DatabaseError error, DatabaseReference ref);
	}

	DatabaseReference(FirebaseDatabase database, String path) {
		super(database, path);
	}

	public void setValue(Object value, CompletionListener listener) {
		database.write(this, Map.of(path, value == null ? FirebaseDatabase.NULL : value), listener);
	}

	/** Sets each given child (a key or a path below this location), leaving the others. */
	public void updateChildren(Map<String, Object> update, CompletionListener listener) {
		Map<String, Object> writes = new java.util.LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : update.entrySet()) {
			writes.put(FirebaseDatabase.join(path, entry.getKey()),
					entry.getValue() == null ? FirebaseDatabase.NULL : entry.getValue());
		}
		database.write(this, writes, listener);
	}

	public void removeValue(CompletionListener listener) {
		setValue(null, listener);
	}

	public void keepSynced(boolean keepSynced) {
	}
}
