/*
 * Stand-in for TableFixHeaders' com.inqbarna.tablefixheaders.adapters.BaseTableAdapter (not
 * served by any registry).
 */
package com.inqbarna.tablefixheaders.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies a TableFixHeaders. Row -1 is the header row and column -1 the header column; (-1, -1)
 * is the corner.
 */
public abstract class BaseTableAdapter {
    private final DataSetObservable observable = new DataSetObservable();

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    /**
     * Makes the table ask for every view again.
     */
    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    public abstract int getRowCount();

    public abstract int getColumnCount();

    /**
     * convertView is the view last shown at this place when its view type is the same, else null.
     */
    public abstract View getView(int row, int column, View convertView, ViewGroup parent);

    public abstract int getWidth(int column);

    public abstract int getHeight(int row);

    public abstract int getItemViewType(int row, int column);

    public abstract int getViewTypeCount();
}
