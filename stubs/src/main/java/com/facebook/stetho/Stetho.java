/*
 * Stand-in for Facebook's com.facebook.stetho.Stetho (debug bridge, not served by any registry):
 * the call is accepted and no bridge is started.
 */
package com.facebook.stetho;

import android.content.Context;

public class Stetho {

    public static void initializeWithDefaults(Context context) {
    }
}
