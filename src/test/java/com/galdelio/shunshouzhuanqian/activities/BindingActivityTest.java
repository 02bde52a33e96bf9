/*
 * Signs a device in, opens BindingActivity, taps its binding row, then feeds the intent that tap
 * starts into WXEntryActivity as WeChat's answer. The test waits until the binding label no longer
 * reads to_binding. It then checks that the current user holds an openid beginning with wx_ and
 * that the server reports the same third party account id.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.api.WechatApi;
import com.galdelio.shunshouzhuanqian.wxapi.WXEntryActivity;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Binding WeChat from the settings screen: WeChat's answer comes back through WXEntryActivity. */
public class BindingActivityTest extends ServerTestBase {

    @Test
    public void weChatSignInBindsTheAccount() {
        signIn("binding-device");
        BindingActivity screen = Robolectric.buildActivity(BindingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BindingActivity.class)).setup().get();

        screen.findViewById(R.id.rlBinding).performClick();
        // WeChat answers the sign-in request by starting the app's WXEntryActivity.
        Intent answer = shadowOf(screen).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // The recorded intent is replayed into a real WXEntryActivity; its setup is the only step
        // between the tap and the label change awaited below.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();

        await(() -> !((TextView) screen.findViewById(R.id.tvBinding)).getText().toString().equals(
                screen.getString(R.string.to_binding)));
        String openid = SSZQBaseApplication.getCurrentUser().getThird_party_account_id();
        assertEquals("wx_", openid.substring(0, 3));
        Result onServer = new Result();
        WechatApi.getInstance3().authenticate(onServer);
        assertEquals(openid, ((JsonObject) onServer.get().object).get("third_party_account_id").getAsString());
    }
}
