/*
 * Stand-in for Meiqia's chat screen com.meiqia.meiqiasdk.activity.MQConversationActivity (not
 * served by any registry): a plain, empty screen, since there is no chat service.
 */
package com.meiqia.meiqiasdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MQConversationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
