/*
 * Extends ListView with three touch behaviours that share one gesture state: a pull down at the
 * top grows a header whose height decides on release whether a refresh starts, a pull up at the
 * end builds footerPull, which decides whether a load starts, and a sideways drag over a row
 * scrolls that row's SwipeMenuLayout to show its menu. onInterceptTouchEvent records the down
 * point and picks the touched row. onTouchEvent then gives each move to at most one of swiping,
 * header growth or footer pull. setAdapter wraps the owner's adapter in MenuAdapter so every row
 * carries a menu, and the owner ends a refresh or load with stopRefresh or stopLoadMore.
 */
package com.galdelio.common.view.xListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.galdelio.common.R;
import com.galdelio.common.view.swipeMenuListView.SwipeMenu;
import com.galdelio.common.view.swipeMenuListView.SwipeMenuCreator;
import com.galdelio.common.view.swipeMenuListView.SwipeMenuLayout;

/**
 * ListView with pull down to refresh (a header revealed by the pull), load more (pull up at the
 * end, or tap the footer) and rows that swipe left to show a menu. The header is list position 0;
 * the positions handed to the menu creator and the menu listener are adapter positions.
 */
public class PullToRefreshSwipeMenuListView extends ListView {

    // Pulled distance per px of revealed header.
    private static final float PULL_RATIO = 1.8f;
    /**
     * Both sizes are in dp and turned into px once in init; at density 2 the header is 120 px, and
     * a pull up must pass 100 px.
     */
    private static final int HEADER_HEIGHT_DP = 60;
    private static final int LOAD_MORE_PULL_DP = 50;

    /**
     * Its layout height is the pulled distance, and that height is also the state read to choose
     * the hint text and, on release, refresh or collapse.
     */
    private LinearLayout headerContent;
    private TextView headerHint;
    private LinearLayout footerView;
    private TextView footerHint;
    private int headerHeight;
    private int loadMorePull;
    /**
     * Sideways distance a finger must exceed before a move counts as a swipe.
     */
    private int touchSlop;

    private boolean pullRefreshEnable = true;
    /**
     * Off until setPullLoadEnable(true); while off, the footer hint stays hidden and startLoadMore
     * returns at once.
     */
    private boolean pullLoadEnable;
    /**
     * True from startRefresh until stopRefresh; while set, the header ignores pulls and keeps its
     * full height on release.
     */
    private boolean refreshing;
    private boolean loadingMore;
    /**
     * Guards addFooterView so repeated setAdapter calls add the footer only once.
     */
    private boolean footerAdded;
    private XListViewListener listViewListener;

    /**
     * False by default, so rows do not swipe until setCanOpenMenu(true).
     */
    private boolean canOpenMenu;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;

    private float downX;
    private float downY;
    /**
     * Y of the previous event, so each move's dy is the step since the last event, not since the
     * down.
     */
    private float lastY;
    /**
     * Upward distance pulled at the end of the list in this gesture; reset on down and on release.
     */
    private float footerPull;
    private boolean swiping;
    /**
     * The touched row's scroll at down, so dragging an already open row starts from its open
     * position.
     */
    private int touchRowStartScroll;
    private SwipeMenuLayout touchRow;
    /**
     * The row the last swipe left open; closed when a touch begins on any other place.
     */
    private SwipeMenuLayout openRow;

    public PullToRefreshSwipeMenuListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        headerHeight = (int) (HEADER_HEIGHT_DP * density);
        loadMorePull = (int) (LOAD_MORE_PULL_DP * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // The header shows the bottom of its hint, as much as the pull has revealed. The list
        // measures a header of height 0 to its content, so the height is set on the content.
        LinearLayout header = new LinearLayout(context);
        headerContent = new LinearLayout(context);
        headerContent.setGravity(Gravity.BOTTOM);
        header.addView(headerContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        headerHint = new TextView(context);
        headerHint.setGravity(Gravity.CENTER);
        headerContent.addView(headerHint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        // Added first, unselectable, it is list position 0, which the getFirstVisiblePosition() ==
        // 0 test in onTouchEvent relies on.
        addHeaderView(header, null, false);

        footerView = new LinearLayout(context);
        footerHint = new TextView(context);
        footerHint.setGravity(Gravity.CENTER);
        // Hidden until setPullLoadEnable(true) shows it.
        footerHint.setVisibility(GONE);
        footerHint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the same guard as a pull, so a tap while loading or disabled does
                // nothing.
                startLoadMore();
            }
        });
        footerView.addView(footerHint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        updateHints();
    }

    /**
     * Wraps the adapter so each row becomes a {@link SwipeMenuLayout}. The load-more footer goes in
     * with the first adapter, after any footer added before it.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView, null, false);
        }
        // A null adapter is passed through unwrapped.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) {
            // Collapses any pulled header; the refreshing flag is left unchanged.
            setHeaderHeight(0);
        }
    }

    /**
     * Shows or hides the load-more footer. Either way a load in progress counts as finished.
     */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        loadingMore = false;
        footerHint.setVisibility(enable ? VISIBLE : GONE);
        updateHints();
    }

    public void setXListViewListener(XListViewListener listener) {
        listViewListener = listener;
    }

    public void stopRefresh() {
        refreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loadingMore = false;
        updateHints();
    }

    /** The pull-to-refresh header's content (what a pull reveals). */
    public View getHeaderView() {
        return headerContent;
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    /**
     * Turning it off closes an open menu.
     */
    public void setCanOpenMenu(boolean canOpenMenu) {
        this.canOpenMenu = canOpenMenu;
        if (!canOpenMenu && openRow != null) {
            openRow.close();
            openRow = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down always passes through here whichever view then handles the touch, so
                // gesture state is reset for every touch.
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // A sideways move over a row is taken from the row's own views.
                if (isSideSwipe(ev)) {
                    // Returning true sends the rest of the gesture to this list's onTouchEvent,
                    // where swiping begins.
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!swiping && isSideSwipe(ev)) {
                    swiping = true;
                    // The list drops this gesture: no scroll, no click.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    // A finger moving left makes ev.getX() - downX negative, so the scroll grows:
                    // from a closed row, 80 px left gives 80, clamped by swipe to the menu width.
                    touchRow.swipe((int) (touchRowStartScroll - (ev.getX() - downX)));
                    return true;
                }
                float dy = ev.getY() - lastY;
                lastY = ev.getY();
                // The header grows only while the top is shown; once it has some height, upward
                // moves shrink it too, down to 0.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
                        && (headerContent.getLayoutParams().height > 0 || dy > 0)) {
                    // Each px of header needs PULL_RATIO px of drag: a 90 px move down adds 50 px.
                    setHeaderHeight(headerContent.getLayoutParams().height + (int) (dy / PULL_RATIO));
                    setSelection(0);
                } else if (pullLoadEnable && !loadingMore && getLastVisiblePosition() == getCount() - 1
                        && (footerPull > 0 || dy < 0)) {
                    // An upward move has dy < 0, so footerPull grows by its size; moving back down
                    // lowers it, never below 0.
                    footerPull = Math.max(0, footerPull - dy);
                    updateHints();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // Let go past half the menu, it opens; otherwise it closes.
                    if (touchRow.getScrollX() > touchRow.getMenuWidth() / 2) {
                        // With a 200 px menu, a release at scroll 120 opens it; at exactly 100 it
                        // closes, as the test is strict.
                        touchRow.open();
                        openRow = touchRow;
                    } else {
                        touchRow.close();
                    }
                    return true;
                }
                // A header at least its full height starts a refresh on release; a shorter one
                // snaps back to 0.
                if (!refreshing && headerContent.getLayoutParams().height > 0) {
                    if (headerContent.getLayoutParams().height >= headerHeight) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                // Read before the reset below, which also returns the footer hint to its normal
                // text.
                if (footerPull > loadMorePull) {
                    startLoadMore();
                }
                footerPull = 0;
                updateHints();
                break;
        }
        // Moves and releases outside a swipe also reach ListView, so ordinary scrolling and clicks
        // keep working.
        return super.onTouchEvent(ev);
    }

    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        lastY = ev.getY();
        swiping = false;
        footerPull = 0;
        // A point off every row gives INVALID_POSITION and getChildAt returns null; the header and
        // footer are not SwipeMenuLayouts, so in all these cases row is null.
        View child = getChildAt(pointToPosition((int) ev.getX(), (int) ev.getY()) - getFirstVisiblePosition());
        SwipeMenuLayout row = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
        // Touching anywhere but the open row closes its menu.
        if (openRow != null && openRow != row) {
            openRow.close();
            openRow = null;
        }
        // With menus off no row is tracked, so isSideSwipe is false and no swipe can start.
        touchRow = canOpenMenu ? row : null;
        touchRowStartScroll = touchRow != null ? touchRow.getScrollX() : 0;
    }

    /**
     * A move more sideways than up or down, past the touch slop, over a row that has a menu.
     */
    private boolean isSideSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        // A row whose menu is 0 px wide never swipes. With slop 16, a move 20 px sideways and 15
        // down counts; 20 sideways and 25 down does not.
        return touchRow != null && touchRow.getMenuWidth() > 0 && dx > touchSlop
                && dx > Math.abs(ev.getY() - downY);
    }

    private void startRefresh() {
        // Set before the listener runs, so a listener that stops at once leaves no header.
        refreshing = true;
        setHeaderHeight(headerHeight);
        if (listViewListener != null) {
            listViewListener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Shared by the footer tap and the pull release, so onLoadMore is not called again while a
        // load runs.
        if (!pullLoadEnable || loadingMore) {
            return;
        }
        loadingMore = true;
        updateHints();
        if (listViewListener != null) {
            listViewListener.onLoadMore();
        }
    }

    private void setHeaderHeight(int height) {
        // Upward moves can make the sum negative, so it is clamped to 0; requestLayout makes the
        // list measure the header row again.
        headerContent.getLayoutParams().height = Math.max(0, height);
        headerContent.requestLayout();
        updateHints();
    }

    private void updateHints() {
        // A running refresh or load takes priority, then the ready state (full header height, or
        // footer pulled past loadMorePull), else the normal text.
        if (refreshing) {
            headerHint.setText(R.string.xlistview_header_hint_loading);
        } else if (headerContent.getLayoutParams().height >= headerHeight) {
            headerHint.setText(R.string.xlistview_header_hint_ready);
        } else {
            headerHint.setText(R.string.xlistview_header_hint_normal);
        }
        if (loadingMore) {
            footerHint.setText(R.string.xlistview_header_hint_loading);
        } else if (footerPull > loadMorePull) {
            footerHint.setText(R.string.xlistview_footer_hint_ready);
        } else {
            footerHint.setText(R.string.xlistview_footer_hint_normal);
        }
    }

    /**
     * Puts each row of the wrapped adapter into a SwipeMenuLayout with the menu the creator makes
     * for its position.
     */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout row = (SwipeMenuLayout) convertView;
            // The wrapped adapter gets the recycled row's old content to reuse.
            View content = adapter.getView(position, row == null ? null : row.getContentView(), parent);
            // The list hands back only rows this adapter built; a new row is made whenever the
            // wrapped adapter returns a different view, since each row is built around its own
            // content.
            if (row == null || content != row.getContentView()) {
                row = new SwipeMenuLayout(content);
            }
            // A new menu is built at every bind, so the creator can vary items by position;
            // setMenu also scrolls a recycled open row back to closed.
            final SwipeMenu menu = new SwipeMenu();
            if (menuCreator != null) {
                menuCreator.create(menu, position);
            }
            final SwipeMenuLayout menuRow = row;
            row.setMenu(menu, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuItemClickListener != null) {
                        // The tag set in SwipeMenuLayout.setMenu is the item's index in
                        // menu.items; position is the adapter position of this bind.
                        menuItemClickListener.onMenuItemClick(position, menu, (Integer) v.getTag());
                    }
                    // The row closes after every item click, whether or not a listener is set.
                    menuRow.close();
                }
            });
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // This and the methods below forward to the wrapped adapter, so counts, ids and view
            // types are its own.
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }

    /**
     * What the list asks of its owner.
     */
    public interface XListViewListener {
        /**
         * Called from startRefresh once the header is at full height; the owner ends it with
         * stopRefresh.
         */
        void onRefresh();

        /**
         * Called after loadingMore is set; the owner ends it with stopLoadMore or
         * setPullLoadEnable.
         */
        void onLoadMore();
    }

    public interface OnMenuItemClickListener {
        /**
         * position is the adapter position; index is the item's index in menu.
         */
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }
}
