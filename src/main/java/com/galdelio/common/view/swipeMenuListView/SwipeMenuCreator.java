package com.galdelio.common.view.swipeMenuListView;

/**
 * Fills the swipe menu of the row at position (in the adapter, not counting list headers).
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu, int position);
}
