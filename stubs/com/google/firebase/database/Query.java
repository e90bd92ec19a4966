// Part of the Realtime Database replacement (see FirebaseDatabase): a node's children ordered,
// bounded and limited in Firebase's documented order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
	private static final int BY_PRIORITY = 0, BY_KEY = 1, BY_VALUE = 2, BY_CHILD = 3;
	private static final int START_AT = 0, START_AFTER = 1, END_AT = 2, END_BEFORE = 3, EQUAL_TO = 4;

	final FirebaseDatabase database;
	final String path;
	private int order = -1;
	private String orderChild;
	/** The bounds set, by kind: START_AT, START_AFTER, END_AT, END_BEFORE, EQUAL_TO. */
	private final Map<Integer, Object> bounds = new HashMap<>();
	private int first = -1, last = -1;

	Query(FirebaseDatabase database, String path) {
		this.database = database;
		this.path = path;
	}

	private Query copy() {
		Query q = new Query(database, path);
		q.order = order;
		q.orderChild = orderChild;
		q.bounds.putAll(bounds);
		q.first = first;
		q.last = last;
		return q;
	}

	private Query ordered(int by, String child) {
		if (order >= 0) {
			throw new IllegalArgumentException("You can't combine multiple orderBy calls!");
		}
		Query q = copy();
		q.order = by;
		q.orderChild = child;
		return q;
	}

	public Query orderByPriority() {
		return ordered(BY_PRIORITY, null);
	}

	public Query orderByKey() {
		return ordered(BY_KEY, null);
	}

	public Query orderByValue() {
		return ordered(BY_VALUE, null);
	}

	public Query orderByChild(String child) {
		return ordered(BY_CHILD, child);
	}

	public Query limitToFirst(int limit) {
		Query q = copy();
		// Unlike Firebase, which throws for a limit below 1 or when a limit is already set, this
		// accepts any number, and a second call of the same kind replaces the first.
		q.first = limit;
		return q;
	}

	public Query limitToLast(int limit) {
		Query q = copy();
		q.last = limit;
		return q;
	}

	public Query startAt(String value) {
		return bound(START_AT, value);
	}

	public Query startAt(double value) {
		return bound(START_AT, value);
	}

	public Query startAt(boolean value) {
		return bound(START_AT, value);
	}

	public Query startAfter(String value) {
		return bound(START_AFTER, value);
	}

	public Query startAfter(double value) {
		return bound(START_AFTER, value);
	}

	public Query startAfter(boolean value) {
		return bound(START_AFTER, value);
	}

	public Query endAt(String value) {
		return bound(END_AT, value);
	}

	public Query endAt(double value) {
		return bound(END_AT, value);
	}

	public Query endAt(boolean value) {
		return bound(END_AT, value);
	}

	public Query endBefore(String value) {
		return bound(END_BEFORE, value);
	}

	public Query endBefore(double value) {
		return bound(END_BEFORE, value);
	}

	public Query endBefore(boolean value) {
		return bound(END_BEFORE, value);
	}

	public Query equalTo(String value) {
		return bound(EQUAL_TO, value);
	}

	public Query equalTo(double value) {
		return bound(EQUAL_TO, value);
	}

	public Query equalTo(boolean value) {
		return bound(EQUAL_TO, value);
	}

	private Query bound(int kind, Object value) {
		Query q = copy();
		// A bound of the same kind replaces the earlier one and all kinds combine, whereas
		// Firebase throws when a start, end or equalTo bound is set twice.
		q.bounds.put(kind, value instanceof Double ? FirebaseDatabase.normalize(value) : value);
		return q;
	}

	public void addValueEventListener(ValueEventListener listener) {
		database.listen(this, listener, false);
	}

	public void addListenerForSingleValueEvent(ValueEventListener listener) {
		database.listen(this, listener, true);
	}

	public void removeEventListener(ValueEventListener listener) {
		database.listeners.remove(listener);
	}

	/** The query's result from the tree: the node, or its selected children in order. */
	Object evaluate() {
		Object node = database.get(path);
		if (order < 0 && first < 0 && last < 0 || !(node instanceof Map)) {
			return node;
		}
		List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
		Comparator<Map.Entry<String, Object>> byKey = (a, b) -> compareKeys(a.getKey(), b.getKey());
		Comparator<Map.Entry<String, Object>> comparator = order == BY_KEY || order == BY_PRIORITY || order < 0 ? byKey
				: Comparator.<Map.Entry<String, Object>, Object>comparing(this::sortValue, Query::compareValues).thenComparing(byKey);
		children.sort(comparator);
		List<Map.Entry<String, Object>> selected = new ArrayList<>();
		for (Map.Entry<String, Object> child : children) {
			if (withinBounds(sortValue(child))) {
				selected.add(child);
			}
		}
		if (first >= 0 && selected.size() > first) {
			selected = selected.subList(0, first);
		}
		if (last >= 0 && selected.size() > last) {
			selected = selected.subList(selected.size() - last, selected.size());
		}
		if (selected.isEmpty()) {
			return null;
		}
		Map<String, Object> result = new LinkedHashMap<>();
		for (Map.Entry<String, Object> child : selected) {
			result.put(child.getKey(), child.getValue());
		}
		return result;
	}

	private boolean withinBounds(Object value) {
		for (Map.Entry<Integer, Object> bound : bounds.entrySet()) {
			int c = compare(value, bound.getValue());
			int kind = bound.getKey();
			if (kind == START_AT ? c < 0 : kind == START_AFTER ? c <= 0 : kind == END_AT ? c > 0 : kind == END_BEFORE ? c >= 0 : c != 0) {
				return false;
			}
		}
		return true;
	}

	/** What a child is ordered and bounded by: its key, its value, a child's value, or its priority (none). */
	private Object sortValue(Map.Entry<String, Object> child) {
		switch (order) {
			case BY_KEY: return child.getKey();
			case BY_VALUE: return child.getValue();
			case BY_CHILD: return FirebaseDatabase.get(child.getValue(), orderChild);
			// No node has a priority here, so under orderByPriority every child sorts as null and
			// ties fall to key order, as Firebase orders children that have no priority.
			default: return null;
		}
	}

	private int compare(Object value, Object bound) {
		return order == BY_KEY ? compareKeys((String) value, String.valueOf(bound)) : compareValues(value, bound);
	}

	/** Keys that are 32-bit integers first, by number; then the others as strings. */
	static int compareKeys(String a, String b) {
		Integer x = asInt(a), y = asInt(b);
		if (x != null && y != null) {
			return Integer.compare(x, y);
		}
		return x != null ? -1 : y != null ? 1 : a.compareTo(b);
	}

	private static Integer asInt(String key) {
		try {
			return key.matches("-?(0|[1-9][0-9]*)") ? Integer.valueOf(key) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** null, false, true, numbers, strings, then objects. */
	static int compareValues(Object a, Object b) {
		int ra = rank(a), rb = rank(b);
		if (ra != rb) {
			return Integer.compare(ra, rb);
		}
		switch (ra) {
			case 3: return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
			case 4: return ((String) a).compareTo((String) b);
			default: return 0;
		}
	}

	private static int rank(Object v) {
		return v == null ? 0 : Boolean.FALSE.equals(v) ? 1 : Boolean.TRUE.equals(v) ? 2
				: v instanceof Number ? 3 : v instanceof String ? 4 : 5;
	}
}
