/*
 * Runs the app's launch screen: on first launch it shows a four-page guide, and afterwards it goes
 * straight to the main screen, where permissions are requested before anything else happens.
 * readIntent sets the user, device id, loggedIn and installed flags that initViews and the
 * permission callback then branch on. Once all permissions are granted, a logged-in user gets a
 * splash image and a countdown that leads to enterHome. Anyone else gets a loading animation that
 * reveals buttons for opening login or signing in by device id. Subclasses supply the views, the
 * splash images and every navigation step through the abstract hooks.
 */
package com.galdelio.sszq.common.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.DeviceInfo;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.preferences.SpUtils;
import com.galdelio.sszq.common.receivers.MessageReceiver;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.google.gson.Gson;
import com.meiqia.core.callback.OnGetMessageListCallback;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import rx.Subscriber;
import rx.functions.Action1;

public abstract class SSZQMainActivity extends SSZQBaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Set only in readIntent, from whether the application holds a current user;
     * requestPermissions uses it to choose between the splash and the loading animation.
     */
    protected boolean loggedIn;
    protected boolean installed;
    /**
     * Set when the user is sent to the app's system settings page after refusing permissions, so
     * that onResume asks again on return.
     */
    protected boolean waitingPermissionSettings;
    protected User user;
    protected ViewPager viewPager;
    protected View guidePage1;
    protected View guidePage2;
    protected View guidePage3;
    protected View guidePage4;
    protected ImageView backgroundImage;
    protected ImageView loadingCenterImage;
    protected TextView countdownText;
    protected TextView enterButton;
    protected TextView submitButton;
    protected LinearLayout bottomLayout;
    protected String deviceId;
    /**
     * Built anew on each showMainScreen call; started from startSplashAnimation and cancelled when
     * the countdown text is tapped.
     */
    protected MainCountDownTimer countDownTimer;

    //连续点击开发者设置BaseUrl按钮
    protected long lastClickTime;
    /**
     * Counts taps on the background image in debug builds; see the listener in showMainScreen.
     */
    protected int clickCount;


    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(context);
        // Coming back from the settings page opened in the permission dialog re-runs the whole
        // request, so granting there continues into the splash or loading animation.
        if (waitingPermissionSettings) {
            requestPermissions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    public void readIntent() {
        // Every field set here is read by initViews and the permission callback, so this must run
        // before them.
        user = SSZQBaseApplication.getCurrentUser();
        deviceId = DeviceInfo.getDeviceId();
        if (user != null) {
            loggedIn = true;
        }

        // isInstalled being false means the guide has never been shown; initViews sets it to true.
        installed = SpUtils.getBoolean2("isInstalled", false);
        // Subclass hook, called only after user, deviceId, loggedIn and installed are all set.
        loadData2();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);

        // On first launch the flag is written as soon as the guide appears, so a launch that
        // leaves the guide unfinished still skips it the next time.
        if (installed) {
            showMainScreen();
        } else {
            showGuide();
            SpUtils.putBoolean2("isInstalled", true);
        }
    }

    @Override
    public void loadData() {
        if (user != null) {
            // Only a logged-in user's unread customer-service messages are checked; any non-empty
            // result raises the shared MessageReceiver.newMessageReceived flag and an empty or
            // null list clears it, while a failure leaves it unchanged.
            com.meiqia.core.MQManager.getInstance(this).getUnreadMessages(new OnGetMessageListCallback() {
                @Override
                public void onFailure(int i, String s) {

                }

                @Override
                public void onSuccess(List<com.meiqia.core.bean.MQMessage> list) {
                    if (list != null && list.size() > 0) {
                        MessageReceiver.newMessageReceived = true;
                    } else {
                        MessageReceiver.newMessageReceived = false;
                    }
                }
            });

            // Gson turns a missing (null) value into a null object, so the move below happens only
            // when a saved answer exists. It re-stores the answer under its own activity id and
            // then deletes the temporary key.
            String lastUAAnswer = SpUtils.getString2("lastUAAnswer", null);
            UserActivity userActivity = new Gson().fromJson(lastUAAnswer, UserActivity.class);
            if (userActivity != null) {
                SpUtils.putString2(userActivity.getActivity_id(), new Gson().toJson(userActivity));
                SpUtils.remove2("lastUAAnswer");
            }
        }
        // The cast fixes which startSyncTimer signature the null argument binds to.
        SSZQBaseApplication.startSyncTimer((Handler) null);
    }


    /**
     * All four pages inflate the same layout and differ only in the background that
     * instantiateItem assigns. Only a tap on the last page leaves the guide.
     */
    private void showGuide() {
        setContentView(R.layout.act_main_guide);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        LayoutInflater inflater = LayoutInflater.from(this);
        final List<View> pages = new ArrayList<>();
        guidePage1 = inflater.inflate(R.layout.fm_guide_page, null);
        guidePage2 = inflater.inflate(R.layout.fm_guide_page, null);
        guidePage3 = inflater.inflate(R.layout.fm_guide_page, null);
        guidePage4 = inflater.inflate(R.layout.fm_guide_page, null);
        guidePage4.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Dropping the list contents and the page fields means the activity no longer
                // holds the guide views once the main screen replaces them.
                pages.clear();
                guidePage1 = null;
                guidePage2 = null;
                guidePage3 = null;
                guidePage4 = null;
                showMainScreen();
            }
        });
        pages.add(guidePage1);
        pages.add(guidePage2);
        pages.add(guidePage3);
        pages.add(guidePage4);

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // instantiateItem returns the page view itself as the key, so identity comparison
                // is enough.
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                container.removeView(pages.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Backgrounds are assigned only when the pager creates a page, not at inflation.
                // Example: the pager's creating position 2 sets bg_guide3 on guidePage3.
                switch (position) {
                    case 0:
                        guidePage1.findViewById(R.id.img).setBackgroundResource(R.drawable.bg_guide1);
                        break;
                    case 1:
                        guidePage2.findViewById(R.id.img).setBackgroundResource(R.drawable.bg_guide2);
                        break;
                    case 2:
                        guidePage3.findViewById(R.id.img).setBackgroundResource(R.drawable.bg_guide3);
                        break;
                    case 3:
                        guidePage4.findViewById(R.id.img).setBackgroundResource(R.drawable.bg_guide4);
                        break;
                }
                container.addView(pages.get(position));
                return pages.get(position);
            }
        });
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * initMainViews must assign enterButton, countdownText, submitButton and backgroundImage,
     * because they are dereferenced right after it returns.
     */
    protected void showMainScreen() {
        // 3100 ms with a 1000 ms interval, traced in MainCountDownTimer.
        countDownTimer = new MainCountDownTimer(3100, 1000);
        initMainViews();

        enterButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                openLogin();
            }
        });
        countdownText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Tapping the countdown skips the rest of it; cancelling first stops onFinish from
                // calling enterHome a second time.
                countDownTimer.cancel();
                enterHome();
            }
        });

        submitButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Disabled so a second tap cannot start another sign-in while one is running; only
                // login's onError enables it again.
                submitButton.setEnabled(false);
                login();
            }
        });

        requestPermissions();

        if (SSZQBaseApplication.isDebug()) {
            backgroundImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The tap is counted before the window check. The first tap only stamps the
                    // time. Later taps within 3000 ms of that stamp open the dialog once the count
                    // passes 5, so the sixth tap in time opens it, and so does every tap after
                    // that while the window lasts. A tap after the window zeroes both values and
                    // is not counted itself.
                    clickCount++;
                    if (lastClickTime == 0) {
                        lastClickTime = System.currentTimeMillis();
                    } else {
                        if (System.currentTimeMillis() - lastClickTime < 3000) {
                            if (clickCount > 5) {
                                final EditText et = new EditText(context);
                                String url = SpUtils.getString2("debugUrl", "");
                                // The field is pre-filled with the saved debugUrl or, when none is
                                // saved, NetworkManager's default debug address.
                                et.setText(TextUtils.isEmpty(url) ? NetworkManager.getDebugBaseUrl() : url);
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("设置服务器地址").setIcon(android.R.drawable.ic_dialog_info)
                                        .setView(et)
                                        .setNegativeButton("取消", null);
                                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // NetworkManager is reset after the address is saved.
                                        SpUtils.putString2("debugUrl", et.getText().toString());
                                        NetworkManager.reset();
                                    }
                                });
                                builder.setCancelable(false);
                                builder.show();
                            }
                        } else {
                            clickCount = 0;
                            lastClickTime = 0;
                        }
                    }
                }
            });
        }
    }

    /**
     * The four permissions are asked for together, and RxPermissions emits a single Boolean that
     * is true only when every one of them is granted.
     */
    private void requestPermissions() {
        RxPermissions
                .getInstance(this).request(
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        )
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean o) {
                        handlePermissionResult(o);
                    }

                    public void handlePermissionResult(Boolean aBoolean) {
                        if (aBoolean) {
                            // Granted: a logged-in user gets the splash and countdown into home,
                            // and anyone else gets the loading animation with the login and
                            // sign-in buttons.
                            if (loggedIn) {
                                startSplashAnimation();
                            } else {
                                showLoadingAnimation();
                            }
                        } else {
                            DialogUtils.showPromptDialog(context, R.drawable.bg_prompt, null, getString(R.string.lack_permission),
                                    getString(R.string.exit), getString(R.string.to_open), false, true, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            // Button 1 kills the process. Button 2 opens this
                                            // app's system details page and sets
                                            // waitingPermissionSettings so onResume asks again.
                                            if (msg.what == 1) {
                                                System.exit(0);
                                            } else if (msg.what == 2) {
                                                waitingPermissionSettings = true;
                                                Uri pULI = Uri.parse("package:" + getPackageName());
                                                Intent pI = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", pULI);
                                                startActivity(pI);
                                            }
                                        }
                                    }
                            );
                        }
                    }

                });
    }

    /**
     * Counts down the seconds shown before enterHome.
     */
    class MainCountDownTimer extends CountDownTimer {
        /**
         * The tick that CountDownTimer fires at start takes this to 3. With 3100 ms the ticks near
         * 3100, 2100 and 1100 ms left show 3, 2 and 1, and onFinish follows.
         */
        int remainingSeconds = 4;

        public MainCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            remainingSeconds--;
            countdownText.setText(String.format(getString(R.string.countdown), remainingSeconds));
        }

        @Override
        public void onFinish() {
            cancel();
            enterHome();
        }
    }

    /**
     * Timeline from the call: at 500 ms a random splash image fades in over 250 ms; at 1250 ms the
     * countdown text appears showing 3 and fades in over 500 ms; at 1750 ms the timer starts, and
     * its first tick shows 3 again.
     */
    private void startSplashAnimation() {
        final PropertyValuesHolder centerImageAlpha = PropertyValuesHolder.ofFloat("alpha", 0, 1f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingCenterImage.setVisibility(View.VISIBLE);

                // getSplashBackgrounds must have at least one entry, because Random.nextInt throws
                // for a bound of 0. getResourceId gives 0 for an entry that is not a resource.
                TypedArray typedArray = getSplashBackgrounds();
                int indexCount = typedArray.length();
                int[] bgArray = new int[indexCount];
                for (int i = 0; i < indexCount; i++) {
                    bgArray[i] = typedArray.getResourceId(i, 0);
                }

                Random random = new Random();
                // Example: with 3 entries, nextInt(3) picks index 0, 1 or 2 with equal chance.
                int index = random.nextInt(bgArray.length);
                loadingCenterImage.setBackgroundResource(bgArray[index]);
                ObjectAnimator.ofPropertyValuesHolder(loadingCenterImage, centerImageAlpha).setDuration(250).start();
            }
        }, 500);

        final PropertyValuesHolder countdownAlpha = PropertyValuesHolder.ofFloat("alpha", 0, 1f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                countdownText.setVisibility(View.VISIBLE);
                countdownText.setText(String.format(getString(R.string.countdown), 3));
                ObjectAnimator.ofPropertyValuesHolder(countdownText, countdownAlpha).setDuration(500).start();
            }
        }, 1250);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                countDownTimer.start();
            }
        }, 1750);

    }

    /**
     * At 1000 ms the fixed centre image fades in over 250 ms. At 1750 ms both buttons become
     * visible and bottomLayout fades in while rising over 750 ms.
     */
    protected void showLoadingAnimation() {
        final PropertyValuesHolder centerAlpha = PropertyValuesHolder.ofFloat("alpha", 0, 1f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingCenterImage.setVisibility(View.VISIBLE);
                loadingCenterImage.setBackgroundResource(R.drawable.bg_loading_center1);
                ObjectAnimator.ofPropertyValuesHolder(loadingCenterImage, centerAlpha).setDuration(250).start();
            }
        }, 1000);

        PropertyValuesHolder textAlpha = PropertyValuesHolder.ofFloat("alpha", 0, 1f);
        // The rise is 60 dp turned into pixels. Example: a density of 3.0 gives a translationY
        // from 0 to -180 px.
        PropertyValuesHolder slideUp = PropertyValuesHolder.ofFloat("translationY", 0, -ScreenUtil.getDensity(context) * 60f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                enterButton.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);

                ObjectAnimator.ofPropertyValuesHolder(bottomLayout, textAlpha, slideUp).setDuration(750).start();
            }
        }, 1750);

    }

    /**
     * Shows a non-cancellable dialog and signs in with this device's id and info. On success, user
     * is replaced by the response and onLoginSuccess is called.
     */
    protected void login() {
        loadingDialog.show();
        ServerApi.getInstance()
                .deviceSignIn(deviceId, DeviceInfo.getDeviceInfo(), new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the dialog closes and the submit button works again, and
                        // NetworkManager handles the error without any further callback here.
                        loadingDialog.dismiss();
                        submitButton.setEnabled(true);
                        e.printStackTrace();
                        NetworkManager.handleNetworkError(e, activity, null, false);
                    }

                    @Override
                    public void onNext(Object result) {
                        // The response is expected to be an ErrorInfo carrying the User in its
                        // object field; the cast throws if it is not.
                        handleResult((ErrorInfo) result);
                    }

                    public void handleResult(ErrorInfo result) {
                        loadingDialog.dismiss();
                        user = (User) result.object;
                        onLoginSuccess();
                    }

                });
    }


    /**
     * Called at the end of readIntent, with user, deviceId and the flags already set.
     */
    protected abstract void loadData2();

    /**
     * Called first in showMainScreen; it must set up the main layout and assign the views the
     * animations and listeners use.
     */
    protected abstract void initMainViews();

    protected abstract void openLogin();

    /**
     * Reached when the countdown finishes or when its text is tapped.
     */
    protected abstract void enterHome();

    protected abstract void onLoginSuccess();

    /**
     * Resource ids of the splash images that startSplashAnimation picks from at random; must not
     * be empty.
     */
    protected abstract TypedArray getSplashBackgrounds();

    /**
     * The three page-change callbacks only satisfy the listener that showGuide registers; they do
     * nothing.
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and finishes every activity via the application, not only this one.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SSZQBaseApplication.finishAllActivities();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
