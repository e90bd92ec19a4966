// Small working replacement for the Firebase Realtime Database: an in-memory JSON tree per app,
// with writes, value listeners (single and lasting) and queries. Events and write completions
// come on the main thread; goOffline holds the completions until goOnline.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
	/** Stands for a null value in a write. */
	static final Object NULL = new Object();
	private static FirebaseDatabase instance;

	private final FirebaseApp app;
	private final Handler main = new Handler(Looper.getMainLooper());
	private Object root;
	final Map<ValueEventListener, Query> listeners = new IdentityHashMap<>();
	private final Map<ValueEventListener, Object> lastSeen = new IdentityHashMap<>();
	private boolean online = true;
	private final List<Runnable> heldCompletions = new ArrayList<>();

	private FirebaseDatabase(FirebaseApp app) {
		this.app = app;
	}

	public static FirebaseDatabase getInstance() {
		FirebaseApp app = FirebaseApp.getInstance();
		if (app.getOptions().getDatabaseUrl() == null) {
			throw new IllegalStateException("Failed to get FirebaseDatabase instance: Specify DatabaseURL within "
					+ "FirebaseApp or from your getInstance() call.");
		}
		if (instance == null || instance.app != app) {
			instance = new FirebaseDatabase(app);
		}
		return instance;
	}

	public DatabaseReference getReference(String path) {
		return new DatabaseReference(this, join("", path));
	}

	/**
	 * Does nothing here: the tree lives only in memory, whereas Firebase with persistence on keeps
	 * cached data on disk across restarts.
	 */
	public void setPersistenceEnabled(boolean isEnabled) {
	}

	public void goOffline() {
		online = false;
	}

	public void goOnline() {
		online = true;
		for (Runnable completion : heldCompletions) {
			main.post(completion);
		}
		heldCompletions.clear();
	}

	static String join(String path, String child) {
		StringBuilder joined = new StringBuilder();
		for (String segment : (path + "/" + child).split("/")) {
			if (!segment.isEmpty()) {
				joined.append(joined.length() == 0 ? "" : "/").append(segment);
			}
		}
		return joined.toString();
	}

	/** The node at the path below the given node; null where there is none. */
	static Object get(Object node, String path) {
		for (String segment : join("", path).split("/")) {
			if (!segment.isEmpty()) {
				node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
			}
		}
		return node;
	}

	Object get(String path) {
		return get(root, path);
	}

	/** A value as the tree keeps it: maps (lists keyed "0", "1", ...), Long or Double, String, Boolean. */
	static Object normalize(Object value) {
		if (value instanceof Map || value instanceof List) {
			Map<String, Object> node = new TreeMap<>(Query::compareKeys);
			if (value instanceof List) {
				List<?> list = (List<?>) value;
				for (int i = 0; i < list.size(); i++) {
					put(node, String.valueOf(i), normalize(list.get(i)));
				}
			} else {
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
					put(node, String.valueOf(entry.getKey()), normalize(entry.getValue()));
				}
			}
			return node.isEmpty() ? null : node;
		} else if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
		} else if (value == null || value == NULL) {
			return null;
		}
		// Any other object is stored as its toString(), whereas Firebase writes a custom class's
		// public fields and getters as children.
		return value instanceof Boolean ? value : value.toString();
	}

	private static void put(Map<String, Object> node, String key, Object value) {
		if (value != null) {
			node.put(key, value);
		}
	}

	/** The node with the value set at the path, copied along the way so snapshots stay as they were. */
	private static Object set(Object node, String[] segments, int i, Object value) {
		if (i == segments.length) {
			return value;
		}
		Map<String, Object> copy = new TreeMap<>(Query::compareKeys);
		if (node instanceof Map) {
			copy.putAll((Map<String, Object>) node);
		}
		Object child = set(copy.get(segments[i]), segments, i + 1, value);
		copy.remove(segments[i]);
		put(copy, segments[i], child);
		return copy.isEmpty() ? null : copy;
	}

	void write(DatabaseReference ref, Map<String, Object> writes, DatabaseReference.CompletionListener listener) {
		for (Map.Entry<String, Object> entry : writes.entrySet()) {
			String path = entry.getKey();
			root = set(root, path.isEmpty() ? new String[0] : path.split("/"), 0, normalize(entry.getValue()));
		}
		for (Map.Entry<ValueEventListener, Query> entry : new ArrayList<>(listeners.entrySet())) {
			Object value = entry.getValue().evaluate();
			if (!Objects.equals(value, lastSeen.get(entry.getKey()))) {
				lastSeen.put(entry.getKey(), value);
				main.post(() -> entry.getKey().onDataChange(new DataSnapshot(value)));
			}
		}
		if (listener != null) {
			// The error is always null here, so every write reports success, while Firebase can
			// report errors such as permission denied.
			Runnable completion = () -> listener.onComplete(null, ref);
			if (online) {
				main.post(completion);
			} else {
				heldCompletions.add(completion);
			}
		}
	}

	void listen(Query query, ValueEventListener listener, boolean once) {
		Object value = query.evaluate();
		if (!once) {
			listeners.put(listener, query);
			lastSeen.put(listener, value);
		}
		main.post(() -> listener.onDataChange(new DataSnapshot(value)));
	}
}
