// Part of the Realtime Database replacement (see FirebaseDatabase): a node's value as Firebase gives
// it: String, Long, Double, Boolean, HashMap, or ArrayList for array-like children; null if none.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataSnapshot {
	private final Object value;

	DataSnapshot(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return export(value);
	}

	/** No node here has a priority, so the export format is the plain value. */
	public Object getValue(boolean useExportFormat) {
		return getValue();
	}

	private static Object export(Object node) {
		if (!(node instanceof Map)) {
			return node;
		}
		Map<?, ?> children = (Map<?, ?>) node;
		int max = -1;
		for (Object key : children.keySet()) {
			if (!key.toString().matches("0|[1-9][0-9]{0,8}")) {
				max = Integer.MAX_VALUE;
				break;
			}
			max = Math.max(max, Integer.parseInt(key.toString()));
		}
		if (max < 2 * children.size()) {
			ArrayList<Object> list = new ArrayList<>();
			for (int i = 0; i <= max; i++) {
				list.add(export(children.get(String.valueOf(i))));
			}
			return list;
		}
		LinkedHashMap<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<?, ?> entry : children.entrySet()) {
			map.put(entry.getKey().toString(), export(entry.getValue()));
		}
		return map;
	}
}
