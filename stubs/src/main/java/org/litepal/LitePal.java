/*
 * Stand-in for LitePal's org.litepal.LitePal (LitePal 1.x, not served by any registry).
 */
package org.litepal;

import android.content.Context;

public class LitePal {

    /**
     * Must run before the first DataSupport call. A new Context (a new Application) makes the
     * store reopen its database in that Context's data directory.
     */
    public static void initialize(Context context) {
        LitePalApplication.sContext = context;
    }
}
