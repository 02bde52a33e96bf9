package com.galdelio.common.view.swipeMenuListView;

import android.content.Context;

/**
 * One button of a swipe menu: a title on a coloured ground.
 */
public class SwipeMenuItem {

    Context context;
    String title;
    int titleColor;
    int titleSize;
    int backgroundColorRes;
    int width;
    int padding;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    /**
     * Title size in sp.
     */
    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    /**
     * The ground colour, as a colour resource id.
     */
    public void setBackground(int colorRes) {
        this.backgroundColorRes = colorRes;
    }

    /**
     * Width in px.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Padding on every side in px.
     */
    public void setPadding(int padding) {
        this.padding = padding;
    }
}
