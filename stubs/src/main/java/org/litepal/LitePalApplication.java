/*
 * Stand-in for LitePal's org.litepal.LitePalApplication (LitePal 1.x, not served by any
 * registry): the Application the app's Application extends, holding the Context LitePal works in.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    static Context sContext;

    /**
     * The Context given to LitePal.initialize; the store opens its database through it.
     */
    public static Context getContext() {
        return sContext;
    }
}
