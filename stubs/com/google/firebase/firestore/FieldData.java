/*
 * Part of the Cloud Firestore stand-in (see FirebaseFirestore in this folder): how values are
 * stored, compared and read back. Dates are kept as Timestamps and whole numbers as Longs; an
 * app object is written and read through its fields.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FieldData {

    private FieldData() {}

    static FirebaseFirestore.Write set(String path, Object data, boolean merge) {
        Map<String, Object> fields = encodeObject(data);
        return working -> {
            Map<String, Object> current = working.get(path);
            Map<String, Object> base = merge && current != null ? current : Collections.emptyMap();
            working.put(path, apply(base, fields));
        };
    }

    /**
     * Keys are stored as given, so a dotted key becomes one top-level field, whereas Firestore's
     * update writes into nested maps along the path.
     */
    static FirebaseFirestore.Write update(String path, Map<String, Object> data) {
        Map<String, Object> fields = encodeObject(data);
        return working -> {
            Map<String, Object> current = working.get(path);
            if (current == null) {
                throw new IllegalStateException("NOT_FOUND: No document to update: " + path);
            }
            working.put(path, apply(current, fields));
        };
    }

    /** A new document: the base's fields with the given ones written over them. */
    private static Map<String, Object> apply(Map<String, Object> base, Map<String, Object> fields) {
        // Only top-level fields are written over, so under a merge set a nested map is replaced
        // whole, whereas Firestore merges into it field by field.
        Map<String, Object> next = new HashMap<>(base);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = field.getValue();
            if (value instanceof FieldValue) {
                value = ((FieldValue) value).resolve(next.get(field.getKey()));
            }
            next.put(field.getKey(), value);
        }
        return Collections.unmodifiableMap(next);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> encodeObject(Object data) {
        Map<String, Object> fields = new HashMap<>();
        if (data instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) data).entrySet()) {
                fields.put(entry.getKey(), encode(entry.getValue()));
            }
            return fields;
        }
        for (Field field : fieldsOf(data.getClass())) {
            Object value = read(field, data);
            if (value == null && field.isAnnotationPresent(ServerTimestamp.class)) {
                value = FieldValue.serverTimestamp();
            }
            fields.put(field.getName(), encode(value));
        }
        return fields;
    }

    /** The stored form of a value. */
    static Object encode(Object value) {
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) return Collections.unmodifiableMap(encodeObject(value));
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(encode(item));
            return Collections.unmodifiableList(list);
        }
        return value;
    }

    /** The order of two stored values, or null where they are of kinds that don't compare. */
    static Integer compare(Object a, Object b) {
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Timestamp && b instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Boolean && b instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        return null;
    }

    /** A new object of the given class, each field set from the stored value of its name. */
    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Field field : fieldsOf(type)) {
                Object value = decode(data.get(field.getName()), field.getType());
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(object, value);
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + type.getName() + " from a document", e);
        }
    }

    private static Object decode(Object value, Class<?> type) {
        if (value instanceof Timestamp && type == Date.class) return ((Timestamp) value).toDate();
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
        }
        if (value != null && !type.isPrimitive() && !type.isInstance(value)) {
            throw new IllegalArgumentException("Cannot read a " + value.getClass().getSimpleName() + " as " + type.getSimpleName());
        }
        return value;
    }

    /**
     * Takes every non-static, non-transient declared field, private ones included, for both
     * writing and reading. Firestore's mapper goes by public fields and by getters and setters
     * instead.
     */
    private static List<Field> fieldsOf(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
