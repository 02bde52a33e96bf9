/*
 * Stand-in for Tencent QQ's com.tencent.tauth.Tencent (not served by any registry). There is no
 * QQ app here: a share request is handed to QQ's share screen as the SDK does, and no activity
 * result is ever one of QQ's.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final int REQUEST_QQ_SHARE = 1;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /**
     * Starts QQ's share screen for a result with the share's title, summary and target URL.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtras(params);
        activity.startActivityForResult(intent, REQUEST_QQ_SHARE);
    }

    /**
     * Returns false: the result is not QQ's, and the listener is not called.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        return false;
    }
}
