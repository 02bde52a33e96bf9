/*
 * Stand-in for Meiqia's com.meiqia.meiqiasdk.util.MQSoundPoolManager (not served by any
 * registry): the chat's notification sound, which is not played here.
 */
package com.meiqia.meiqiasdk.util;

import android.content.Context;

public class MQSoundPoolManager {

    private MQSoundPoolManager() {
    }

    public static MQSoundPoolManager getInstance(Context context) {
        return new MQSoundPoolManager();
    }

    public void playSound(int soundResId) {
    }

    public void release() {
    }
}
