// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database SDK): an
// immutable copy of a node, its children in query order.
package com.google.firebase.database;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private static final Gson gson = new Gson();

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    // Long, Double, String, Boolean, Map<String, Object> or null.
    public Object getValue() {
        return value;
    }

    // Maps the node's keys onto the class's fields of the same name.
    public <T> T getValue(Class<T> valueType) {
        if (value == null) return null;
        try {
            return gson.fromJson(gson.toJsonTree(value), valueType);
        } catch (RuntimeException e) {
            throw new DatabaseException("Can't convert " + value + " to " + valueType.getName(), e);
        }
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
