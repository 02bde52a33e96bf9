/*
 * Signs up a new phone number through SignActivity against the test server. The test requests an
 * SMS code, waits for the success toast, and types the code the server recorded together with a
 * password. It then checks that the screen finishes, opens the map by action, and leaves the new
 * user as the current user.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignActivityTest extends ServerTestBase {

    @Test
    public void signsUpWithTheSmsCodeTheServerSent() {
        SignActivity activity = Robolectric.buildActivity(SignActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SignActivity.class)).setup().get();
        String phone = "13912345678";
        ((TextView) activity.findViewById(R.id.etPhoneNumber)).setText(phone);
        activity.findViewById(R.id.tvSendCode).performClick();
        // The code request is asynchronous. Waiting for the toast ensures the server has recorded
        // a code before lastSmsCode reads it.
        await(() -> activity.getString(R.string.get_sms_code_success).equals(ShadowToast.getTextOfLatestToast()));

        ((TextView) activity.findViewById(R.id.etSMSCode)).setText(server.lastSmsCode(phone));
        ((TextView) activity.findViewById(R.id.etPassword)).setText("secret456");
        activity.findViewById(R.id.tvSign).performClick();
        await(() -> activity.isFinishing());

        // The map screen is started by its action name rather than by class.
        assertEquals("MapActivity", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(phone, SSZQBaseApplication.getCurrentUser().getMobile_phone());
    }
}
