// Stand-in for Firebase Realtime Database's reference (com.google.firebase.database.DatabaseReference).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(database, FirebaseDatabase.join(this.path, path));
    }

    /** Replaces this node; null removes it. Beans are stored by their properties. */
    public Task<Void> setValue(Object value) {
        return database.write(Collections.<List<String>, Object>singletonMap(path, value));
    }

    /** Sets each key (a child path) to its value; a null value removes that key. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            // Overlapping keys such as "a" and "a/b" are applied one after the other here;
            // Firebase rejects such an update.
            writes.put(FirebaseDatabase.join(path, entry.getKey()), entry.getValue());
        }
        return database.write(writes);
    }
}
