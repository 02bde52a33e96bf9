/*
 * Stand-in for LitePal's org.litepal.crud.ClusterQuery (LitePal 1.x, not served by any
 * registry): the chain that DataSupport.where and DataSupport.select start.
 */
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {
    String[] columns;
    private String[] conditions;
    private String orderBy;

    ClusterQuery() {
    }

    public ClusterQuery where(String... conditions) {
        this.conditions = conditions;
        return this;
    }

    /**
     * SQL ordering, for example "isAnswer asc".
     */
    public ClusterQuery order(String column) {
        orderBy = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return find(modelClass, false);
    }

    public <T> List<T> find(Class<T> modelClass, boolean isEager) {
        return Tables.find(modelClass, columns, conditions, orderBy, null, isEager);
    }

    public <T> T findLast(Class<T> modelClass) {
        return findLast(modelClass, false);
    }

    /**
     * The last row in the given order, or the one saved last when no order was given; null when
     * no row meets the conditions.
     */
    public <T> T findLast(Class<T> modelClass, boolean isEager) {
        List<T> rows = orderBy == null
                ? Tables.find(modelClass, columns, conditions, "id desc", "1", isEager)
                : Tables.find(modelClass, columns, conditions, orderBy, null, isEager);
        if (rows.isEmpty()) {
            return null;
        }
        return orderBy == null ? rows.get(0) : rows.get(rows.size() - 1);
    }

    public int count(Class<?> modelClass) {
        return Tables.count(modelClass, conditions);
    }
}
