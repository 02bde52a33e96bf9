package com.galdelio.sszq.common.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ScoreUtils {
    /**
     * Opens this app's page in the app market, where the user can rate it.
     */
    public static void openMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
