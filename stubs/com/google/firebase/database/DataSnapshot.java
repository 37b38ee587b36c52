// Stand-in for Firebase Realtime Database's snapshot (com.google.firebase.database.DataSnapshot).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

    public DataSnapshot child(String path) {
        List<String> segments = FirebaseDatabase.join(new ArrayList<String>(), path);
        Object node = value;
        for (String segment : segments) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1), node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        // The order is the TreeMap's String order, so key "10" comes before "9"; Firebase puts
        // integer-like keys first, in numeric order.
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public String getKey() {
        return key;
    }

    /** String, Long, Double, Boolean, Map<String, Object> (a copy) or null. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        // Any value becomes its String form here, even a Long or a Map, where Firebase throws when
        // the stored value is not a String.
        if (type == String.class) {
            return String.valueOf(value);
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            // The value narrows silently here, so 3000000000L gives the int -1294967296, where
            // Firebase throws on a value outside the int range.
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
            if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
            if (type == short.class || type == Short.class) {
                return number.shortValue();
            }
        }
        if (value instanceof Map && !type.isAssignableFrom(Map.class)) {
            return toBean((Map<String, Object>) value, type);
        }
        return FirebaseDatabase.copy(value);
    }

    /** Builds a bean with its no-arg constructor and sets each key that names a property. */
    private static Object toBean(Map<String, Object> map, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Method setter = findSetter(type, entry.getKey());
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, convert(entry.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                Field field = findField(type, entry.getKey());
                if (field != null) {
                    field.set(bean, convert(entry.getValue(), field.getType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot convert to " + type.getName(), e);
        }
    }

    private static Method findSetter(Class<?> type, String property) {
        for (Method method : type.getMethods()) {
            String name = method.getName();
            if (name.startsWith("set") && name.length() > 3 && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())
                    && FirebaseDatabase.propertyName(name.substring(3)).equals(property)) {
                return method;
            }
        }
        return null;
    }

    private static Field findField(Class<?> type, String property) {
        for (Field field : type.getFields()) {
            if (field.getName().equals(property) && !Modifier.isStatic(field.getModifiers())) {
                return field;
            }
        }
        return null;
    }
}
