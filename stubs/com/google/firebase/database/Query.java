// Stand-in for Firebase Realtime Database's Query (not served here): holds the one in-process tree
// and its listeners. Stored maps are never changed, a write copies the maps along its path, so a
// snapshot keeps the tree as it was. Events go to the main thread, as Firebase delivers them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    private static Object root; // null, a leaf (String, Boolean, Long, Double) or TreeMap<String, Object>
    private static final List<Reg> regs = new ArrayList<>();

    final List<String> path;
    private final String orderBy, equal;

    Query(List<String> path, String orderBy, String equal) {
        this.path = path;
        this.orderBy = orderBy;
        this.equal = equal;
    }

    public Query orderByChild(String key) {
        return new Query(path, key, equal);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener l) {
        listen(l, false);
        return l;
    }

    public void addListenerForSingleValueEvent(ValueEventListener l) {
        listen(l, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener l) {
        listen(l, false);
        return l;
    }

    public void removeEventListener(ValueEventListener l) {
        remove(l);
    }

    public void removeEventListener(ChildEventListener l) {
        remove(l);
    }

    private void remove(Object l) {
        synchronized (regs) {
            regs.removeIf(r -> r.listener == l && r.query.path.equals(path));
        }
    }

    private void listen(Object l, boolean once) {
        synchronized (regs) {
            Reg r = new Reg(this, l, once);
            regs.add(r);
            if (l instanceof ValueEventListener) {
                r.last = read();
                DataSnapshot s = snapshot(r.last);
                r.post(() -> ((ValueEventListener) l).onDataChange(s));
            } else {
                r.tell();
            }
        }
    }

    // The node's value; for orderByChild().equalTo() only the children whose orderBy child equals the value.
    private Object read() {
        Object v = at(root, path);
        if (orderBy == null) return v;
        TreeMap<String, Object> m = new TreeMap<>();
        for (Map.Entry<String, Object> e : children(v).entrySet())
            if (Objects.equals(equal, at(e.getValue(), split(orderBy)))) m.put(e.getKey(), e.getValue());
        return m.isEmpty() ? null : m;
    }

    private DataSnapshot snapshot(Object value) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
    }

    static void write(List<String> at, Object value) {
        synchronized (regs) {
            root = put(root, at, value);
            for (Reg r : new ArrayList<>(regs)) {
                int n = Math.min(at.size(), r.query.path.size());
                if (!r.once && at.subList(0, n).equals(r.query.path.subList(0, n))) r.tell();
            }
        }
    }

    private static Object put(Object node, List<String> p, Object value) {
        if (p.isEmpty()) return value;
        // TreeMap orders keys as plain strings, so "10" sorts before "2"; Firebase puts keys that
        // parse as 32-bit integers first, in numeric order, which changes the order of children
        // and of previousChildName.
        TreeMap<String, Object> m = new TreeMap<>(children(node));
        Object c = put(m.get(p.get(0)), p.subList(1, p.size()), value);
        if (c == null) m.remove(p.get(0));
        else m.put(p.get(0), c);
        return m.isEmpty() ? null : m;
    }

    static Object at(Object node, List<String> p) {
        for (String k : p) node = children(node).get(k);
        return node;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    static List<String> split(String path) {
        List<String> l = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) l.add(s);
        return l;
    }

    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static final class Reg {
        final Query query;
        final Object listener;
        final boolean once;
        Object last;

        Reg(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }

        // Runs the call later unless the listener was removed meanwhile; a single event removes it.
        void post(Runnable call) {
            onMain(() -> {
                synchronized (regs) {
                    if (!(once ? regs.remove(this) : regs.contains(this))) return;
                }
                call.run();
            });
        }

        // Compares the node with what the listener last heard and queues the events for the change.
        void tell() {
            Object was = last, now = query.read();
            if (Objects.equals(was, now)) return;
            last = now;
            if (listener instanceof ValueEventListener) {
                DataSnapshot s = query.snapshot(now);
                post(() -> ((ValueEventListener) listener).onDataChange(s));
                return;
            }
            ChildEventListener l = (ChildEventListener) listener;
            Map<String, Object> a = children(was), b = children(now);
            for (Map.Entry<String, Object> e : a.entrySet()) {
                DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                if (!b.containsKey(e.getKey())) post(() -> l.onChildRemoved(s));
            }
            String prev = null;
            for (Map.Entry<String, Object> e : b.entrySet()) {
                DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                String p = prev;
                if (!a.containsKey(e.getKey())) post(() -> l.onChildAdded(s, p));
                else if (!a.get(e.getKey()).equals(e.getValue())) post(() -> l.onChildChanged(s, p));
                prev = e.getKey();
            }
        }
    }
}
