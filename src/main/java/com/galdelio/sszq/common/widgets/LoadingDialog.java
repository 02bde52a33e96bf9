/*
 * A loading dialog that shows or dismisses itself only while its Activity is not finishing.
 */
package com.galdelio.sszq.common.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.galdelio.sszq.common.R;

/**
 * 加载对话框
 */

public class LoadingDialog extends Dialog {
  private Activity activity;

  public LoadingDialog(Context context) {
    super(context, R.style.loading_dialog);
    // The context must be an Activity; any other Context throws ClassCastException here.
    activity = (Activity) context;
    setContentView(R.layout.loading);

  }

  @Override
  public void show() {
    if (activity != null && !activity.isFinishing()) {
      super.show();
    }
  }

  @Override
  public void dismiss() {
    if (activity != null && !activity.isFinishing()) {
      super.dismiss();
    }
  }
}
