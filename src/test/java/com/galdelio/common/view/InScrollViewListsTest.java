/*
 * Checks that InScrollViewListView and InScrollViewGridView report the full height of all their
 * rows even when the measure spec allows at most 100 px, as they need to inside a scrolling
 * parent.
 */
package com.galdelio.common.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InScrollViewListsTest {

    /**
     * Every row is this tall, so the expected heights are row counts times 40.
     */
    private static final int ROW_HEIGHT = 40;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Given only 100 px, the list and the grid still measure every row.
     */
    @Test
    public void measureToFullHeight() {
        InScrollViewListView list = new InScrollViewListView(context);
        // With no divider, 10 rows give exactly 10 × 40 = 400 px.
        list.setDividerHeight(0);
        list.setAdapter(rows(10));
        assertEquals(10 * ROW_HEIGHT, measuredHeight(list));

        InScrollViewGridView grid = new InScrollViewGridView(context);
        // 10 items in 2 columns make 5 rows, so 5 × 40 = 200 px.
        grid.setNumColumns(2);
        grid.setAdapter(rows(10));
        assertEquals(5 * ROW_HEIGHT, measuredHeight(grid));
    }

    private static int measuredHeight(View view) {
        // Width is exactly 300 and height at most 100, so both expected heights exceed the limit.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        return view.getMeasuredHeight();
    }

    private ListAdapter rows(final int count) {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Builds a new row each time, ignoring convertView, with a fixed height set
                // through AbsListView.LayoutParams.
                View row = new View(context);
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
                return row;
            }
        };
    }
}
