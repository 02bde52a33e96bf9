/*
 * Shows a share popup from the bottom of the invite screen when the base class asks to share an
 * invite. The popup and its handler, which adds nothing to the base Handler, are built on the
 * first call and reused afterwards; a mask view is made visible with each showing and hidden again
 * by the dismiss listener.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.popup.SharePopupWindow;
import com.galdelio.sszq.common.activities.SSZQInviteActivity;

public class InviteActivity extends SSZQInviteActivity {
    SharePopupWindow sharePopup;
    private Handler handler;

    @Override
    protected void shareInvite() {
        if (sharePopup == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
            sharePopup = new SharePopupWindow(101, this, null, handler);
            sharePopup.setFocusable(true);
            sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    maskView.setVisibility(View.GONE);
                }
            });
        }

        maskView.setVisibility(View.VISIBLE);
        sharePopup.showAtLocation((View) findViewById(R.id.rlMain), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

}
