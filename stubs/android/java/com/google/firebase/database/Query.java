// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database SDK): a path with an
// optional child ordering and an equalTo filter, evaluated against FirebaseDatabase's in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each builder call returns a new Query that keeps the same path, and result() reads the node and,
 * when ordered or filtered, gathers the matching children into an insertion-ordered map. Unlike
 * the SDK, which can also filter on strings, equalTo here takes only a double or a boolean.
 */
public class Query {

    final List<String> path;
    private final List<String> orderBy;
    private final Object equal;

    Query(List<String> path, List<String> orderBy, Object equal) {
        this.path = path;
        this.orderBy = orderBy;
        this.equal = equal;
    }

    public Query orderByChild(String child) {
        return new Query(path, FirebaseDatabase.split(child), equal);
    }

    public Query equalTo(double value) {
        return new Query(path, orderBy, value);
    }

    public Query equalTo(boolean value) {
        return new Query(path, orderBy, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.addListener(this, listener, null, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.addListener(this, listener, null, false);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.addListener(this, null, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.removeListener(path, listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    // The node at the path; when ordered or filtered, its matching children in query order (by
    // the ordering child's value, then by key), or null when none match.
    @SuppressWarnings("unchecked")
    Object result() {
        Object node = FirebaseDatabase.read(path);
        if (orderBy == null && equal == null) return node;
        if (!(node instanceof Map)) return equal == null ? node : null;
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            Object v = orderValue(e.getValue());
            if (equal == null || (v != null && FirebaseDatabase.compareValues(v, equal) == 0)) children.add(e);
        }
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = FirebaseDatabase.compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
                return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
            }
        });
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) out.put(e.getKey(), e.getValue());
        return out.isEmpty() ? null : out;
    }

    private Object orderValue(Object child) {
        if (orderBy == null) return child;
        for (String key : orderBy) {
            child = child instanceof Map ? ((Map<?, ?>) child).get(key) : null;
        }
        return child;
    }
}
