/*
 * Answer screen for an online survey task, filling in the hooks its base class leaves open.
 * grabOnline asks the server to grab the survey and then, depending on the returned type, either
 * moves on to requestGrab or reports the failure. onActivityLoaded makes sure the task carries an
 * answer location built from the device position. initViews adds a share button only in preview
 * mode, which opens a bottom popup over a mask, and a button that launches WeChat directly.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.amap.api.maps2d.model.LatLng;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.api.ActivityApi;
import com.galdelio.shunshouzhuanqian.popup.SharePopupWindow;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.activities.SSZQAnswerActivity;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class AnswerActivity extends SSZQAnswerActivity {
    /**
     * Created on the first share click and reused afterwards, so the popup and its dismiss
     * listener are set up only once.
     */
    SharePopupWindow answerPopup;
    private Handler handler;

    @Override
    protected void grabOnline() {
        // The loading dialog is dismissed here only on errors and on a rejected grab; on the two
        // grab branches it stays up while requestGrab runs.
        ActivityApi.getInstance2().grabSurvey(userActivity, new Subscriber() {
            @Override
            public void onNext(Object o) {
                ErrorInfo info = (ErrorInfo) o;
                handleInfo(info);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                loadingDialog.dismiss();
                NetworkManager.handleNetworkError(e, activity, null, false);
            }

            public void handleInfo(final ErrorInfo info) {
                // There are three outcomes: a fresh grab waits 15000 ms (15 s) before requestGrab,
                // an already-grabbed template calls requestGrab at once, and any other type is
                // shown to the user as an error.
                if (info.getType().equals("success")) {
                    // wait before asking for the grab result
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestGrab();
                        }
                    }, 15000);
                } else if ("activity_template_grabbed".equals(info.getType())) {
                    requestGrab();
                } else {
                    loadingDialog.dismiss();
                    showToast2(info.getPromptMsg(context), Toast.LENGTH_SHORT);
                    NetworkManager.handleAuthError(context, info);

                    // The redirect is chosen by comparing the server prompt text with a local
                    // string resource, so it fires only when the two match exactly; all screens
                    // except the map are closed before the list of ungrabbed online tasks opens.
                    if (getString(R.string.can_not_grab_the_ua).equals(info.getPromptMsg(context))) {
                        SSZQApplication.finishActivitiesExceptMap();
                        Intent intent = new Intent(context, UnGrabUAListActivity.class);
                        intent.putExtra("uaType", "online");
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityLoaded() {
        List<Double> answer_location = userActivity.getAnswer_location();
        // Only a missing or empty location is replaced; an existing one is kept as it is.
        if (answer_location == null || answer_location.size() == 0) {
            LatLng ll = LocationHelper.getCurrentLatLng();
            if (ll != null) {
                if (answer_location == null) {
                    answer_location = new ArrayList<>();
                }
                // Stored as [longitude, latitude], the same order ClaimShopActivity uses for its
                // location array; if no position is known, the list is written back unchanged and
                // may still be null or empty.
                answer_location.add(0, ll.longitude);
                answer_location.add(1, ll.latitude);
            }
            userActivity.setAnswer_location(answer_location);
        }
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        // The share entry is offered only when previewing the task; otherwise the icon is hidden.
        if (isPreview) {
            shareImage.setVisibility(View.VISIBLE);
            shareImage.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    openUADetail();
                }
            });
        } else {
            shareImage.setVisibility(View.GONE);
        }

        jumpToWechatImage.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // open WeChat's launcher screen
                try {
                    // Explicit component launch of WeChat's launcher activity. NEW_TASK starts it
                    // in its own task, and if the package is absent, the thrown
                    // ActivityNotFoundException becomes a toast.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cn);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showShortToast(getString(R.string.un_install_wechat));
                }
            }
        });
    }

    private void openUADetail() {
        if (answerPopup == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                }
            };
            answerPopup = new SharePopupWindow(100, this, userActivity, handler);
            answerPopup.setFocusable(true);
            answerPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    maskImage.setVisibility(View.GONE);
                }
            });
        }

        // The mask is shown before the popup and hidden again by the dismiss listener set when the
        // popup was built, so closing the popup also hides the mask.
        maskImage.setVisibility(View.VISIBLE);
        answerPopup.showAtLocation((View) findViewById(R.id.rlMain), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
}
