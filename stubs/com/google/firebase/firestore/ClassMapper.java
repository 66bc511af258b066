// Part of the in-memory Firestore stand-in (the library is not served here): turns objects into stored values and back.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stored values are null, Boolean, Long, Double, String, Timestamp, DocumentReference, List and Map. */
final class ClassMapper {
    private ClassMapper() {
    }

    /** Converts what the app hands to a write into stored values; FieldValue sentinels stay for the commit. */
    static Object serialize(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Timestamp
                || o instanceof FieldValue || o instanceof DocumentReference) {
            return o;
        }
        // Short and Byte become Long here, and other Number types become Double. Firestore's own
        // mapper rejects numbers other than int, long, float and double.
        if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
            return ((Number) o).longValue();
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        // A Character becomes a String here, while Firestore's mapper throws. An enum gives its
        // toString() here, while Firestore uses its name or the constant's PropertyName.
        if (o instanceof Character || o instanceof Enum) {
            return o.toString();
        }
        if (o instanceof Date) {
            return new Timestamp((Date) o);
        }
        if (o instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                map.put((String) e.getKey(), serialize(e.getValue()));
            }
            return map;
        }
        if (o instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) o) {
                list.add(serialize(item));
            }
            return list;
        }
        if (o.getClass().isArray()) {
            throw new IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead");
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Property p : properties(o.getClass())) {
            if (p.getter == null || p.documentId) {
                continue;
            }
            Object value = invoke(p.getter, o);
            map.put(p.name, value == null && p.serverTimestamp ? FieldValue.serverTimestamp() : serialize(value));
        }
        return map;
    }

    /** Converts stored values into an instance of the given type, filling its DocumentId property with the id. */
    @SuppressWarnings("unchecked")
    static <T> T toObject(Map<String, Object> data, Class<T> type, String documentId) {
        return (T) convertBean(data, type, documentId, "");
    }

    private static Object convert(Object value, Type type, String path) {
        if (type instanceof WildcardType) {
            return convert(value, ((WildcardType) type).getUpperBounds()[0], path);
        }
        if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (value == null) {
                return null;
            }
            if (List.class.isAssignableFrom(raw) || Collection.class == raw) {
                if (!(value instanceof List)) {
                    throw failure(value, "a List", path);
                }
                List<Object> list = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    list.add(convert(item, args[0], path));
                }
                return list;
            }
            if (Map.class.isAssignableFrom(raw)) {
                if (!(value instanceof Map)) {
                    throw failure(value, "a Map", path);
                }
                Map<String, Object> map = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                    map.put(e.getKey(), convert(e.getValue(), args[1], path + "." + e.getKey()));
                }
                return map;
            }
            return convert(value, raw, path);
        }
        if (type instanceof GenericArrayType || !(type instanceof Class)) {
            throw new IllegalArgumentException("Unsupported type " + type + " (found in field '" + path + "')");
        }
        Class<?> c = (Class<?>) type;
        if (value == null) {
            if (c.isPrimitive()) {
                throw new RuntimeException("Could not deserialize object. Null value for primitive " + c + " (found in field '" + path + "')");
            }
            return null;
        }
        if (c == Object.class) {
            return value;
        }
        if (c == String.class) {
            if (!(value instanceof String)) {
                throw failure(value, "String", path);
            }
            return value;
        }
        if (c == Boolean.class || c == boolean.class) {
            if (!(value instanceof Boolean)) {
                throw failure(value, "boolean", path);
            }
            return value;
        }
        if (c == Long.class || c == long.class || c == Integer.class || c == int.class) {
            if (!(value instanceof Long) && !(value instanceof Double)) {
                throw failure(value, c.getSimpleName(), path);
            }
            long l = ((Number) value).longValue();
            if (c == Long.class || c == long.class) {
                return l;
            }
            if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
                throw failure(value, "int", path);
            }
            return (int) l;
        }
        if (c == Double.class || c == double.class || c == Float.class || c == float.class) {
            if (!(value instanceof Number)) {
                throw failure(value, c.getSimpleName(), path);
            }
            double d = ((Number) value).doubleValue();
            return c == Double.class || c == double.class ? (Object) d : (Object) (float) d;
        }
        if (c == Timestamp.class || c == Date.class) {
            if (!(value instanceof Timestamp)) {
                throw failure(value, c.getSimpleName(), path);
            }
            return c == Date.class ? ((Timestamp) value).toDate() : value;
        }
        if (c == DocumentReference.class) {
            if (!(value instanceof DocumentReference)) {
                throw failure(value, "DocumentReference", path);
            }
            return value;
        }
        if (c.isEnum()) {
            for (Object constant : c.getEnumConstants()) {
                // Matching here is by constant name only, while Firestore also honours a
                // PropertyName annotation on the constant.
                if (((Enum<?>) constant).name().equals(value)) {
                    return constant;
                }
            }
            throw failure(value, c.getSimpleName(), path);
        }
        if (List.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c)) {
            if (!c.isInstance(value)) {
                throw failure(value, c.getSimpleName(), path);
            }
            return value;
        }
        if (!(value instanceof Map)) {
            throw failure(value, c.getName(), path);
        }
        return convertBean((Map<?, ?>) value, c, null, path);
    }

    private static Object convertBean(Map<?, ?> data, Class<?> c, String documentId, String path) {
        Object bean;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Class " + c.getName()
                    + " does not define a no-argument constructor.", e);
        }
        List<Property> properties = properties(c);
        for (Map.Entry<?, ?> e : data.entrySet()) {
            for (Property p : properties) {
                // A stored field named like the DocumentId property is skipped silently here,
                // while Firestore throws. Stored fields with no matching property are dropped
                // without the warning Firestore logs.
                if (p.name.equals(e.getKey()) && !p.documentId && p.canSet()) {
                    String fieldPath = path.isEmpty() ? p.name : path + "." + p.name;
                    p.set(bean, convert(e.getValue(), p.type(), fieldPath));
                }
            }
        }
        if (documentId != null) {
            for (Property p : properties) {
                if (p.documentId && p.canSet()) {
                    // The id is always set as a String here, while Firestore also fills a
                    // DocumentReference-typed DocumentId property with the document's reference.
                    p.set(bean, documentId);
                }
            }
        }
        return bean;
    }

    private static RuntimeException failure(Object value, String target, String path) {
        return new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + target + " (found in field '" + path + "')");
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** One bean property: its stored name, its getter, setter or public field, and the flags its annotations set. */
    private static final class Property {
        final String name;
        Method getter;
        Method setter;
        Field field;
        boolean documentId;
        boolean serverTimestamp;

        Property(String name) {
            this.name = name;
        }

        boolean canSet() {
            return setter != null || field != null;
        }

        Type type() {
            return setter != null ? setter.getGenericParameterTypes()[0] : field.getGenericType();
        }

        void set(Object bean, Object value) {
            if (value == null && (setter != null ? setter.getParameterTypes()[0] : field.getType()).isPrimitive()) {
                return;
            }
            if (setter != null) {
                invoke(setter, bean, value);
                return;
            }
            try {
                field.set(bean, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static List<Property> properties(Class<?> c) {
        Map<String, Property> byName = new LinkedHashMap<>();
        // Only public setters are found here through getMethods(), while Firestore's mapper also
        // uses non-public setters declared anywhere in the class hierarchy.
        for (Method m : c.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class
                    || m.isAnnotationPresent(Exclude.class) || m.isBridge()) {
                continue;
            }
            String n = m.getName();
            boolean getter = m.getParameterTypes().length == 0 && m.getReturnType() != void.class
                    && ((n.startsWith("get") && n.length() > 3) || (n.startsWith("is") && n.length() > 2));
            boolean setter = m.getParameterTypes().length == 1 && n.startsWith("set") && n.length() > 3;
            if (!getter && !setter) {
                continue;
            }
            String name = propertyName(m.getAnnotation(PropertyName.class), n.substring(n.startsWith("is") ? 2 : 3));
            Property p = byName.computeIfAbsent(name, Property::new);
            if (getter) {
                p.getter = m;
            } else if (p.setter == null) {
                p.setter = m;
            }
            p.documentId |= m.isAnnotationPresent(DocumentId.class);
            p.serverTimestamp |= m.isAnnotationPresent(ServerTimestamp.class);
        }
        for (Field f : c.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())
                    && !f.isAnnotationPresent(Exclude.class)) {
                String name = propertyName(f.getAnnotation(PropertyName.class), f.getName());
                byName.computeIfAbsent(name, Property::new).field = f;
            }
        }
        // Kotlin puts the annotations of a property on its private backing field.
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                Property p = byName.get(f.getName());
                if (p == null) {
                    continue;
                }
                if (f.isAnnotationPresent(Exclude.class)) {
                    byName.remove(f.getName());
                    continue;
                }
                p.documentId |= f.isAnnotationPresent(DocumentId.class);
                p.serverTimestamp |= f.isAnnotationPresent(ServerTimestamp.class);
            }
        }
        return new ArrayList<>(byName.values());
    }

    /** The stored name: the annotation's, else the bean name with its leading capitals lowered ("getURL" gives "url"). */
    private static String propertyName(PropertyName annotation, String name) {
        if (annotation != null) {
            return annotation.value();
        }
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
