// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database SDK): a
// location in FirebaseDatabase's in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null, null);
    }

    public DatabaseReference push() {
        List<String> child = new ArrayList<>(path);
        child.add(FirebaseDatabase.pushKey());
        return new DatabaseReference(child);
    }

    public String getKey() {
        return key();
    }

    // Each key is a path relative to this location; its value replaces the node there (null
    // removes it). All paths are written together before any listener hears of them.
    public Task<Void> updateChildren(Map<String, Object> update) {
        FirebaseDatabase.write(path, update);
        return new Task<>(null, null);
    }
}
