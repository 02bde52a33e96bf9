/*
 * Stand-in for com.inqbarna.tablefixheaders.TableFixHeaders (not served by any registry): a table
 * whose header row and header column stay in place while the cells scroll under them.
 */
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks its adapter for every view at once (cells, header column, header row, corner, in drawing
 * order, so the headers cover the cells scrolled under them) and sizes each from getWidth and
 * getHeight. Dragging scrolls.
 */
public class TableFixHeaders extends ViewGroup {
    private final int touchSlop;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };
    private BaseTableAdapter adapter;
    // Per child, in child order: {row, column}.
    private final List<int[]> places = new ArrayList<>();
    private Map<String, View> views = new HashMap<>();
    private Map<String, Integer> viewTypes = new HashMap<>();
    // widths[c + 1] is column c's width, heights[r + 1] row r's height.
    private int[] widths = new int[0];
    private int[] heights = new int[0];
    private int scrollX;
    private int scrollY;
    private float lastX;
    private float lastY;

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(BaseTableAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        scrollX = 0;
        scrollY = 0;
        fill();
    }

    /**
     * Every row and column gets a view at each data change, and an old view is handed back only to
     * the same row and column with the same view type; the library instead builds views only for
     * the cells that fit on screen and recycles them by type as they scroll out of sight.
     */
    private void fill() {
        Map<String, View> oldViews = views;
        Map<String, Integer> oldTypes = viewTypes;
        views = new HashMap<>();
        viewTypes = new HashMap<>();
        places.clear();
        removeAllViews();
        int rows = adapter.getRowCount();
        int columns = adapter.getColumnCount();
        widths = new int[columns + 1];
        heights = new int[rows + 1];
        for (int column = -1; column < columns; column++) {
            widths[column + 1] = adapter.getWidth(column);
        }
        for (int row = -1; row < rows; row++) {
            heights[row + 1] = adapter.getHeight(row);
        }
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                add(row, column, oldViews, oldTypes);
            }
        }
        for (int row = 0; row < rows; row++) {
            add(row, -1, oldViews, oldTypes);
        }
        for (int column = 0; column < columns; column++) {
            add(-1, column, oldViews, oldTypes);
        }
        add(-1, -1, oldViews, oldTypes);
        scrollTo(scrollX, scrollY);
    }

    private void add(int row, int column, Map<String, View> oldViews, Map<String, Integer> oldTypes) {
        String key = row + "," + column;
        int type = adapter.getItemViewType(row, column);
        View convertView = Integer.valueOf(type).equals(oldTypes.get(key)) ? oldViews.get(key) : null;
        View view = adapter.getView(row, column, convertView, this);
        views.put(key, view);
        viewTypes.put(key, type);
        places.add(new int[]{row, column});
        addView(view);
    }

    private static int sum(int[] sizes) {
        int sum = 0;
        for (int size : sizes) {
            sum += size;
        }
        return sum;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(sum(widths), widthMeasureSpec),
                resolveSize(sum(heights), heightMeasureSpec));
        for (int i = 0; i < getChildCount(); i++) {
            int[] place = places.get(i);
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(widths[place[1] + 1], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heights[place[0] + 1], MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int[] place = places.get(i);
            int left = 0;
            for (int column = -1; column < place[1]; column++) {
                left += widths[column + 1];
            }
            int top = 0;
            for (int row = -1; row < place[0]; row++) {
                top += heights[row + 1];
            }
            // Headers stay put along their own line.
            if (place[1] >= 0) {
                left -= scrollX;
            }
            if (place[0] >= 0) {
                top -= scrollY;
            }
            View child = getChildAt(i);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /**
     * Scrolls the cells, kept within the table.
     */
    @Override
    public void scrollTo(int x, int y) {
        scrollX = Math.max(0, Math.min(x, sum(widths) - getWidth()));
        scrollY = Math.max(0, Math.min(y, sum(heights) - getHeight()));
        requestLayout();
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollTo(scrollX + x, scrollY + y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // A drag is taken from the cells; a tap stays theirs.
            return Math.abs(event.getX() - lastX) > touchSlop || Math.abs(event.getY() - lastY) > touchSlop;
        }
        return false;
    }

    /**
     * A drag moves the table by exactly the finger's travel and stops when the finger lifts, with
     * no fling after release, unlike the library, which keeps scrolling from the release speed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            scrollBy((int) (lastX - event.getX()), (int) (lastY - event.getY()));
            lastX = event.getX();
            lastY = event.getY();
        }
        return true;
    }
}
