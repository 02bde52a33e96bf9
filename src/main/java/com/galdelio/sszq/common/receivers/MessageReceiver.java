/*
 * Reacts to chat broadcasts. When a new-message action arrives, it looks up that message by the id
 * in the intent extra, sets a shared static flag and posts message code 1 to the handler given at
 * construction so its owner can refresh. The other two actions are recognized but do nothing.
 */
package com.galdelio.sszq.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.meiqia.core.MQMessageManager;

/**
 * 美洽未读消息广播接收者
 */
public class MessageReceiver extends BroadcastReceiver {

    private Handler handler;
    /**
     * Static, so it is shared by every instance and stays true until other code resets it; nothing
     * in this class sets it back to false.
     */
    public static boolean newMessageReceived = false;

    public MessageReceiver(Handler mHandler) {
        this.handler = mHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("new_msg_received_action".equals(action)) {
            // 收到新消息，刷新 UI
            String newMessageId = intent.getStringExtra("msgId");
            // The returned message is not kept; only the lookup by id happens here.
            MQMessageManager.getInstance(context).getMQMessage(newMessageId);

            newMessageReceived = true;

            // The handler passed to the constructor decides what code 1 means; a null handler
            // makes this line throw.
            handler.sendEmptyMessage(1);
        } else if ("agent_inputting_action".equals(action)) {
            // 客服正在输入
        } else if ("agent_change_action".equals(action)) {
            // 客服与用户的配对关系发生改变
        }
    }
}
