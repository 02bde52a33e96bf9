/*
 * Stand-in for LitePal's org.litepal.crud.DataSupport (LitePal 1.x, not served by any registry):
 * the base class of the stored entities, with the static and instance calls the app makes. The
 * rows live in SQLite (see Tables); conditions are SQL with "?" placeholders, the first element
 * being the SQL and the rest the values bound to it.
 */
package org.litepal.crud;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class DataSupport {

    /**
     * The row id, 0 while unsaved. Gson callers skip it by this name.
     */
    long baseObjId;

    /**
     * Fields the next update writes with a fresh object's value; transient so Gson skips it.
     */
    transient Set<String> fieldsToSetToDefault;

    protected long getBaseObjId() {
        return baseObjId;
    }

    protected void assignBaseObjId(int baseObjId) {
        this.baseObjId = baseObjId;
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    /**
     * Inserts the object, or rewrites its row once saved. Associated entities must be saved first
     * for their links to be stored. Returns false instead of throwing.
     */
    public boolean save() {
        try {
            saveThrows();
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void saveThrows() {
        Tables.save(this);
    }

    /**
     * Rewrites every row meeting the conditions with this object's values, or inserts it when
     * none does.
     */
    public boolean saveOrUpdate(String... conditions) {
        List<? extends DataSupport> rows = Tables.find(getClass(), null, conditions, null, null, false);
        if (rows.isEmpty()) {
            return save();
        }
        for (DataSupport row : rows) {
            baseObjId = row.baseObjId;
            Tables.save(this);
        }
        return true;
    }

    /**
     * Makes update and updateAll write this field with its default value, which they would
     * otherwise leave out.
     */
    public void setToDefault(String fieldName) {
        if (fieldsToSetToDefault == null) {
            fieldsToSetToDefault = new HashSet<>();
        }
        fieldsToSetToDefault.add(fieldName);
    }

    /**
     * Writes to the row with this id only the fields that differ from a freshly made object's.
     */
    public int update(long id) {
        return Tables.update(this, "id = ?", String.valueOf(id));
    }

    /**
     * Like update(long), for every row meeting the conditions (all rows when none are given).
     */
    public int updateAll(String... conditions) {
        return Tables.update(this, conditions);
    }

    public int delete() {
        if (!isSaved()) {
            return 0;
        }
        int rows = Tables.delete(getClass(), "id = ?", String.valueOf(baseObjId));
        baseObjId = 0;
        return rows;
    }

    public static <T extends DataSupport> void saveAll(Collection<T> collection) {
        Tables.saveAll(collection);
    }

    public static int delete(Class<?> modelClass, long id) {
        return Tables.delete(modelClass, "id = ?", String.valueOf(id));
    }

    /**
     * Deletes the rows meeting the conditions, or every row when none are given.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return Tables.delete(modelClass, conditions);
    }

    public static boolean isExist(Class<?> modelClass, String... conditions) {
        return Tables.count(modelClass, conditions) > 0;
    }

    /**
     * Returns null when no row has this id. Eager loading fills the object's entities and entity
     * lists, one level deep.
     */
    public static <T> T find(Class<T> modelClass, long id, boolean isEager) {
        List<T> rows = Tables.find(modelClass, null, new String[]{"id = ?", String.valueOf(id)},
                null, null, isEager);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The row saved last, or null when the table is empty.
     */
    public static <T> T findLast(Class<T> modelClass) {
        return new ClusterQuery().findLast(modelClass);
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery().where(conditions);
    }

    public static ClusterQuery select(String... columns) {
        ClusterQuery query = new ClusterQuery();
        query.columns = columns;
        return query;
    }
}
