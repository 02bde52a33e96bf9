/*
 * Exercises UADetailActivity as the task lists launch it, using the test server's fixture tasks.
 * Helpers sign in either through the base class or directly through the server API, keeping the
 * returned user and token as the sign-in screen does. They then build the screen with the list's
 * extras and wait until its first text is filled. Prompts are matched by the prefix of the latest
 * dialog's tvMsg and answered by button id. Each test compares what the screen shows or starts
 * with the task fetched back from the server, covering offline and online grabs, withdrawing,
 * comments, plans, files, navigation and sharing.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.activities.PlayVideoActivity;
import com.galdelio.sszq.common.activities.TallyPlanActivity;
import com.galdelio.sszq.common.entities.Comment;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.preferences.SpUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The task detail as the task lists open it: texts, buttons, grabbing, comments, plan, files, navigation, sharing. */
public class UADetailActivityTest extends ServerTestBase {
    private static final String SHELF_TASK = "5b0000000000000000000001";
    private static final String OPEN_TASK = "5b0000000000000000000003";
    private static final String ONLINE_TEMPLATE = "5b0000000000000000000101";

    /** Keeps a sign-in reply's user and token, as the sign-in screen does. */
    private static void keep(Result reply) {
        JsonObject json = (JsonObject) reply.get().object;
        // saveThrows makes a failed local save stop the test. The token is stored under the
        // access_token preference.
        NetworkManager.getGson().fromJson(json.get("user"), User.class).saveThrows();
        SpUtils.putString2("access_token", json.get("access_token").getAsString());
    }

    /** Signs in as Bob, whose WeChat account is bound. */
    private static void signInAsBob() {
        Result sms = new Result();
        // Signing in by code needs two values: the object from the SMS-code reply and the code the
        // server recorded for that number.
        ServerApi.getInstance().getSMSCode("13800000002", "sign_in", sms);
        Result reply = new Result();
        ServerApi.getInstance().signByCode("13800000002", (String) sms.get().object,
                server.lastSmsCode("13800000002"), "detail-bob", "phone", reply);
        keep(reply);
    }

    /** The screen as the not-grabbed list starts it for a row (uAType 0 offline, 1 online), once loaded. */
    private static UADetailActivity open(String id, int uaType) {
        // These extras are the ones the not-grabbed list passes; only the id and uAType change
        // between tests.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UADetailActivity.class)
                .putExtra("activity_id", id).putExtra("status", "opening").putExtra("updateTime", "")
                .putExtra("isPaid", false).putExtra("uAType", uaType);
        return open(intent);
    }

    private static UADetailActivity open(Intent intent) {
        UADetailActivity screen = Robolectric.buildActivity(UADetailActivity.class, intent).setup().get();
        // tvFirst is filled only once the detail has loaded, so waiting for it guarantees that
        // every later text check sees server data.
        await(() -> text(screen, R.id.tvFirst).length() > 0);
        return screen;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static boolean promptShows(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The null and showing checks stop a dismissed dialog, or one without tvMsg, from
        // matching. Matching by prefix allows text such as a time limit to follow the fixed part
        // of the message.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tvMsg) != null
                && ((TextView) dialog.findViewById(R.id.tvMsg)).getText().toString().startsWith(message);
    }

    /** Waits for the prompt dialog starting with the text and presses its button. */
    private static void answerPrompt(String message, int button) {
        await(() -> promptShows(message));
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Runs the work the button posts before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static UserActivity onServer(String id) {
        Result result = new Result();
        UserActivityApi.getInstance().getUserActivityDetail(id, result);
        return (UserActivity) result.get().object;
    }

    @Test
    public void openingTaskShowsItsTextsAndIsGrabbedOffline() {
        signInAsBob();
        UADetailActivity screen = open(SHELF_TASK, 0);
        assertEquals("8", text(screen, R.id.tvReward));
        assertEquals("yuan", text(screen, R.id.tvRewardUnit));
        assertEquals("Take the task, then answer it in time", text(screen, R.id.tvUARestriction));
        assertEquals(onServer(SHELF_TASK).getPoi().getName(), text(screen, R.id.tvPoiName));
        // Before the task is grabbed, the bottom buttons offer Preview and Take the task.
        assertEquals("Preview", text(screen, R.id.tvLeftBottom));
        assertEquals("Take the task", text(screen, R.id.tvRightBottom));

        screen.findViewById(R.id.tvRightBottom).performClick();

        // Grabbing an offline task shows a prompt with its time limit. After confirming, the
        // server holds the task as answering and the restriction line switches to a deadline.
        answerPrompt("The task is yours. Finish it within", R.id.tvRight);
        assertEquals("answering", onServer(SHELF_TASK).getStatus());
        assertEquals("Start answering", text(screen, R.id.tvRightBottom));
        assertTrue(text(screen, R.id.tvUARestriction).startsWith("Answer by "));
    }

    @Test
    public void passedTaskFromMyTasksAsksAnUnboundUserToBindForTheMoney() {
        Result alice = new Result();
        // This account is the unbound one, so a passed task asks it to bind before the money can
        // be withdrawn.
        ServerApi.getInstance().loginByPwd("13800000001", "secret123", "detail-alice", "phone", alice);
        keep(alice);
        // As my tasks' list starts it for a row.
        UADetailActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), UADetailActivity.class)
                .putExtra("activity_id", "5b0000000000000000000005").putExtra("status", "passed")
                .putExtra("isPaid", false).putExtra("uAType", 2));
        assertEquals("Bind your WeChat account to receive the money", text(screen, R.id.tvUARestriction));
        assertEquals("Check answers", text(screen, R.id.tvLeftBottom));
        assertEquals("Withdraw", text(screen, R.id.tvRightBottom));
        // The bind prompt appears as soon as the screen loads. tvLeft dismisses it, so the test
        // can press Withdraw itself.
        answerPrompt("The answer passed. Bind your WeChat account", R.id.tvLeft);

        screen.findViewById(R.id.tvRightBottom).performClick();

        // For this unbound user, Withdraw starts binding by action name.
        assertEquals("BindingActivity", shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void onlineTaskIsGrabbedThroughTheTemplateAndItsResult() {
        signIn("detail-online");
        UADetailActivity screen = open(ONLINE_TEMPLATE, 1);
        // Online tasks hide the navigation row.
        assertEquals(View.GONE, screen.findViewById(R.id.rlToNavigation).getVisibility());

        screen.findViewById(R.id.tvRightBottom).performClick();
        // The server takes the grab at once; the screen asks for its result 15 s later.
        String done = "The task is yours. You can start answering.";
        // Each poll advances the looper by 15 seconds, so the delayed result check fires however
        // many polls it takes for the grab reply to arrive first.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            return promptShows(done);
        });
        answerPrompt(done, R.id.tvRight);
        assertEquals("Start answering", text(screen, R.id.tvRightBottom));
        Result copy = new Result();
        // Asked with the template id, the server returns the user's own copy of the task, which is
        // now answering.
        UserActivityApi.getInstance().getGrabbedResult(ONLINE_TEMPLATE, copy);
        assertEquals("answering", ((UserActivity) copy.get().object).getStatus());
    }

    @Test
    public void commentsAreListedAndABoundUserSendsOne() {
        signInAsBob();
        UADetailActivity screen = open(SHELF_TASK, 0);
        ListView comments = screen.findViewById(R.id.lvComments);
        // The shelf task has one fixture comment, rendered as the author and the text, and the
        // count label reads 1 comments.
        await(() -> comments.getAdapter().getCount() == 1);
        assertEquals("Bob: 冰柜在门口左边。", text(comments.getAdapter().getView(0, null, comments), R.id.tvComment));
        assertEquals("1 comments", text(screen, R.id.tvCommentCount));

        screen.findViewById(R.id.tvSetComment).performClick();
        // For a bound user, the tap opens the comment bar in place instead of a prompt.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlSetComment).getVisibility());
        ((TextView) screen.findViewById(R.id.etComment)).setText("开门了");
        screen.findViewById(R.id.tvSend).performClick();

        // The count reaches 2 once the post returns. The server's list keeps posting order, so the
        // new comment is at index 1.
        await(() -> text(screen, R.id.tvCommentCount).equals("2 comments"));
        Result stored = new Result();
        UserActivityApi.getInstance().getComments(SHELF_TASK, stored);
        @SuppressWarnings("unchecked")
        List<Comment> onServer = (List<Comment>) stored.get().object;
        assertEquals("开门了", onServer.get(1).getContent());
    }

    @Test
    public void anUnboundUserIsSentToBindingToComment() {
        signIn("detail-unbound");
        UADetailActivity screen = open(OPEN_TASK, 0);

        screen.findViewById(R.id.tvSetComment).performClick();
        // An unbound user is asked to bind first, and confirming starts BindingActivity by class.
        answerPrompt("Bind your WeChat account to write comments", R.id.tvRight);

        assertEquals(BindingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timePlansAndTheTasksFilesOpen() throws Exception {
        signIn("detail-files");
        UADetailActivity screen = open(OPEN_TASK, 0);
        // The open task has no time plan for today.
        assertEquals("No time plan today", text(screen, R.id.tvTime));

        screen.findViewById(R.id.llTally).performClick();
        TallyPlanActivity plans = Robolectric.buildActivity(TallyPlanActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // Only the plan not started yet is listed.
        ListView list = plans.findViewById(R.id.lv);
        // Header and footer rows are subtracted so that only the plan rows are counted.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("You can answer the task at these times:", text(plans, R.id.tvPrompt));

        // The guide was downloaded before: it opens in the viewer.
        assertEquals("opening_guide.pdf", text(screen, R.id.tvFileName));
        // An empty file at the expected download path is enough for the screen to treat the guide
        // as downloaded and open it with ACTION_VIEW instead of downloading it.
        File guide = new File(SSZQBaseApplication.FILES_DIR + "/task_open/opening_guide.pdf");
        guide.getParentFile().mkdirs();
        guide.createNewFile();
        screen.findViewById(R.id.rlPDFDownload).performClick();
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(guide.getPath(), viewer.getData().getPath());

        // Off Wi-Fi the video plays after a confirmation, through the server's video page.
        screen.findViewById(R.id.rlPlayVideo).performClick();
        // After the Wi-Fi prompt is confirmed, PlayVideoActivity loads the server's video page
        // with the file's full URL as its url parameter.
        answerPrompt("You are not on Wi-Fi.", R.id.tvRight);
        Intent video = shadowOf(screen).getNextStartedActivity();
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, video).setup().get();
        String url = server.baseUrl() + "video?url=" + server.baseUrl() + "videos/opening.mp4";
        assertEquals(url, shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void navigationOpensTheInstalledMapAppAtTheStore() {
        signIn("detail-navigation");
        UADetailActivity screen = open(OPEN_TASK, 0);

        screen.findViewById(R.id.rlToNavigation).performClick();
        // With no map app installed, the first tap only shows a prompt.
        answerPrompt("No map app is installed", R.id.tvRight);

        // Installing the map app's package and setting a current fix make the second tap start a
        // route plan in that app.
        PackageInfo aMap = new PackageInfo();
        aMap.packageName = "com.autonavi.minimap";
        shadowOf(screen.getPackageManager()).installPackage(aMap);
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(39.90);
        fix.setLongitude(116.40);
        CoordinateConverter.setCurrentLocation(fix);
        // Lets the new fix and the installed package take effect before the second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.rlToNavigation).performClick();

        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", map.getPackage());
        // The start is the fix, 39.90 and 116.40, printed as 39.9 and 116.4. The destination
        // 39.99, 116.48 comes from the task and not from the fix.
        assertEquals("amapuri://route/plan/?slat=39.9&slon=116.4&dlat=39.99&dlon=116.48&dev=0&t=0", map.getDataString());
    }

    @Test
    public void shareSheetSendsTheTaskPageToWeChat() {
        signIn("detail-share");
        // As the map screen keeps it from the server's app info.
        SpUtils.putString2("task_share_page_url", "http://127.0.0.1/share/task");
        UADetailActivity screen = open(OPEN_TASK, 0);

        screen.findViewById(R.id.tvDefaultHeaderRight).performClick();
        // The share sheet is a PopupWindow, so it is read from the application's shadow rather
        // than the dialog list.
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        sheet.getContentView().findViewById(R.id.tvWechatFriend).performClick();

        Intent weChat = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.tencent.mm", weChat.getComponent().getPackageName());
        // The shared link is the stored share page URL with the task's activity_id appended as a
        // query parameter.
        assertEquals("http://127.0.0.1/share/task?activity_id=" + OPEN_TASK, weChat.getStringExtra("url"));
        assertEquals("社区店开门情况", weChat.getStringExtra("title"));
        // Choosing a target closes the sheet and also hides ivMask.
        assertTrue(!sheet.isShowing());
        assertEquals(View.GONE, screen.findViewById(R.id.ivMask).getVisibility());
    }
}
