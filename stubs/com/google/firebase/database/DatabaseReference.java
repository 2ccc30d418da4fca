// Stand-in for Firebase Realtime Database's DatabaseReference (not served here): writes into the
// in-process tree of Query. Values are stored as Firebase stores them: strings, booleans, Long and
// Double numbers, maps, and model objects by their fields; null removes.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path, null, null);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference child(String childPath) {
        List<String> p = new ArrayList<>(path);
        p.addAll(split(childPath));
        return new DatabaseReference(p);
    }

    // Eight characters of time (made to grow by at least 1 ms per key, so keys sort in push order)
    // and twelve random ones, in characters that sort in ASCII order.
    public DatabaseReference push() {
        char[] key = new char[20];
        synchronized (random) {
            long t = lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime + 1);
            for (int i = 7; i >= 0; i--, t >>>= 6) key[i] = PUSH_CHARS.charAt((int) (t & 63));
            for (int i = 8; i < 20; i++) key[i] = PUSH_CHARS.charAt(random.nextInt(64));
        }
        return child(new String(key));
    }

    public Task<Void> setValue(Object value) {
        write(path, toTree(value));
        // The task is already complete when returned; Firebase's task completes only once the
        // server has accepted the write.
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        onMain(() -> listener.onComplete(null, this));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    private static Object toTree(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Double) return v;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        TreeMap<String, Object> m = new TreeMap<>();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), toTree(e.getValue()));
        } else {
            // Reads declared fields directly, private ones too, and skips inherited ones; Firebase
            // reads public getters and public fields, inherited ones included.
            for (Field f : v.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || f.isSynthetic()) continue;
                f.setAccessible(true);
                try {
                    m.put(f.getName(), toTree(f.get(v)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        m.values().removeIf(x -> x == null);
        return m.isEmpty() ? null : m;
    }
}
