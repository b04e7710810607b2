// Stand-in for the Firebase Realtime Database library, which is not served: one tree of data
// kept in the process. Writes apply at once; listeners and write Tasks hear of them on the main
// thread, as from the real service.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static FirebaseDatabase instance;

    private final Application application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // null or a TreeMap of children; a stored node is never changed, writes copy the path to it
    private Object root;
    private final List<Listening> listenings = new ArrayList<>();
    private long lastPushTime;
    private long pushCount;

    private FirebaseDatabase(Application application) {
        this.application = application;
    }

    /** One database per application object: the process's one on a device, a fresh one per test. */
    public static synchronized FirebaseDatabase getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) instance = new FirebaseDatabase(current);
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    Task<Void> write(Map<List<String>, Object> writes) {
        Object before = root;
        for (Map.Entry<List<String>, Object> write : writes.entrySet()) {
            root = put(root, write.getKey(), 0, write.getValue());
        }
        for (Listening listening : listenings) {
            Object now = read(root, listening.path);
            if (!Objects.equals(read(before, listening.path), now)) deliver(listening, now);
        }
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        mainHandler.post(() -> done.setResult(null));
        return done.getTask();
    }

    void listen(List<String> path, ValueEventListener listener) {
        Listening listening = new Listening(path, listener);
        listenings.add(listening);
        deliver(listening, read(root, path));
    }

    void unlisten(List<String> path, ValueEventListener listener) {
        for (int i = listenings.size() - 1; i >= 0; i--) {
            Listening listening = listenings.get(i);
            if (listening.listener == listener && listening.path.equals(path)) listenings.remove(i);
        }
    }

    /** 20 characters: the time, then a count, so keys sort in the order they were made. */
    String pushKey() {
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime);
        return encode(lastPushTime, 8) + encode(++pushCount, 12);
    }

    private void deliver(final Listening listening, final Object value) {
        mainHandler.post(() -> {
            if (listenings.contains(listening)) listening.listener.onDataChange(new DataSnapshot(value));
        });
    }

    private static Object read(Object node, List<String> path) {
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) return value;
        TreeMap<String, Object> copy = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<String, Object>(Mapping.KEY_ORDER);
        String key = path.get(depth);
        Object child = put(copy.get(key), path, depth + 1, value);
        if (child == null) copy.remove(key);
        else copy.put(key, child);
        return copy.isEmpty() ? null : copy;
    }

    private static String encode(long number, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--, number /= 64) chars[i] = PUSH_CHARS.charAt((int) (number % 64));
        return new String(chars);
    }

    private static final class Listening {
        final List<String> path;
        final ValueEventListener listener;

        Listening(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
