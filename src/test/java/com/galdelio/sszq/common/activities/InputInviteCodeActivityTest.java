/*
 * Signs a user in, makes them the current user and opens the invite-code screen, then taps Confirm
 * three times. An empty field gives a prompt toast. A code the server rejects gives a second toast
 * and leaves the stored parent code empty. A padded valid code is trimmed and kept both in the
 * local User row and on the server.
 */
package com.galdelio.sszq.common.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.network.ServerApi;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class InputInviteCodeActivityTest extends ServerTestBase {

    @Test
    public void anInvitationCodeIsCheckedAndKeptOnTheServer() {
        User user = signIn("invited-phone");
        // The user is saved so that DataSupport.findLast(User.class) later reads this row, which
        // the screen updates.
        user.save();
        SSZQBaseApplication.setCurrentUser(user);
        InputInviteCodeActivity activity = Robolectric.buildActivity(InputInviteCodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InputInviteCodeActivity.class)).setup().get();
        EditText code = (EditText) activity.findViewById(R.id.etInviteCode);

        activity.findViewById(R.id.tvConfirm).performClick();
        assertEquals(activity.getString(R.string.please_input_the_code), ShadowToast.getTextOfLatestToast());

        code.setText("NOPE99");
        // Lets 600 ms of the main looper's clock pass before the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.findViewById(R.id.tvConfirm).performClick();
        // Two toasts by now: the empty-field prompt and the reply to the rejected code.
        await(() -> ShadowToast.shownToastCount() == 2);
        // The rejected code leaves the stored parent code as the empty string.
        assertEquals("", DataSupport.findLast(User.class).getParent_invitation_code());

        code.setText(" ALICE1 ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.findViewById(R.id.tvConfirm).performClick();
        // The surrounding spaces are trimmed before the code is kept.
        await(() -> "ALICE1".equals(DataSupport.findLast(User.class).getParent_invitation_code()));
        Result saved = new Result();
        // Authenticating again fetches the user's record from the server, so the check reads the
        // server's copy rather than the local row.
        ServerApi.getInstance().authenticate(saved);
        assertEquals("ALICE1", ((JsonObject) saved.get().object).get("parent_invitation_code").getAsString());
    }
}
