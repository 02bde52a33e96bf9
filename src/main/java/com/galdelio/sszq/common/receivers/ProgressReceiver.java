/*
 * Schedules a one-shot background check that counts local price rows still marked as existing for
 * an activity and, if there are any, reports that count to the server as progress. A start
 * broadcast either waits ten minutes or, with the at-once extra, cancels any pending timer and
 * runs at once; a stop broadcast cancels the timer. The isScheduled flag and the timer field are
 * shared between onReceive and the timer thread. A new check is queued only while no earlier one
 * is still marked scheduled.
 */
package com.galdelio.sszq.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.PriceRow;
import com.galdelio.sszq.common.network.UserActivityApi;

import java.util.Timer;
import java.util.TimerTask;

import org.litepal.crud.DataSupport;

import rx.Subscriber;

public class ProgressReceiver extends BroadcastReceiver {

    /**
     * Set when a check is queued and cleared only by the server callback or by an at-once start;
     * while it is true, scheduleCheck does nothing.
     */
    private boolean isScheduled = false;
    private Timer timer;
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_IS_AT_ONCE = "isAtOnce";

    public static final String ACTION_UPDATE_PROGRESS = "updateProgress";
    //1参数－activity_id，开始周期更新进度，
    public static final int TYPE_START = 1;
    //2无参数，停止周期更新进度
    public static final int TYPE_STOP = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = intent.getIntExtra(EXTRA_TYPE, -1);
        if (type == TYPE_START) {
            boolean isAtOnce = intent.getBooleanExtra(EXTRA_IS_AT_ONCE, false);
            String activityId = intent.getStringExtra("activity_id");
            if (!isAtOnce) {
                // Delay of 1000 ms × 60 × 10 = 600000 ms, which is ten minutes.
                scheduleCheck(activityId, 1000 * 60 * 10);
            } else {
                if (timer != null) {
                    timer.cancel();
                }
                // Cleared before scheduling so the guard in scheduleCheck lets this immediate
                // check through, even if a delayed one was pending.
                isScheduled = false;
                scheduleCheck(activityId, 0);
            }
        } else if (type == TYPE_STOP) {
            // Stopping leaves isScheduled as it is, so a later non-immediate start may still be
            // ignored.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    private void scheduleCheck(final String activityId, long delay) {
        if (!isScheduled) {
            isScheduled = true;
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Counts the rows of this activity whose is_exist column is "1".
                    int uploadingCount = DataSupport.where("activity_id = ? and is_exist = ?", activityId, "1").count(PriceRow.class);
                    // When the count is zero, no request is sent and isScheduled stays true, so
                    // later non-immediate starts are skipped until an at-once start clears it.
                    if (uploadingCount != 0) {
                        UserActivityApi.getInstance().updateSkuProcess(activityId, uploadingCount, new Subscriber() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Both the error path and the result path clear the flag, so the
                                // next start can schedule again.
                                isScheduled = false;
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(Object o) {
                                handleResult((ErrorInfo) o);
                            }

                            public void handleResult(ErrorInfo info) {
                                isScheduled = false;
                            }
                        });
                    }
                    // The timer is one-shot: it is cancelled and dropped after its single run,
                    // whether or not a request was sent, and before the asynchronous request
                    // answers.
                    timer.cancel();
                    timer = null;
                }
            };
            timer.schedule(timerTask, delay);
        }
    }
}
