/*
 * Shows the signed-in user's personal center: avatar, phone number or nickname, point and bonus
 * totals, and a grid of achievements, with buttons for settings, invites, the point shop and the
 * ranking. readIntent must run before initViews and loadData, because it creates the loading
 * dialog and the achievements list that the adapter and the loaders share. loadData refills that
 * list on an io thread and asks the server for reward totals; a successful answer also decides
 * whether to offer the rating prompt. Five quick taps on the avatar open a scanner, and its QR
 * result is turned into a preview paper. openAnswerPreview saves that paper on a background thread
 * before it starts the answer screen.
 */
package com.galdelio.sszq.common.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.adapter.AchievementAdapter;
import com.galdelio.sszq.common.data.ActivityStore;
import com.galdelio.sszq.common.network.ApiClient;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.entities.Achievement;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.preferences.ScoreUtils;
import com.galdelio.sszq.common.preferences.SpUtils;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 功能：个人中心
 */
public class PersonalCenterActivity extends SSZQBaseActivity {

    /**
     * Current user; it is read again in onResume, and the achievement builder reads it off the
     * main thread.
     */
    protected User user;
    protected GridView achievementGrid;
    protected SimpleDraweeView avatarView;
    protected TextView commentView, pointsView, bonusView, pointShopView,
            rankView, inviteButton, backButton, settingButton;
    protected RelativeLayout headerLayout;
    protected LinearLayout noInternetLayout;
    /**
     * The one list the adapter holds; loadData replaces its contents in place so the adapter keeps
     * the same reference.
     */
    protected List<Achievement> achievements;
    protected AchievementAdapter achievementAdapter;

    /**
     * clickCount and lastClickTime drive the avatar tap gesture; bonus and points keep the last
     * totals from the server, and points stays 0 until a load succeeds.
     */
    protected int clickCount, bonus, points;
    protected long lastClickTime;

    @Override
    public void readIntent() {
        user = SSZQBaseApplication.getCurrentUser();
        if (user == null) {
            // finish() only schedules the close, so the lines below still run and the dialog and
            // list are always created.
            this.finish();
        }
        loadingDialog = new LoadingDialog(this);
        achievements = new ArrayList<>();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_personal_center);
        noInternetLayout = (LinearLayout) findViewById(R.id.llNoInternet);
        noInternetLayout.setBackgroundResource(R.color.bg_dark_gray);
        // Tapping the no-connection layout retries the whole load.
        noInternetLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                loadData();
            }
        });
        backButton = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        backButton.setBackgroundResource(R.drawable.button_back_dark);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                PersonalCenterActivity.this.finish();
                // Slides out toward the bottom, the same exit the hardware back key uses in
                // onKeyDown.
                PersonalCenterActivity.this.overridePendingTransition(0, R.anim.out_to_bottom);
            }
        });
        settingButton = (TextView) findViewById(R.id.tvDefaultHeaderRight);
        settingButton.setBackgroundResource(R.drawable.button_setting);
        settingButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                openSetting();
            }
        });

        inviteButton = (TextView) findViewById(R.id.tvToInvite);
        inviteButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                openInvite();
            }
        });

        avatarView = (SimpleDraweeView) findViewById(R.id.sdvUserAvatar);
        commentView = (TextView) findViewById(R.id.tvComment);
        if (user != null) {
            if (!TextUtils.isEmpty(user.getHead_photo())) {
                Uri uri = Uri.parse(user.getHead_photo());
                avatarView.setImageURI(uri);
            }
            // Accounts without a third-party account id show their phone number, and the others
            // show their nickname.
            if (TextUtils.isEmpty(user.getThird_party_account_id())) {
                commentView.setText("" + user.getMobile_phone());
            } else {
                commentView.setText("" + user.getNickname());
            }

            // 3秒内连续点击头像5次打开扫码
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every tap counts, and the first tap stamps the window start; for example,
                    // taps at 0, 0.5, 1, 1.5 and 2 seconds reach 5 inside 3000 ms and open the
                    // scanner.
                    clickCount++;
                    if (lastClickTime == 0) { //第一次点击
                        lastClickTime = System.currentTimeMillis();
                    } else {
                        long deltaTime = System.currentTimeMillis() - lastClickTime;
                        if (deltaTime < 3000) {
                            if (clickCount >= 5) {
                                clickCount = 0;
                                Intent intent = new Intent(context, ScannerActivity.class);
                                // Request code 1 is the only one onActivityResult handles.
                                startActivityForResult(intent, 1);
                            }
                        } else {
                            // A tap that comes 3 seconds or more after the window start clears
                            // both values, so the next tap starts a new window.
                            clickCount = 0;
                            lastClickTime = 0;
                        }
                    }
                }
            });
        }
        pointsView = (TextView) findViewById(R.id.tvPoints);
        bonusView = (TextView) findViewById(R.id.tvBonus);
        pointShopView = (TextView) findViewById(R.id.tvPointShop);
        pointShopView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(context, PointShopActivity.class);
                // Passes the last loaded total, so the shop gets 0 if the reward request has not
                // succeeded yet.
                intent.putExtra("points", points);
                startActivity(intent);
            }
        });
        rankView = (TextView) findViewById(R.id.tvRank);
        rankView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(context, RankingActivity.class);
                startActivity(intent);
            }
        });
        headerLayout = (RelativeLayout) findViewById(R.id.rlDefaultHeaderParent);
        headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_dark_gray));

        achievementGrid = (GridView) findViewById(R.id.gvAch);
        achievementAdapter = new AchievementAdapter(this, achievements);
        achievementGrid.setAdapter(achievementAdapter);
        achievementGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only achievements that are not yet earned react, with a toast.
                if (!achievements.get(position).isGet()) {
                    showToast2(getString(R.string.not_have_achievement), Toast.LENGTH_SHORT);
                }
            }
        });

        findViewById(R.id.ivHeaderLine).setVisibility(View.GONE);
    }

    @Override
    public void loadData() {
        // Only the reward request's callbacks dismiss this dialog; the achievement stream never
        // touches it.
        loadingDialog.show();
        //成就数据
        Observable.create(new Observable.OnSubscribe<List<Achievement>>() {
            @Override
            public void call(Subscriber<? super List<Achievement>> o) {
                // A local list that hides the field; it is built off the main thread and handed
                // over in onNext.
                List<Achievement> achievements = new ArrayList<>();
                String[] achievementNames = getResources().getStringArray(R.array.achievement_name);
                // Both typed arrays are read with the same index as the names, and getResourceId
                // falls back to 0 for a missing entry.
                TypedArray ids0 = getResources().obtainTypedArray(R.array.achievement_img_id0);
                TypedArray ids1 = getResources().obtainTypedArray(R.array.achievement_img_id1);
                for (int i = 0; i < achievementNames.length; i++) {
                    String name = achievementNames[i];
                    Achievement achievement = new Achievement();
                    achievement.setName(name);
                    achievement.setImgId0(ids0.getResourceId(i, 0));
                    achievement.setImgId1(ids1.getResourceId(i, 0));
                    // Index 0 is earned only when user.isNot_freshman() is true, and every other
                    // achievement is always marked unearned.
                    switch (i) {
                        case 0:
                            if (user.isNot_freshman()) {
                                achievement.setIsGet(true);
                            } else {
                                achievement.setIsGet(false);
                            }
                            break;
                        default:
                            achievement.setIsGet(false);
                            break;
                    }
                    achievements.add(achievement);
                }
                // Emits a single list and never signals completion.
                o.onNext(achievements);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<Achievement>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(List<Achievement> achievements1) {
                // Swapping the contents on the main thread before notifying lets the adapter see
                // the full new list at once.
                achievements.clear();
                achievements.addAll(achievements1);
                achievementAdapter.notifyDataSetChanged();
            }
        });
        //积分红包数据
        ServerApi.getInstance().getMyRewardInfo(new Subscriber<ErrorInfo>() {

            @Override
            public void onCompleted() {
                loadingDialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                loadingDialog.dismiss();
                NetworkManager.handleNetworkError(e, activity, noInternetLayout, true);
            }

            @Override
            public void onNext(ErrorInfo errorInfo) {
                // On success, reads total_bonus and total_points from the Gson object; any other
                // type shows the server's prompt and goes to the auth-error handler.
                if (errorInfo.getType().equals("success")) {
                    JsonObject object = (JsonObject) errorInfo.object;
                    bonus = object.get("total_bonus").getAsInt();
                    bonusView.setText(bonus + "");
                    points = object.get("total_points").getAsInt();
                    pointsView.setText(points + "");
                    // The rating prompt is checked after every successful load, once bonus is
                    // known.
                    showScoreDialog();
                } else {
                    showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                    NetworkManager.handleAuthError(context, errorInfo);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes the application's current user again each time the screen comes back to the front.
        user = SSZQBaseApplication.getCurrentUser();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {/*兼容物理键盘按下的事件*/
            finish();
            overridePendingTransition(0, R.anim.out_to_bottom);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 1, the scanner, is handled.
        if (resultCode == RESULT_OK && requestCode == 1) {
            // The scan result is JSON with task_id and is_training; a missing key or bad JSON
            // throws JSONException, which shows the QR error toast.
            String answerData = data.getExtras().getString("result");
            try {
                JSONObject jsonObject = new JSONObject(answerData);
                final String taskId = jsonObject.getString("task_id");
                final boolean isTraining = jsonObject.getBoolean("is_training");
                if (TextUtils.isEmpty(taskId)) {
                    showShortToast(getString(R.string.error_qrcode));
                } else {
                    loadingDialog.show();
                    ApiClient.getInstance().fetchPreviewPaper(taskId, isTraining, new Subscriber<ErrorInfo>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            loadingDialog.dismiss();
                            e.printStackTrace();
                            // Passes false here, where loadData passes true.
                            NetworkManager.handleNetworkError(e, (SSZQBaseActivity) context, noInternetLayout, false);
                        }

                        @Override
                        public void onNext(ErrorInfo errorInfo) {
                            loadingDialog.dismiss();
                            // Any answer from the server hides the no-connection layout.
                            noInternetLayout.setVisibility(View.GONE);
                            if (errorInfo.getType().equals("success")) {
                                UserActivity userActivity = (UserActivity) errorInfo.object;
                                // The scanned task id becomes the activity id that the answer
                                // screen later receives.
                                userActivity.setActivity_id(taskId);
                                // The normal paper or the training paper is checked depending on
                                // isTraining, and a missing or empty question list stops with a
                                // toast instead of opening the preview.
                                if (!isTraining) {
                                    if (userActivity.getPaper() == null || userActivity.getPaper().getQuestions() == null ||
                                            userActivity.getPaper().getQuestions().size() == 0) {
                                        showShortToast(getString(R.string.ua_not_question));
                                        return;
                                    }
                                } else {
                                    if (userActivity.getTraining_paper() == null || userActivity.getTraining_paper().getQuestions() == null ||
                                            userActivity.getTraining_paper().getQuestions().size() == 0) {
                                        showShortToast(getString(R.string.ua_not_question));
                                        return;
                                    }
                                }
                                openAnswerPreview(userActivity, isTraining);
                            } else {
                                showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                showShortToast(getString(R.string.error_qrcode));
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the screen by an implicit action string, so the target is whatever declares that
     * action.
     */
    private void openSetting() {
        Intent intent = new Intent();
        intent.setAction("SettingActivity");
        startActivity(intent);
    }

    /**
     * Same implicit-action approach as openSetting, for the invite screen.
     */
    private void openInvite() {
        Intent intent = new Intent();
        intent.setAction("InviteActivity");
        startActivity(intent);
    }

    @SuppressWarnings("HandlerLeak")
    private void openAnswerPreview(final UserActivity userActivity, final boolean isTraining) {
        // A null activity does nothing, and no dialog is shown.
        if (userActivity != null) {
            loadingDialog.show();
            // Training previews are saved as having an unfinished training paper.
            if (isTraining) {
                userActivity.setHas_training_paper(true);
                userActivity.setTraining_paper_completed(false);
            }
            // A Handler built without a looper delivers to the thread that created it, where the
            // dialog is dismissed and the answer screen started.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    loadingDialog.dismiss();
                    if (!TextUtils.isEmpty(userActivity.getTask_flag()) || !"order".equals(userActivity.getTask_flag())) {
                        // Opens the answer screen as a scan-code preview, with isPreview false, by
                        // the activity id under which the activity was saved.
                        Intent intent = new Intent();
                        intent.setAction("AnswerActivity");
                        intent.putExtra("activity_id", userActivity.getActivity_id());
                        intent.putExtra("scanCodePreview", true);
                        intent.putExtra("isPreview", false);
                        startActivity(intent);
                    }
                }
            };
            // 后台保存任务后再打开答题界面
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivityStore.getInstance().saveActivity(userActivity);
                    // The message is sent only after saveActivity returns, so the answer screen
                    // starts after the save has finished.
                    handler.sendEmptyMessage(0);
                }
            }).start();
        }
    }

    private void showScoreDialog() {
        // The rating prompt is offered only in this one package.
        if (getPackageName().equals("com.galdelio.shunshouzhuanqian")) {
            boolean isShow = false;
            // Shown only when bonus is above 0, the user has not rated yet, and the prompt was
            // never dismissed or was dismissed at least 24 days ago.
            if (bonus > 0) {
                if (SpUtils.getBoolean2("isGradedInMarker", false)) {
                    isShow = false;
                } else {
                    long cancelTime = SpUtils.getLong2("cancelScoreTime", 0);
                    if (cancelTime == 0) {
                        isShow = true;
                    } else {
                        // Whole days since the dismissal: a dismissal 25 days ago gives 25 and
                        // shows the prompt; 23.9 days gives 23 and does not.
                        int diffDay = (int) ((System.currentTimeMillis() - cancelTime) / (24 * 60 * 60 * 1000));
                        isShow = diffDay >= 24;
                    }
                }
            }
            if (isShow) {
                DialogUtils.showPromptDialog(context, R.drawable.bg_prompt
                        , null, getString(R.string.marker_score), getString(R.string.give_up_score)
                        , getString(R.string.to_score), false, true, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // Any choice records the dismissal time; message 2 also marks the
                                // app as rated and opens the market.
                                SpUtils.putLong2("cancelScoreTime", System.currentTimeMillis());
                                if (msg.what == 2) {
                                    SpUtils.putBoolean2("isGradedInMarker", true);
                                    ScoreUtils.openMarket(context);
                                }
                            }
                        });
            }
        }
    }
}
