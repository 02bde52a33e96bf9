/*
 * Part of the stand-in for LitePal 1.x (not served by any registry): maps entity classes to
 * SQLite tables and runs the reads and writes behind DataSupport and ClusterQuery.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.litepal.LitePalApplication;
import org.litepal.annotation.Column;

/**
 * One table per entity class, named after the class, with an "id" row key and one column per
 * field of a simple type (numbers, booleans, chars, Strings). Lists of simple values are kept as
 * JSON text in a column of their own. A field holding another entity is a foreign key column
 * "<class>_id" in this table; a List of entities is a foreign key column "<owner class>_id" in
 * the element's table. Static fields, @Column(ignore = true) fields and fields of other types are
 * not stored. A field named "id" mirrors the row id.
 * <p>
 * Every call holds the lock on this class, so the database is used by one thread at a time.
 */
final class Tables {
    /**
     * The database name is fixed here, whereas LitePal 1.x takes it from the dbname value in
     * litepal.xml.
     */
    private static final String DATABASE_NAME = "litepal.db";

    private static final Gson gson = new Gson();
    private static final Map<Class<?>, Mapping> mappings = new HashMap<>();
    private static Context openedFor;
    private static SQLiteDatabase database;

    private Tables() {
    }

    private static final class Mapping {
        final Class<?> type;
        final String table;
        final List<Field> columns = new ArrayList<>();
        final List<Field> entities = new ArrayList<>();
        final List<Field> entityLists = new ArrayList<>();
        final Set<String> foreignKeys = new LinkedHashSet<>();
        Field idField;
        boolean created;

        Mapping(Class<?> type) {
            this.type = type;
            this.table = type.getSimpleName();
        }

        boolean hasColumn(String name) {
            for (Field field : columns) {
                if (field.getName().equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Opens the database on first use, and again in the new Context after LitePal.initialize was
     * given another one (a test's fresh Application).
     */
    private static SQLiteDatabase db() {
        Context context = LitePalApplication.getContext();
        if (database == null || openedFor != context) {
            if (database != null) {
                database.close();
            }
            mappings.clear();
            database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            openedFor = context;
        }
        return database;
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    private static String foreignKey(Class<?> type) {
        return type.getSimpleName().toLowerCase() + "_id";
    }

    private static boolean isEntity(Type type) {
        return type instanceof Class && DataSupport.class.isAssignableFrom((Class<?>) type);
    }

    private static boolean isSimple(Type type) {
        return type instanceof Class && (((Class<?>) type).isPrimitive() || type == String.class
                || type == Boolean.class || type == Character.class
                || Number.class.isAssignableFrom((Class<?>) type));
    }

    private static Type elementType(Field field) {
        if (List.class.isAssignableFrom(field.getType())
                && field.getGenericType() instanceof ParameterizedType) {
            return ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        }
        return null;
    }

    /**
     * Reads the class's fields (and those of its superclasses below DataSupport) once, and makes
     * sure its table exists with every column, including the foreign keys other classes put in it.
     */
    private static Mapping mapping(Class<?> type) {
        SQLiteDatabase db = db();
        Mapping mapping = mappings.get(type);
        if (mapping == null) {
            mapping = new Mapping(type);
            mappings.put(type, mapping);
            for (Class<?> c = type; c != DataSupport.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Column column = field.getAnnotation(Column.class);
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
                            || (column != null && column.ignore())) {
                        continue;
                    }
                    field.setAccessible(true);
                    Type element = elementType(field);
                    if (field.getName().equalsIgnoreCase("id") && (field.getType() == int.class
                            || field.getType() == long.class)) {
                        mapping.idField = field;
                    } else if (isSimple(field.getType()) || isSimple(element)) {
                        mapping.columns.add(field);
                    } else if (isEntity(field.getType())) {
                        mapping.entities.add(field);
                    } else if (isEntity(element)) {
                        mapping.entityLists.add(field);
                    }
                }
            }
            for (Field field : mapping.entities) {
                addForeignKey(db, mapping, foreignKey(field.getType()));
            }
            // Each List of entities becomes a foreign key column in the element's table, so two
            // classes that list each other each get a key column. LitePal 1.x instead gives such a
            // many-to-many pair an intermediate table.
            for (Field field : mapping.entityLists) {
                addForeignKey(db, mapping((Class<?>) elementType(field)), foreignKey(type));
            }
        }
        if (!mapping.created) {
            StringBuilder sql = new StringBuilder("create table if not exists ")
                    .append(quote(mapping.table)).append(" (id integer primary key autoincrement");
            for (Field field : mapping.columns) {
                sql.append(", ").append(quote(field.getName())).append(' ').append(sqlType(field));
            }
            for (String foreignKey : mapping.foreignKeys) {
                sql.append(", ").append(quote(foreignKey)).append(" integer");
            }
            db.execSQL(sql.append(')').toString());
            // A table made by an earlier run may lack columns learned since.
            Set<String> existing = new HashSet<>();
            Cursor cursor = db.rawQuery("pragma table_info(" + quote(mapping.table) + ")", null);
            try {
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(cursor.getColumnIndexOrThrow("name")).toLowerCase());
                }
            } finally {
                cursor.close();
            }
            for (Field field : mapping.columns) {
                if (!existing.contains(field.getName().toLowerCase())) {
                    db.execSQL("alter table " + quote(mapping.table) + " add column "
                            + quote(field.getName()) + " " + sqlType(field));
                }
            }
            for (String foreignKey : mapping.foreignKeys) {
                if (!existing.contains(foreignKey)) {
                    db.execSQL("alter table " + quote(mapping.table) + " add column "
                            + quote(foreignKey) + " integer");
                }
            }
            mapping.created = true;
        }
        return mapping;
    }

    /**
     * A foreign key named like one of the table's own fields is left out: the field keeps the
     * column.
     */
    private static void addForeignKey(SQLiteDatabase db, Mapping mapping, String foreignKey) {
        if (mapping.hasColumn(foreignKey) || !mapping.foreignKeys.add(foreignKey)) {
            return;
        }
        if (mapping.created) {
            db.execSQL("alter table " + quote(mapping.table) + " add column " + quote(foreignKey)
                    + " integer");
        }
    }

    private static String sqlType(Field field) {
        Class<?> type = field.getType();
        if (type == float.class || type == double.class || type == Float.class
                || type == Double.class) {
            return "real";
        }
        if (type == String.class || type == char.class || type == Character.class
                || List.class.isAssignableFrom(type)) {
            return "text";
        }
        return "integer";
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " needs a no-argument constructor", e);
        }
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ContentValues values, String column, Object value) {
        String key = quote(column);
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(key, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(key, ((Number) value).longValue());
        } else if (value instanceof List) {
            values.put(key, gson.toJson(value));
        } else {
            values.put(key, value.toString());
        }
    }

    private static Object read(Field field, Cursor cursor, int index) {
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        } else if (type == byte.class || type == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == char.class || type == Character.class) {
            return cursor.getString(index).charAt(0);
        } else if (type == String.class) {
            return cursor.getString(index);
        }
        return gson.fromJson(cursor.getString(index), field.getGenericType());
    }

    /**
     * For a save, every field that is not null; for an update, only the fields whose value differs
     * from a freshly made object's, as LitePal does, so a blank object carries just what was set,
     * and the fields named in setToDefault.
     */
    private static ContentValues values(DataSupport object, Mapping mapping, boolean update) {
        ContentValues values = new ContentValues();
        Object blank = update ? newInstance(mapping.type) : null;
        for (Field field : mapping.columns) {
            Object value = get(field, object);
            if (update && object.fieldsToSetToDefault != null
                    && object.fieldsToSetToDefault.contains(field.getName())) {
                put(values, field.getName(), get(field, blank));
            } else if (update ? !Objects.equals(value, get(field, blank)) : value != null) {
                put(values, field.getName(), value);
            }
        }
        return values;
    }

    private static String where(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] arguments(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null
                : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /**
     * Inserts an unsaved object (an object whose own id field names a stored row counts as that
     * row) or rewrites its row, writes the foreign keys of the saved entities it holds, and points
     * the saved elements of its entity lists at it.
     */
    static synchronized void save(DataSupport object) {
        Mapping mapping = mapping(object.getClass());
        SQLiteDatabase db = db();
        if (!object.isSaved() && mapping.idField != null) {
            long id = ((Number) get(mapping.idField, object)).longValue();
            if (id > 0 && DatabaseUtils.queryNumEntries(db, quote(mapping.table), "id = ?",
                    new String[]{String.valueOf(id)}) > 0) {
                object.baseObjId = id;
            }
        }
        ContentValues values = values(object, mapping, false);
        for (Field field : mapping.entities) {
            DataSupport entity = (DataSupport) get(field, object);
            String foreignKey = foreignKey(field.getType());
            if (entity != null && entity.isSaved() && mapping.foreignKeys.contains(foreignKey)) {
                put(values, foreignKey, entity.baseObjId);
            }
        }
        if (object.isSaved()) {
            if (values.size() > 0) {
                db.update(quote(mapping.table), values, "id = ?",
                        new String[]{String.valueOf(object.baseObjId)});
            }
        } else {
            object.baseObjId = db.insertOrThrow(quote(mapping.table), "id", values);
        }
        if (mapping.idField != null) {
            set(mapping.idField, object, mapping.idField.getType() == int.class
                    ? (Object) (int) object.baseObjId : (Object) object.baseObjId);
        }
        for (Field field : mapping.entityLists) {
            List<?> list = (List<?>) get(field, object);
            Mapping element = mapping((Class<?>) elementType(field));
            String foreignKey = foreignKey(mapping.type);
            if (list == null || !element.foreignKeys.contains(foreignKey)) {
                continue;
            }
            ContentValues link = new ContentValues();
            put(link, foreignKey, object.baseObjId);
            for (Object item : list) {
                DataSupport entity = (DataSupport) item;
                if (entity != null && entity.isSaved()) {
                    db.update(quote(element.table), link, "id = ?",
                            new String[]{String.valueOf(entity.baseObjId)});
                }
            }
        }
    }

    static synchronized void saveAll(Collection<? extends DataSupport> objects) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (DataSupport object : objects) {
                save(object);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    static synchronized int update(DataSupport object, String... conditions) {
        Mapping mapping = mapping(object.getClass());
        ContentValues values = values(object, mapping, true);
        if (values.size() == 0) {
            return 0;
        }
        return db().update(quote(mapping.table), values, where(conditions), arguments(conditions));
    }

    static synchronized int delete(Class<?> type, String... conditions) {
        return db().delete(quote(mapping(type).table), where(conditions), arguments(conditions));
    }

    static synchronized int count(Class<?> type, String... conditions) {
        return (int) DatabaseUtils.queryNumEntries(db(), quote(mapping(type).table),
                where(conditions), arguments(conditions));
    }

    /**
     * Reads the rows that meet the conditions. With columns given, only those (and the row id)
     * are read; the other fields keep a fresh object's values. Eager reading also fills the
     * entities and entity lists the rows hold, one level deep.
     */
    @SuppressWarnings("unchecked")
    static synchronized <T> List<T> find(Class<T> type, String[] columns, String[] conditions,
                                         String orderBy, String limit, boolean eager) {
        Mapping mapping = mapping(type);
        String[] selected = null;
        if (columns != null) {
            List<String> names = new ArrayList<>();
            names.add("id");
            for (String column : columns) {
                names.add(quote(column));
            }
            if (eager) {
                for (String foreignKey : mapping.foreignKeys) {
                    names.add(quote(foreignKey));
                }
            }
            selected = names.toArray(new String[0]);
        }
        List<T> rows = new ArrayList<>();
        List<long[]> links = new ArrayList<>();
        Cursor cursor = db().query(quote(mapping.table), selected, where(conditions),
                arguments(conditions), null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                DataSupport object = (DataSupport) newInstance(type);
                object.baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                if (mapping.idField != null) {
                    set(mapping.idField, object, mapping.idField.getType() == int.class
                            ? (Object) (int) object.baseObjId : (Object) object.baseObjId);
                }
                for (Field field : mapping.columns) {
                    int index = cursor.getColumnIndex(field.getName());
                    // A NULL leaves a primitive field at its initial value.
                    if (index >= 0 && !(cursor.isNull(index) && field.getType().isPrimitive())) {
                        set(field, object, read(field, cursor, index));
                    }
                }
                long[] link = new long[mapping.entities.size()];
                for (int i = 0; i < link.length; i++) {
                    int index = cursor.getColumnIndex(foreignKey(mapping.entities.get(i).getType()));
                    link[i] = index >= 0 && !cursor.isNull(index) ? cursor.getLong(index) : 0;
                }
                links.add(link);
                rows.add((T) object);
            }
        } finally {
            cursor.close();
        }
        if (eager) {
            for (int r = 0; r < rows.size(); r++) {
                DataSupport object = (DataSupport) rows.get(r);
                for (int i = 0; i < mapping.entities.size(); i++) {
                    Field field = mapping.entities.get(i);
                    if (links.get(r)[i] > 0) {
                        List<?> found = find(field.getType(), null, new String[]{"id = ?",
                                String.valueOf(links.get(r)[i])}, null, null, false);
                        set(field, object, found.isEmpty() ? null : found.get(0));
                    }
                }
                for (Field field : mapping.entityLists) {
                    Class<?> element = (Class<?>) elementType(field);
                    String foreignKey = foreignKey(type);
                    if (mapping(element).foreignKeys.contains(foreignKey)) {
                        set(field, object, find(element, null, new String[]{quote(foreignKey)
                                + " = ?", String.valueOf(object.baseObjId)}, "id", null, false));
                    }
                }
            }
        }
        return rows;
    }
}
