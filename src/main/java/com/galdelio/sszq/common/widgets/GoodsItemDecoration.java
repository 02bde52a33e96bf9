/*
 * Sets the spacing around order rows in a RecyclerView and draws nothing itself. For grids the
 * spacing depends on each row's title flag and positionType, and for linear lists every item gets
 * the same bottom gap.
 */
package com.galdelio.sszq.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galdelio.sszq.common.entities.OrderRow;

import java.util.List;

/**
 * 功能描述:商品item分割线
 */

public class GoodsItemDecoration extends RecyclerView.ItemDecoration {
    private Context context;
    private List<OrderRow> rows;

    public GoodsItemDecoration(Context context, List<OrderRow> rows) {
        super();
        this.context = context;
        this.rows = rows;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if(rows == null || rows.size() == 0){
            return;
        }
        //根据位置让指定索引位置View向上偏移
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            // The adapter position is used directly as an index into rows, so the list must match
            // the adapter's items.
            int index = parent.getChildAdapterPosition(view);
            OrderRow row = rows.get(index);
            if (row != null) {
                // Title rows get 10px above them, except the row at index 0, which gets none.
                if (row.isTitle) {
                    if(index == 0) {
                        outRect.set(0, 0, 0, 0);
                    } else {
                        outRect.set(0, 10, 0, 0);
                    }
                } else {
                    // Position types 0 to 2 get 10px on top and on the right, leaving a gap before
                    // the next cell, and type 3 gets only the top gap; this method sets nothing
                    // for any other value.
                    switch (row.positionType) {
                        case 0:
                        case 1:
                        case 2:
                            outRect.set(0, 10, 10, 0);
                            break;
                        case 3:
                            outRect.set(0, 10, 0, 0);
                            break;
                    }
                }
            } else {
                // A null row gets the same 5px bottom gap as a linear-list item.
                outRect.set(0, 0, 0, 5);
            }
        } else if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            outRect.set(0, 0, 0, 5);
        } else {
            super.getItemOffsets(outRect, view, parent, state);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
    }
}
