// Stand-in for Firebase Realtime Database (com.google.firebase.database): one JSON tree in memory,
// listeners called on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    // The whole tree: null (empty) or a TreeMap; leaves are String, Long, Double or Boolean.
    private Object root;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, join(new ArrayList<String>(), path));
    }

    // ---- listeners ----

    void addListener(Query query, ValueEventListener listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        deliver(registration);
    }

    void addSingleListener(Query query, final ValueEventListener listener) {
        final DataSnapshot snapshot = snapshot(query);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    void removeListener(Query query, ValueEventListener listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.query.path.equals(query.path)) {
                registrations.remove(registration);
            }
        }
    }

    private void deliver(final Registration registration) {
        final DataSnapshot snapshot = snapshot(registration.query);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (registrations.contains(registration)) {
                    registration.listener.onDataChange(snapshot);
                }
            }
        });
    }

    // ---- reads ----

    DataSnapshot snapshot(Query query) {
        Object value = root;
        for (String segment : query.path) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(segment) : null;
        }
        value = copy(value);
        // orderByChild alone does nothing here; Firebase would sort the children by that child's
        // value.
        if (query.orderByChild != null && query.equalTo != null) {
            value = filter(value, query.orderByChild, query.equalTo);
        }
        String key = query.path.isEmpty() ? null : query.path.get(query.path.size() - 1);
        return new DataSnapshot(key, value);
    }

    private static Object filter(Object value, String childKey, String equalTo) {
        if (!(value instanceof Map)) {
            return null;
        }
        Map<String, Object> result = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = entry.getValue();
            if (child instanceof Map && equalTo.equals(((Map<?, ?>) child).get(childKey))) {
                result.put((String) entry.getKey(), child);
            }
        }
        return result.isEmpty() ? null : result;
    }

    // ---- writes ----

    /** Stores each value (null removes) at its path, then notifies the listeners the writes touch. */
    Task<Void> write(Map<List<String>, Object> writes) {
        for (Map.Entry<List<String>, Object> write : writes.entrySet()) {
            // Keys are not checked for the characters Firebase forbids (. # $ [ ]), and the write
            // finishes at once, not after a server reply.
            root = setAt(root, write.getKey(), 0, toTree(write.getValue()));
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            for (List<String> path : writes.keySet()) {
                if (related(registration.query.path, path)) {
                    // The listener gets the value again on any write touching its path, even when
                    // the value is unchanged; Firebase raises a value event only when the data at
                    // the location changes.
                    deliver(registration);
                    break;
                }
            }
        }
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    private static Object setAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>();
        String key = path.get(index);
        Object child = setAt(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /** True when one path is the other or lies below it. */
    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    /** Turns a value given to setValue/updateChildren into tree form (null when it holds nothing). */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<String, Object> map = new TreeMap<>();
        try {
            // A List is not stored by index as Firebase does; it falls to the getter path below,
            // so a list of two items is stored as {empty: false}.
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    putIfNotNull(map, String.valueOf(entry.getKey()), toTree(entry.getValue()));
                }
            } else {
                // Every public getter and is-getter is stored; no @Exclude or @PropertyName
                // annotation is consulted, as Firebase would do.
                for (Method method : value.getClass().getMethods()) {
                    String name = method.getName();
                    if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                            || name.equals("getClass")) {
                        continue;
                    }
                    String property = null;
                    if (name.startsWith("get") && name.length() > 3 && method.getReturnType() != void.class) {
                        property = propertyName(name.substring(3));
                    } else if (name.startsWith("is") && name.length() > 2
                            && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                        property = propertyName(name.substring(2));
                    }
                    if (property != null) {
                        method.setAccessible(true);
                        putIfNotNull(map, property, toTree(method.invoke(value)));
                    }
                }
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        putIfNotNull(map, field.getName(), toTree(field.get(value)));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot store " + value.getClass().getName(), e);
        }
        return map.isEmpty() ? null : map;
    }

    private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /** "UserUid" -> "userUid". */
    static String propertyName(String nameAfterPrefix) {
        return Character.toLowerCase(nameAfterPrefix.charAt(0)) + nameAfterPrefix.substring(1);
    }

    /** Deep copy of a tree value (maps are copied, leaves are immutable). */
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> result = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            result.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return result;
    }

    /** base + the segments of path ("a/b" -> a, b; empty segments dropped). */
    static List<String> join(List<String> base, String path) {
        List<String> result = new ArrayList<>(base);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                result.add(segment);
            }
        }
        return result;
    }

    private static class Registration {
        final Query query;
        final ValueEventListener listener;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
