/*
 * List that measures tall enough to show every item inside a scrolling parent: its height spec
 * becomes a very large AT_MOST limit, so ListView measures its full content height instead of a
 * viewport, and hover events are never intercepted.
 */
package com.galdelio.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class InScrollViewListView extends ListView {

	public InScrollViewListView(Context context) {
		super(context);
	}

	public InScrollViewListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InScrollViewListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
		MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	public boolean onInterceptHoverEvent(MotionEvent event) {
		return false;
	}
}
