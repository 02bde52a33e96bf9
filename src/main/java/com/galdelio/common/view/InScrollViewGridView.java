/*
 * Grid that measures tall enough to show every row inside a scrolling parent: its height spec
 * becomes a very large AT_MOST limit, so GridView measures its full content height instead of a
 * scrolling viewport, and hover events are never intercepted.
 */
package com.galdelio.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class InScrollViewGridView extends GridView {

	public InScrollViewGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InScrollViewGridView(Context context) {
		super(context);
	}

	public InScrollViewGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	public boolean onInterceptHoverEvent(MotionEvent event) {
		return false;
	}
}
