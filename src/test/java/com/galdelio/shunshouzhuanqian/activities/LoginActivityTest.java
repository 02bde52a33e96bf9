/*
 * Exercises both login paths against the test server. open builds a fresh login screen with the
 * phone typed in. sendCode taps send, waits for the success toast and reads the code the server
 * recorded. logIn fills the second field, taps login and expects the screen to finish, a
 * MapActivity intent, and the phone on the current user. A code login for an account without
 * WeChat passes through a prompt and WXEntryActivity first.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.wxapi.WXEntryActivity;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ServerTestBase {

    private static LoginActivity open(String phone) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        ((TextView) activity.findViewById(R.id.etPhoneNumber)).setText(phone);
        return activity;
    }

    /** Logs in with the given second field (code or password) and waits for the home screen. */
    private static void logIn(LoginActivity activity, String second, String phone) {
        ((TextView) activity.findViewById(R.id.etSecond)).setText(second);
        // The second field is retyped on each call, which lets the first test reuse the screen
        // after a wrong code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.tvLogin).performClick();
        await(() -> activity.isFinishing());
        // The home screen is started by its action string, MapActivity, so the check reads the
        // action, not a component.
        assertEquals("MapActivity", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(phone, SSZQBaseApplication.getCurrentUser().getMobile_phone());
    }

    private static String sendCode(LoginActivity activity, String phone) {
        activity.findViewById(R.id.tvSendCode).performClick();
        await(() -> activity.getString(R.string.get_sms_code_success).equals(ShadowToast.getTextOfLatestToast()));
        // The code is taken from what the test server recorded for this phone, not from the
        // screen.
        return server.lastSmsCode(phone);
    }

    @Test
    public void logsInBySmsCodeAndByPassword() {
        LoginActivity byCode = open("13800000002");
        String code = sendCode(byCode, "13800000002");
        ((TextView) byCode.findViewById(R.id.etSecond)).setText(String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        // The typed code is the real one plus one, wrapped to six digits: 123456 becomes 123457
        // and 999999 becomes 000000, so it differs from any six-digit code.
        byCode.findViewById(R.id.tvLogin).performClick();
        await(() -> byCode.getString(R.string.sms_verify_code_wrong).equals(ShadowToast.getTextOfLatestToast()));
        logIn(byCode, code, "13800000002");

        LoginActivity byPassword = open("13800000001");
        // The password path is reached by tapping tvLoginByPwd; logIn then types secret123 into
        // the same second field.
        byPassword.findViewById(R.id.tvLoginByPwd).performClick();
        logIn(byPassword, "secret123", "13800000001");
    }

    @Test
    public void aCodeLoginOfAnAccountWithoutWechatGoesThroughWechatAuthorization() {
        LoginActivity activity = open("13800000001");
        ((TextView) activity.findViewById(R.id.etSecond)).setText(sendCode(activity, "13800000001"));
        activity.findViewById(R.id.tvLogin).performClick();
        // The server asks for WeChat authorization first; the prompt's right button gives it.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvRight) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // WeChat answers the authorization request through the app's WXEntryActivity.
        Intent wechat = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), wechat.getComponent().getClassName());
        // Building WXEntryActivity with the recorded intent replays WeChat's answer; the login
        // screen is then awaited until it finishes.
        Robolectric.buildActivity(WXEntryActivity.class, wechat).setup();
        await(() -> activity.isFinishing());
        assertEquals("MapActivity", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("13800000001", SSZQBaseApplication.getCurrentUser().getMobile_phone());
        assertTrue(SSZQBaseApplication.getCurrentUser().getThird_party_account_id().startsWith("wx_"));
    }
}
