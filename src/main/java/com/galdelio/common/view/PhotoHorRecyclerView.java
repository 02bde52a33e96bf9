/*
 * RecyclerView that, after every layout pass, reports its first attached child view and that
 * child's layout position to a listener. firstChild is public and is null when there are no
 * children.
 */
package com.galdelio.common.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class PhotoHorRecyclerView extends RecyclerView {

    public PhotoHorRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Child 0 is the first view currently attached, which after scrolling need not be adapter
        // position 0.
        firstChild = getChildAt(0);

        if (scrollChangeListener != null) {
            scrollChangeListener.onItemScrolled(firstChild,getChildLayoutPosition(firstChild));
        }
    }

    public OnItemScrollChangeListener scrollChangeListener;
    public View firstChild;

    public void setOnItemScrollChangeListener(OnItemScrollChangeListener listener) {
        this.scrollChangeListener = listener;
    }

    public interface OnItemScrollChangeListener {
        void onItemScrolled(View child,int position);
    }
}
