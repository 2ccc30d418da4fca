// Stand-in for Firebase Realtime Database's DataSnapshot (not served here): an unchanging copy of
// one node of the in-process tree. getValue(Class) maps it as Firebase does: numbers to the asked
// number type, a map to a model object made through its no-argument constructor, fields set by name.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(value, type);
    }

    public String getKey() {
        return key;
    }

    public DataSnapshot child(String path) {
        List<String> p = Query.split(path);
        return new DataSnapshot(p.isEmpty() ? key : p.get(p.size() - 1), Query.at(value, p));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> l = new ArrayList<>();
        for (Map.Entry<String, Object> e : Query.children(value).entrySet()) l.add(new DataSnapshot(e.getKey(), e.getValue()));
        return l;
    }

    public long getChildrenCount() {
        return Query.children(value).size();
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    private static Object convert(Object v, Class<?> type) {
        if (v == null || type.isInstance(v) || type == boolean.class && v instanceof Boolean) return v;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
        }
        if (v instanceof Map && !type.isPrimitive() && !type.getName().startsWith("java.")) {
            try {
                Constructor<?> c = type.getDeclaredConstructor();
                c.setAccessible(true);
                Object o = c.newInstance();
                // Sets declared fields directly, private ones too, and skips inherited ones;
                // Firebase fills public setters and public fields, inherited ones included.
                for (Field f : type.getDeclaredFields()) {
                    Object fv = ((Map<?, ?>) v).get(f.getName());
                    if (fv == null || Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    f.set(o, convert(fv, f.getType()));
                }
                return o;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make " + type.getName() + " from the data", e);
            }
        }
        // Firebase throws a DatabaseException with this message; this stub throws
        // IllegalStateException instead.
        throw new IllegalStateException("Failed to convert value of type " + v.getClass().getName() + " to " + type.getName());
    }
}
