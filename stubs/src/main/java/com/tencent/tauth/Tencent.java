/*
 * Stand-in for Tencent QQ's com.tencent.tauth.Tencent (not served by any registry). There is no
 * QQ app here, so no activity result is ever one of QQ's.
 */
package com.tencent.tauth;

import android.content.Intent;

public class Tencent {

    /**
     * Returns false: the result is not QQ's, and the listener is not called.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        return false;
    }
}
