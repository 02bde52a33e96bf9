package com.galdelio.common.view.swipeMenuListView;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list row: the adapter's view, with its swipe menu laid out just past the right edge. Swiping
 * scrolls the row left by up to the menu's width, which moves the menu into view.
 */
public class SwipeMenuLayout extends FrameLayout {

    private View contentView;
    private LinearLayout menuView;

    public SwipeMenuLayout(View contentView) {
        super(contentView.getContext());
        this.contentView = contentView;
        menuView = new LinearLayout(getContext());
        // The content keeps the height its adapter gave it.
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT,
                params != null ? params.height : LayoutParams.WRAP_CONTENT));
        addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Replaces the menu by the items of this one, closed. A click on an item reaches the listener
     * with the item's view, whose tag is the item's index.
     */
    public void setMenu(SwipeMenu menu, OnClickListener itemClickListener) {
        scrollTo(0, 0);
        menuView.removeAllViews();
        Context context = getContext();
        for (int i = 0; i < menu.items.size(); i++) {
            SwipeMenuItem item = menu.items.get(i);
            TextView itemView = new TextView(context);
            itemView.setText(item.title);
            itemView.setTextColor(item.titleColor);
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
            itemView.setGravity(Gravity.CENTER);
            itemView.setPadding(item.padding, item.padding, item.padding, item.padding);
            if (item.backgroundColorRes != 0) {
                itemView.setBackgroundColor(ContextCompat.getColor(context, item.backgroundColorRes));
            }
            itemView.setTag(i);
            itemView.setOnClickListener(itemClickListener);
            menuView.addView(itemView, new LinearLayout.LayoutParams(item.width, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    public int getMenuWidth() {
        return menuView.getWidth();
    }


    /**
     * Shows distance px of the menu, kept between closed and fully open.
     */
    public void swipe(int distance) {
        scrollTo(Math.max(0, Math.min(distance, getMenuWidth())), 0);
    }

    public void open() {
        scrollTo(getMenuWidth(), 0);
    }

    public void close() {
        scrollTo(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row is as high as its content; the menu fills that height.
        measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = contentView.getMeasuredHeight();
        menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        contentView.layout(0, 0, width, contentView.getMeasuredHeight());
        menuView.layout(width, 0, width + menuView.getMeasuredWidth(), menuView.getMeasuredHeight());
    }
}
