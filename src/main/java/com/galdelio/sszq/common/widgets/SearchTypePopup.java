/*
 * A small pop-up offering two search types. Tapping one sends TYPE_UA (101) or TYPE_POI (100) as
 * an empty message to the Handler, if one was given. The popup does not close itself when a type
 * is chosen.
 */
package com.galdelio.sszq.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;

/**
 * 搜索栏的搜索类型
 */
public class SearchTypePopup extends PopupWindow {

  public static final int TYPE_POI = 100;
  public static final int TYPE_UA = 101;

  private Handler handler;

  View contentView;
  TextView uaTypeView;
  TextView poiTypeView;

  public SearchTypePopup(Activity activity, Handler handler) {
    super(activity);
    this.handler = handler;
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    contentView = inflater.inflate(R.layout.pop_select_search_key, null);
    uaTypeView = (TextView) contentView.findViewById(R.id.tvTypeUA);
    uaTypeView.setOnClickListener(new OnSingleClickListener() {
      @Override
      public void onSingleClick(View v) {
        notifyType(TYPE_UA);
      }
    });

    poiTypeView = (TextView) contentView.findViewById(R.id.tvTypePoi);
    poiTypeView.setOnClickListener(new OnSingleClickListener() {
      @Override
      public void onSingleClick(View v) {
        notifyType(TYPE_POI);
      }
    });

    setBackgroundDrawable(new BitmapDrawable());
    setContentView(contentView);
    setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    // Not focusable, so the window behind keeps input focus while the popup is up. It is
    // outside-touchable with a background set, so a touch outside dismisses it.
    setFocusable(false);
    setTouchable(true);
    setOutsideTouchable(true);
  }

  /**
   * Does nothing when no handler was supplied.
   */
  private void notifyType(int type) {
    if (handler != null) {
      handler.sendEmptyMessage(type);
    }
  }
}
