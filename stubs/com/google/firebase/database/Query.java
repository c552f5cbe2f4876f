/*
 * Stand-in for com.google.firebase.database.Query: a read of one path of the database stand-in
 * (FirebaseDatabase), ordered by key or by a child's value, optionally cut to its last children.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final String orderChild;
    private final int limitLast;

    Query(FirebaseDatabase database, List<String> path, String orderChild, int limitLast) {
        this.database = database;
        this.path = path;
        this.orderChild = orderChild;
        this.limitLast = limitLast;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, limitLast);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, orderChild, limit);
    }

    /** The whole tree is local here, so there is nothing to keep in step. */
    public void keepSynced(boolean keepSynced) {
    }

    /** Told the current data, then again after every change to it, until removed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.add(new Registration(this, listener, false));
        return listener;
    }

    /** Told the current data once. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.add(new Registration(this, listener, true));
    }

    public void removeEventListener(ValueEventListener listener) {
        database.remove(this, listener);
    }

    /** A plain reference removes the listener from every query at its path, as the real client does. */
    boolean removedBy(Query other) {
        return path.equals(other.path) && (other.orderChild == null && other.limitLast == 0
                || Objects.equals(orderChild, other.orderChild) && limitLast == other.limitLast);
    }

    /** The part of the value that this query sees. */
    Object view(Object value) {
        if (limitLast <= 0 || !(value instanceof Map)) return value;
        Map<String, Object> map = (Map<String, Object>) value;
        List<String> keys = orderedKeys(map);
        Map<String, Object> last = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        for (String key : keys.subList(Math.max(0, keys.size() - limitLast), keys.size())) {
            last.put(key, map.get(key));
        }
        return last;
    }

    DataSnapshot snapshot(Object value) {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        return new DataSnapshot(key, value, value instanceof Map ? orderedKeys((Map<String, Object>) value) : null);
    }

    private List<String> orderedKeys(Map<String, Object> map) {
        List<String> keys = new ArrayList<>(map.keySet());
        if (orderChild != null) {
            keys.sort((a, b) -> {
                int byValue = compareValues(childValue(map.get(a)), childValue(map.get(b)));
                return byValue != 0 ? byValue : FirebaseDatabase.KEY_ORDER.compare(a, b);
            });
        }
        return keys;
    }

    private Object childValue(Object node) {
        for (String part : FirebaseDatabase.split(orderChild)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    /** Firebase's value order: missing, false, true, numbers, text, then objects. */
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    static class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        Object delivered;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }
}
