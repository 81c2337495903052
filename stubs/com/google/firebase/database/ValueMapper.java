// Part of the stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database): turns
// Java values into stored ones (String, Boolean, Long, Double, or a map of children; beans through
// their public getX/isX getters) and back into numbers, strings, maps and beans.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapper {
    /** Keys that are 32-bit integers come first, in numeric order, then the others as strings. */
    private static final Comparator<String> KEY_ORDER = (a, b) -> {
        boolean aInt = isIntKey(a), bInt = isIntKey(b);
        if (aInt && bInt) return Long.compare(Long.parseLong(a), Long.parseLong(b));
        return aInt != bInt ? (aInt ? -1 : 1) : a.compareTo(b);
    };

    private ValueMapper() {
    }

    private static boolean isIntKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) return false;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE;
    }

    static Map<String, Object> newNode() {
        return new TreeMap<>(KEY_ORDER);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> node = newNode();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet())
            node.put(child.getKey(), copy(child.getValue()));
        return node;
    }

    /** The stored form of a value; null for null or for an object with no non-null properties. */
    static Object toValue(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Float || value instanceof Double) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) < 1e15 ? (Object) (long) number : (Object) number;
        }
        // Any other Number, such as a BigDecimal of 2.5, is stored as its longValue 2; Firebase
        // rejects number types other than int, long, float and double.
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> node = newNode();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                putValue(node, String.valueOf(entry.getKey()), entry.getValue());
        } else {
            // Only public getX and isX getters become properties, those of a List too; Firebase's
            // mapper also writes public fields and turns a List into children keyed 0, 1, 2.
            for (Method getter : value.getClass().getMethods()) {
                String property = propertyOf(getter);
                if (property == null) continue;
                try {
                    putValue(node, property, getter.invoke(value));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not read property " + property + " of " + value.getClass().getName(), e);
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putValue(Map<String, Object> node, String key, Object value) {
        Object stored = toValue(value);
        if (stored != null) node.put(key, stored);
    }

    /** getX (or isX for a boolean) names property x; other methods name none. */
    private static String propertyOf(Method method) {
        if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers()) || method.isSynthetic()
                || method.getDeclaringClass() == Object.class || method.getReturnType() == void.class) return null;
        String name = method.getName();
        Class<?> type = method.getReturnType();
        int prefix = name.startsWith("get") ? 3 : name.startsWith("is") && (type == boolean.class || type == Boolean.class) ? 2 : 0;
        if (prefix == 0 || name.length() == prefix) return null;
        return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
    }

    /** A stored value as the given type: the same value, another kind of number, or a bean. */
    @SuppressWarnings("unchecked")
    static Object toObject(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) return value;
        if (value instanceof Number) {
            Number number = (Number) value;
            // Out-of-range values wrap silently: 4294967297 read as int gives 1, whereas Firebase
            // throws DatabaseException for a value outside the 32-bit range.
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == short.class || type == Short.class) return number.shortValue();
            if (type == byte.class || type == Byte.class) return number.byteValue();
        }
        if (type == boolean.class && value instanceof Boolean) return value;
        if (value instanceof Map && !type.isPrimitive() && !type.getName().startsWith("java."))
            return toBean((Map<String, Object>) value, type);
        throw new IllegalStateException("Failed to convert a value of type " + value.getClass().getName() + " to " + type.getName());
    }

    private static Object toBean(Map<String, Object> values, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, Object> property : values.entrySet()) setProperty(bean, property.getKey(), property.getValue());
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not make a " + type.getName() + " from the database", e);
        }
    }

    /** Through the setter setX, else the field x; a property the class lacks is skipped. */
    private static void setProperty(Object bean, String name, Object value) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1 && !Modifier.isStatic(method.getModifiers())) {
                method.invoke(bean, toObject(value, method.getParameterTypes()[0]));
                return;
            }
        }
        for (Class<?> type = bean.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                if (Modifier.isStatic(field.getModifiers())) return;
                field.setAccessible(true);
                field.set(bean, toObject(value, field.getType()));
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }
}
