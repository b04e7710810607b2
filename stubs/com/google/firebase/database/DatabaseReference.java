// Stand-in for the Firebase Realtime Database library, which is not served: a place in the
// in-process tree, to write, push to and listen on.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** pathString may hold several keys split by '/'. */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, join(path, pathString));
    }

    /** A new child whose key sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    /** A bean is stored through its getters, maps, lists and plain values as they are; null removes the node. */
    public Task<Void> setValue(Object value) {
        return database.write(Collections.singletonMap(path, Mapping.toTree(value)));
    }

    /** Writes just the given children (keys may be paths), leaving the others as they are. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(join(path, entry.getKey()), Mapping.toTree(entry.getValue()));
        }
        return database.write(writes);
    }

    /** Hears the node's value now, then after every change at, above or below it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    private static List<String> join(List<String> path, String more) {
        List<String> joined = new ArrayList<>(path);
        for (String key : more.split("/")) {
            if (!key.isEmpty()) joined.add(key);
        }
        return joined;
    }
}
