package com.galdelio.sszq.common.receivers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.data.PriceRowDao;
import com.galdelio.sszq.common.entities.PriceRow;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.network.UserActivityApi;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ProgressReceiverTest extends ServerTestBase {

    /**
     * One id ties together the grab, the saved rows, the broadcast extras and the server lookup,
     * so all four refer to the same task.
     */
    private static final String ACTIVITY_ID = "5b0000000000000000000001";

    private static String serverActivity() {
        try {
            // The query is authorised with the token the sign-in left in NetworkManager. Any
            // failure is rethrown as an AssertionError, so the helper needs no throws clause.
            return new String(serverGet("v2/user/activity?activity_id=" + ACTIVITY_ID + "&access_token="
                    + NetworkManager.getAccessToken()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void saveRow(boolean exists) {
        PriceRow row = new PriceRow();
        row.setIs_exist(exists);
        PriceRowDao.getInstance().savePriceRow(ACTIVITY_ID, "q1", row);
    }

    private static void send(boolean atOnce) {
        Intent intent = new Intent();
        intent.setAction("updateProgress");
        intent.putExtra("activity_id", ACTIVITY_ID);
        intent.putExtra("type", 1);
        // false asks for the delayed report and true for the immediate one; the test sends them in
        // that order, as the answer screen would.
        intent.putExtra("isAtOnce", atOnce);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /**
     * The answer screen asks for a delayed report while prices are entered and for an immediate
     * one when it closes: the immediate one replaces the pending check and reaches the server.
     */
    @Test
    public void closingThePriceTaskReportsItsSkuProgressAtOnce() {
        Result signIn = new Result();
        ServerApi.getInstance().deviceSignIn("device-progress", "phone", signIn);
        assertEquals("success", signIn.get().getType());
        Result grab = new Result();
        // The server accepts progress only for a task held by the signed-in user, so the grab has
        // to succeed before any report can be stored.
        UserActivityApi.getInstance().grabUserActivity(ACTIVITY_ID, grab);
        assertEquals("success", grab.get().getType());
        // Two of the three rows are marked existing, which is where the expected count of 2 in the
        // final check comes from.
        saveRow(true);
        saveRow(true);
        saveRow(false);

        send(false);
        send(true);

        // Only the update_sku_process route writes complete_sku_count. Seeing 2 therefore means a
        // report built from the saved rows reached the server.
        await(() -> serverActivity().contains("\"complete_sku_count\":2"));
    }
}
