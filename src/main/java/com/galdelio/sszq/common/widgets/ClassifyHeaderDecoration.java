/*
 * Draws a sticky category header over the top of a grid RecyclerView of order rows, labeled with
 * the first filter type of the first visible row. When the next row starts a different category
 * and the visible row's bottom edge is above the header height, the header is shifted up so the
 * next section pushes it off screen. The label last drawn is kept in the static currentClassify,
 * which setCurrentClassify can also set from outside. Item offsets and underlay drawing are left
 * to the base class.
 */
package com.galdelio.sszq.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.OrderRow;

import java.util.List;

/**
 * 功能描述:显示商品的分类头部信息
 */
public class ClassifyHeaderDecoration extends RecyclerView.ItemDecoration {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this with 35dp converted to pixels; it is also used as the exact
     * header height when the header layout gives a fixed height.
     */
    private int headerHeight = 50;//px
    private int headerPadding = 20;

    /**
     * Static, so one value is shared by all instances and readable without one; it starts as "0".
     */
    public static String currentClassify = "0";
    private List<OrderRow> rows;

    public ClassifyHeaderDecoration(Context context, List<OrderRow> rows) {
        super();
        this.context = context;
        this.rows = rows;
        headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, context.getResources().getDisplayMetrics());
        inflater = LayoutInflater.from(context);
    }

    public static void setCurrentClassify(String classify) {
        currentClassify = classify;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Nothing is drawn when there are no rows.
        if(rows == null || rows.size() == 0){
            return;
        }

        // Requires a GridLayoutManager and adapter positions that index rows one to one; the first
        // visible row supplies the label.
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        int position = layoutManager.findFirstVisibleItemPosition();
        String classify = (String) rows.get(position).getFilter_types().get(0);

        int nextPosition = position + 1;
        // The first visible row's view decides whether the header is pushed up.
        View childInContact = parent.findViewHolderForLayoutPosition(position).itemView;
        boolean translated = false;
        if(nextPosition < rows.size()) {
            String nextClassify = (String)rows.get(nextPosition).getFilter_types().get(0);
            if (classify != null && !(classify.equals(nextClassify))){
                // Example: with headerHeight 105px, a row at top -60 with height 120 has its
                // bottom at 60, which is under 105, so the canvas moves by 120 - 60 - 105 = -45
                // and the header is drawn 45px higher.
                if ((childInContact.getHeight() + childInContact.getTop()) < headerHeight) {
                    c.save();
                    translated = true;
                    int childHeight = childInContact.getHeight();
                    c.translate(0, childHeight + childInContact.getTop() - headerHeight);
                }
            }
        }

        // A new header view is inflated on every draw pass, then measured and laid out by hand,
        // because it is never attached to the RecyclerView.
        View headerView = inflater.inflate(R.layout.item_goods_classify, parent, false);
        TextView tvClassify = (TextView) headerView.findViewById(R.id.tvClassify);
        tvClassify.setText(classify);

        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) headerView.getLayoutParams();
        if (lp == null) {
            lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);//头布局填充父布局
            headerView.setLayoutParams(lp);
        }

        int widthSpec;
        int heightSpec;
        headerView.setLayoutParams(lp);

        // A match-parent width takes the parent's inner width exactly, wrap-content is capped at
        // that width, and any fixed width is used as given; height follows the same rules, except
        // that a fixed height uses headerHeight.
        if(lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), View.MeasureSpec.EXACTLY);
        } else if(lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), View.MeasureSpec.AT_MOST);
        } else {
            widthSpec = View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY);
        }

        if(lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom(), View.MeasureSpec.EXACTLY);
        } else if(lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom(), View.MeasureSpec.AT_MOST);
        } else {
            heightSpec = View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY);
        }

        headerView.measure(widthSpec, heightSpec);//测量头布局
        // Placed at the parent's top-left padding corner; when the canvas has been translated, it
        // lands shifted up by that amount.
        headerView.layout(parent.getPaddingLeft(), parent.getPaddingTop(), parent.getPaddingLeft() + headerView.getMeasuredWidth(), parent.getPaddingTop() + headerView.getMeasuredHeight());
        headerView.draw(c);

        // The restore is paired only with the save made when translating.
        if(translated) {
            c.restore();
        }

        // Records the label just drawn.
        if(!TextUtils.equals(classify, currentClassify)){
            currentClassify = classify;
        }
    }

}
