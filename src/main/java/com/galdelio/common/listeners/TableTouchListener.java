package com.galdelio.common.listeners;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that carries a value (a cell's view holder) and hands it to every touch.
 */
public abstract class TableTouchListener implements View.OnTouchListener {

    private Object holder;

    public TableTouchListener(Object holder) {
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return onHolderTouch(v, event, holder);
    }

    public abstract boolean onHolderTouch(View v, MotionEvent event, Object holder);
}
