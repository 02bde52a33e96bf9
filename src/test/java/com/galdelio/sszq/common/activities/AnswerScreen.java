package com.galdelio.sszq.common.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.activities.AnswerActivity;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.data.ActivityStore;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.UserActivityApi;

import java.time.Duration;

import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The answer screen as the task detail screen opens it: the task fetched from the server stand-in
 * and saved by ActivityStore, then action "AnswerActivity" with activity_id and isPreview.
 */
public final class AnswerScreen {
    public final ActivityController<AnswerActivity> controller;
    public final AnswerActivity activity;

    private AnswerScreen(Intent intent) {
        controller = Robolectric.buildActivity(AnswerActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Whether the task is read from the store and its pages made. */
    public boolean loaded() {
        return activity.paper != null && !activity.loadingDialog.isShowing();
    }

    /** Stores the task as SSZQUADetailActivity does before it starts the answer screen (a grab stored it already). */
    public static void store(UserActivity task) {
        if (!DataSupport.isExist(UserActivity.class, "activity_id=?", task.getActivity_id())) {
            ActivityStore.getInstance().saveActivity(task);
        }
    }

    public static UserActivity detail(String id) {
        ServerTestBase.Result detail = new ServerTestBase.Result();
        UserActivityApi.getInstance().getUserActivityDetail(id, detail);
        return (UserActivity) detail.get().object;
    }

    public static UserActivity grab(String id) {
        ServerTestBase.Result grab = new ServerTestBase.Result();
        UserActivityApi.getInstance().grabUserActivity(id, grab);
        grab.get();
        return detail(id);
    }

    public static AnswerScreen open(String id, boolean preview, boolean previewTraining) {
        Intent intent = new Intent();
        intent.setAction("AnswerActivity");
        intent.putExtra("activity_id", id);
        intent.putExtra("isPreview", preview);
        if (previewTraining) {
            intent.putExtra("isPreviewTraining", true);
        }
        return new AnswerScreen(intent);
    }

    public Question question(int index) {
        return activity.paper.getQuestions().get(index);
    }

    public int page() {
        return activity.viewPager.getCurrentItem();
    }

    /** Lets the clock pass, so a debounced button takes the next tap. */
    public static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.tvMsg)).getText().toString();
    }

    /** Taps the latest prompt's right button. */
    public static void dialogRight() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() {
        controller.pause().stop().destroy();
    }
}
