/*
 * Stand-in for com.google.firebase.database.DataSnapshot: a copy of the data at one place of the
 * database stand-in's tree, as it was when the listener was told.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;
    private final List<String> order;

    DataSnapshot(String key, Object value, List<String> order) {
        this.key = key;
        this.value = value;
        this.order = order;
    }

    public String getKey() {
        return key;
    }

    /** The data at a path below this one, which may be missing. */
    public DataSnapshot child(String path) {
        Object node = value;
        String childKey = key;
        for (String part : FirebaseDatabase.split(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
            childKey = part;
        }
        return new DataSnapshot(childKey, node, node instanceof Map ? new ArrayList<>(((Map<String, ?>) node).keySet()) : null);
    }

    /** The children in the query's order, or in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (order != null) {
            for (String childKey : order) children.add(child(childKey));
        }
        return children;
    }

    public long getChildrenCount() {
        return order == null ? 0 : order.size();
    }

    /** Null when nothing is here; a value of another type fails, as in the real client. */
    public <T> T getValue(Class<T> valueType) {
        if (value == null) return null;
        if (!valueType.isInstance(value)) {
            throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + valueType.getSimpleName());
        }
        return valueType.cast(value);
    }
}
