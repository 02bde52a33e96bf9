package com.galdelio.common.view.swipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's swipe menu, filled in by a {@link SwipeMenuCreator}.
 */
public class SwipeMenu {

    List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}
