/*
 * Follows the invite flow from the personal center. The invite screen shows the user's code,
 * invitee count, earnings and invitee rows from the server, and copies the code when it is tapped.
 * It also opens a share sheet whose WeChat Moments entry starts WeChat with a link built from the
 * stored achievement page url plus the invitation code.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.activities.PersonalCenterActivity;
import com.galdelio.sszq.common.preferences.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InviteActivityTest extends ServerTestBase {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void showsMyCodeAndInviteesAndSharesThroughTheSheet() {
        // The user signIn returns is installed as the current user before any screen is built.
        SSZQBaseApplication.setCurrentUser(signIn("alice-phone"));
        // The share link asserted at the end is this value with ?invitation_code=ALICE1 appended.
        SpUtils.putString2("task_achievement_page_url", "http://127.0.0.1/share/achievement"); // kept from the app info
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalCenterActivity.class)).setup().get();
        center.findViewById(R.id.tvToInvite).performClick();
        Intent intent = shadowOf(center).getNextStartedActivity();
        assertEquals(InviteActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, intent).setup().get();
        View screen = invite.getWindow().getDecorView();

        assertEquals("ALICE1", text(screen, R.id.tvMyCode));
        // Count and earnings come from a server call, so the count label is awaited; the earnings
        // label is then expected to be earnings_money formatted with 30.0.
        await(() -> text(screen, R.id.tvTotalInvites).equals(invite.getString(R.string.invite_count, 1)));
        assertEquals(invite.getString(R.string.earnings_money, 30.0), text(screen, R.id.tvTotalEarnings));
        ListView invitees = (ListView) invite.findViewById(R.id.lvInvites);
        // getView with a null convert view builds row 0 straight from the adapter, without laying
        // out the ListView.
        View bob = invitees.getAdapter().getView(0, null, invitees);
        assertEquals("Bob", text(bob, R.id.tvName));
        assertEquals("30.0元", text(bob, R.id.tvEarnings));
        // The validity cell is the number 180 followed by the day string.
        assertEquals("180" + invite.getString(R.string.day), text(bob, R.id.tvPeriodValidity));

        invite.findViewById(R.id.tvMyCode).performClick();
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ALICE1", clipboard.getText().toString());

        invite.findViewById(R.id.tvToInvite).performClick();
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        // The mask shows together with the sheet and must be hidden again once a share target is
        // picked.
        assertEquals(View.VISIBLE, invite.findViewById(R.id.ivMask).getVisibility());
        sheet.getContentView().findViewById(R.id.tvWechatMoments).performClick();

        Intent weChat = shadowOf(invite).getNextStartedActivity();
        assertEquals("com.tencent.mm", weChat.getComponent().getPackageName());
        assertEquals("http://127.0.0.1/share/achievement?invitation_code=ALICE1", weChat.getStringExtra("url"));
        assertFalse(sheet.isShowing());
        assertEquals(View.GONE, invite.findViewById(R.id.ivMask).getVisibility());
    }
}
