/*
 * Converts between Room-style rows and model objects by reflection. For each model class,
 * columns() builds and caches a map from column name to the chain of fields that reaches the
 * value, flattening nested app models under a prefix. read walks a cursor's columns through that
 * map, creating intermediate objects as needed. write walks the same paths to fill ContentValues
 * for the given table columns. Strings and numbers convert directly, booleans become 0/1, and
 * anything else goes through Gson as JSON.
 */
package mobi.calrono.app.room.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps the models of CalronoDBTools' tables to rows and back, the way Room's generated code does:
 * a nested model is stored flat under its prefix (owner as user_*, channel as channel_*), lists as
 * JSON text and booleans as 0 and 1. Columns a model has no field for, and fields a table has no
 * column for, are left alone.
 */
final class RoomRows {

    /** Column prefixes of nested models whose column names differ from their field names. */
    private static final Map<String, String> EMBED_PREFIX = new HashMap<>();
    /** Columns of plain fields whose column names differ from their field names. */
    private static final Map<String, String> COLUMN = new HashMap<>();

    static {
        // With this entry, a field id inside owner maps to column user_id; the prefix replaces the
        // field name instead of the default "owner_".
        EMBED_PREFIX.put("owner", "user_");
        EMBED_PREFIX.put("url_metadata", "post_link_");
        EMBED_PREFIX.put("events", "eventsdashboard_");
        EMBED_PREFIX.put("location", "event_location_");
        // The empty prefix lifts the fields of fields to the outer level, so their columns carry
        // only the prefix already built above them.
        EMBED_PREFIX.put("fields", "");
        // These prefixes for __0 to __3 have no trailing underscore, so a field x inside __1
        // becomes column field__1x.
        for (int i = 0; i < 4; i++) EMBED_PREFIX.put("__" + i, "field__" + i);
        COLUMN.put("expired", "is_expired");
    }

    private static final Gson gson = new Gson();
    /**
     * Cache of column maps per model class; it is read and written only inside synchronized
     * columns(), and each map is built once and then shared.
     */
    private static final Map<Class<?>, Map<String, List<Field>>> columnsByClass = new HashMap<>();

    private RoomRows() {
    }

    /**
     * Any non-primitive, non-enum type in the app's package is flattened into columns; String,
     * List, Map and arrays stay single columns.
     */
    private static boolean isNested(Class<?> type) {
        return !type.isPrimitive() && !type.isEnum() && type.getName().startsWith("mobi.calrono.");
    }

    private static boolean isPlain(Class<?> type) {
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
                || type == Boolean.class || type == Character.class;
    }

    /**
     * Walks from the class up to Object, subclass first, skipping static and transient fields.
     * Because collect keeps the first path for a column name, a subclass field wins over a
     * same-named superclass field.
     */
    private static List<Field> fieldsOf(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    /** Column name -> path of fields from the model down to the value, for a model class. */
    private static synchronized Map<String, List<Field>> columns(Class<?> type) {
        Map<String, List<Field>> columns = columnsByClass.get(type);
        if (columns == null) {
            columns = new LinkedHashMap<>();
            collect(type, "", new ArrayList<Field>(), columns, 0);
            columnsByClass.put(type, columns);
        }
        return columns;
    }

    private static void collect(Class<?> type, String prefix, List<Field> path, Map<String, List<Field>> out, int depth) {
        for (Field f : fieldsOf(type)) {
            List<Field> p = new ArrayList<>(path);
            p.add(f);
            Class<?> t = f.getType();
            // Flattening stops after three nested levels. A model nested deeper becomes one column
            // named by prefix plus field name, and put stores it as JSON.
            if (isNested(t) && depth < 3) {
                // Without a mapping the prefix is the field name plus "_", so field name inside
                // channel becomes channel_name.
                String embedded = EMBED_PREFIX.containsKey(f.getName()) ? EMBED_PREFIX.get(f.getName()) : f.getName() + "_";
                collect(t, prefix + embedded, p, out, depth + 1);
            } else {
                String column = prefix + (COLUMN.containsKey(f.getName()) ? COLUMN.get(f.getName()) : f.getName());
                // On duplicate column names the first path found is kept and later ones are
                // dropped.
                if (!out.containsKey(column)) out.put(column, p);
            }
        }
    }

    /** The model with every field that has a column in the row. */
    static <T> T read(Cursor cursor, Class<T> type) {
        T model = newInstance(type);
        Map<String, List<Field>> columns = columns(type);
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            List<Field> path = columns.get(cursor.getColumnName(i));
            // Null cells are skipped, so the field keeps its constructor value; setting null on a
            // primitive field would fail.
            if (path == null || cursor.isNull(i)) continue;
            try {
                Object owner = model;
                // Intermediate objects are created only when a non-null column beneath them
                // appears. If every column under a nested model is null, that model stays as the
                // constructor left it.
                for (int j = 0; j < path.size() - 1; j++) {
                    Field f = path.get(j);
                    Object next = f.get(owner);
                    if (next == null) {
                        next = newInstance(f.getType());
                        f.set(owner, next);
                    }
                    owner = next;
                }
                Field leaf = path.get(path.size() - 1);
                leaf.set(owner, value(cursor, i, leaf));
            } catch (Exception e) {
                throw new IllegalStateException("Can't read column " + cursor.getColumnName(i) + " of " + type.getName(), e);
            }
        }
        return model;
    }

    /**
     * Reads from the cursor's current position onward, so it must be positioned before the first
     * row for every row to be returned.
     */
    static <T> List<T> readAll(Cursor cursor, Class<T> type) {
        List<T> rows = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) rows.add(read(cursor, type));
        return rows;
    }

    /** The model's values for the given columns of its table. */
    static ContentValues write(Object model, Collection<String> tableColumns) {
        ContentValues values = new ContentValues();
        Map<String, List<Field>> columns = columns(model.getClass());
        for (String column : tableColumns) {
            List<Field> path = columns.get(column);
            // Table columns with no field are skipped, and fields with no column in tableColumns
            // are never written.
            if (path == null) continue;
            try {
                Object value = model;
                for (Field f : path) {
                    // A null object partway down the path yields null for the column, which put
                    // writes as SQL NULL.
                    value = value == null ? null : f.get(value);
                }
                put(values, column, value);
            } catch (Exception e) {
                // A column whose read fails is left out of values while the remaining columns are
                // still written.
                e.printStackTrace();
            }
        }
        return values;
    }

    private static void put(ContentValues values, String column, Object value) {
        // Short, Byte and Character reach isPlain and are stored as text via toString. Lists, maps
        // and over-deep models fall to JSON.
        if (value == null) values.putNull(column);
        else if (value instanceof Boolean) values.put(column, (Boolean) value ? 1 : 0);
        else if (value instanceof Integer) values.put(column, (Integer) value);
        else if (value instanceof Long) values.put(column, (Long) value);
        else if (value instanceof Double) values.put(column, (Double) value);
        else if (value instanceof Float) values.put(column, (Float) value);
        else if (value instanceof String) values.put(column, (String) value);
        else if (isPlain(value.getClass())) values.put(column, value.toString());
        else values.put(column, gson.toJson(value));
    }

    private static Object value(Cursor cursor, int i, Field field) {
        Class<?> t = field.getType();
        if (t == String.class) return cursor.getString(i);
        if (t == int.class || t == Integer.class) return cursor.getInt(i);
        if (t == long.class || t == Long.class) return cursor.getLong(i);
        if (t == boolean.class || t == Boolean.class) return cursor.getInt(i) != 0;
        if (t == double.class || t == Double.class) return cursor.getDouble(i);
        if (t == float.class || t == Float.class) return cursor.getFloat(i);
        // Other types parse the column's text as JSON with the field's generic type, so List<Foo>
        // is rebuilt with Foo elements.
        Type generic = field.getGenericType();
        return gson.fromJson(cursor.getString(i), generic);
    }

    /** A new model; Kotlin models without a no-argument constructor get defaults (null, 0, false). */
    @SuppressWarnings("unchecked")
    private static <T> T newInstance(Class<T> type) {
        Constructor<?> best = null;
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.isSynthetic()) continue;
            // Picks the declared non-synthetic constructor with the fewest parameters; on a tie
            // the first one returned wins.
            if (best == null || c.getParameterTypes().length < best.getParameterTypes().length) best = c;
        }
        try {
            // With no usable constructor best is null; the resulting NullPointerException is
            // caught below and rethrown as IllegalStateException.
            best.setAccessible(true);
            Class<?>[] params = best.getParameterTypes();
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                Class<?> p = params[i];
                // Each parameter gets a default: false and zero for boolean and numeric
                // primitives, "" for String, and null for every other type.
                if (p == boolean.class) args[i] = false;
                else if (p == int.class) args[i] = 0;
                else if (p == long.class) args[i] = 0L;
                else if (p == double.class) args[i] = 0d;
                else if (p == float.class) args[i] = 0f;
                else if (p == String.class) args[i] = "";
            }
            return (T) best.newInstance(args);
        } catch (Exception e) {
            throw new IllegalStateException("Can't create " + type.getName(), e);
        }
    }
}
