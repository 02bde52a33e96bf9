/*
 * Stand-in for com.tbruyelle.rxpermissions.RxPermissions (0.9, not served by any registry). It
 * shows no permission dialog: request emits whether the permissions are granted already.
 */
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import rx.Observable;

public class RxPermissions {
    private final Context context;

    private RxPermissions(Context context) {
        this.context = context;
    }

    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    /**
     * Emits one value: true when every permission is granted to the app.
     */
    public Observable<Boolean> request(String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        return Observable.just(granted);
    }
}
