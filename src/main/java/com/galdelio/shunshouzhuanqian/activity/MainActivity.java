/*
 * Runs the app's entry screen. On first launch it shows a four-page guide pager and records an
 * install flag. On later launches it shows a login screen with WeChat login, a trial button and a
 * countdown that opens MapActivity. initView and loadData read the user, token and install flag
 * that initData loads, so initData has to run first. WeChat login sends an auth request and then
 * listens for a "wxCallback" broadcast through a receiver that onDestroy unregisters.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.a.a.ac;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.api.ApiClient;
import com.galdelio.shunshouzhuanqian.util.ActivityCacheUtil;
import com.galdelio.shunshouzhuanqian.util.AppUtils;
import com.galdelio.shunshouzhuanqian.util.DensityUtil;
import com.galdelio.shunshouzhuanqian.util.PushUtils;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.shunshouzhuanqian.entity.UserActivity;
import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;
import com.google.gson.Gson;
import com.meiqia.core.a_2;
import com.tbruyelle.rxpermissions.c_2;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener{

    private boolean installed;

    /**
     * Set to true only in initData when a cached user exists; nothing here sets it back to false.
     */
    boolean loggedIn;
    private String token;
    User user;

    ViewPager guidePager;
    View guidePage1, guidePage2, guidePage3, guidePage4;
    ImageView logoView, centerBgView;
    TextView countdownView, loginView, experienceView;

    CountdownTimer countdownTimer;

    private IWXAPI wxApi;
    private BroadcastReceiver wxCallbackReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is created only once startWechatLogin runs, so it can be null here if login
        // was never started.
        if (wxCallbackReceiver != null)
            unregisterReceiver(wxCallbackReceiver);
    }

    @Override
    public void initData() {
        user = SSZQApplication.getUser();
        token = AppUtils.getUserToken();

        if (user != null)
            loggedIn = true;

        installed = ActivityCacheUtil.getBoolean("isInstalled", false);

        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        wxApi.registerApp("YOUR_WX_APP_ID");
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);

        // The flag is written right after the guide is built, so only the first launch sees the
        // guide and every later launch goes to initLogin.
        if (installed) {
            initLogin();
        } else {
            initGuide();
            ActivityCacheUtil.putBoolean("isInstalled", true);
        }
    }

    @Override
    public void loadData() {
        if (user != null) {
            ApiClient.getInstance().fetchUserInfo(new UserInfoCallback(this));

            a_2.a(this).a(new MeiqiaCallback(this));

            String registrationId = JPushInterface.getRegistrationID(this);
            // Push is registered again when the user has no stored device id, or when this device
            // has a non-empty id that differs from the stored one, e.g. stored "abc" and current
            // "xyz"; an empty current id with a stored one leaves it alone.
            if (TextUtils.isEmpty(user.getDevice_registration_id()) ||
                    !TextUtils.isEmpty(registrationId) && !registrationId.equals(user.getDevice_registration_id()))
                PushUtils.registerPush(this);

            // move a pending answer saved under the generic key to its activity's own key
            String ua = ActivityCacheUtil.getString("lastUAAnswer", null);
            // Gson returns null for a null string, so when nothing is cached under "lastUAAnswer"
            // the block below is skipped.
            UserActivity activity = new Gson().fromJson(ua, UserActivity.class);
            if (activity != null) {
                ActivityCacheUtil.putString(activity.getActivity_id(), new Gson().toJson(activity));
                // The generic key is removed only after the copy is written under the activity id,
                // so an answer is not lost between the two steps.
                ActivityCacheUtil.remove("lastUAAnswer");
            }
        }
    }

    private void initGuide() {
        setContentView(R.layout.act_main_guide);

        guidePager = (ViewPager) findViewById(R.id.viewPager);

        LayoutInflater inflater = LayoutInflater.from(this);
        final List<View> views = new ArrayList<View>();
        guidePage1 = inflater.inflate(R.layout.fm_guide_page, null);
        guidePage2 = inflater.inflate(R.layout.fm_guide_page, null);
        guidePage3 = inflater.inflate(R.layout.fm_guide_page, null);
        guidePage4 = inflater.inflate(R.layout.fm_guide_page, null);
        // The listener gets the list before the pages are added, but it holds the same list
        // object, so it sees all four pages once the adds below run.
        guidePage4.setOnClickListener(new GuidePageClickListener(this, views));

        views.add(guidePage1);
        views.add(guidePage2);
        views.add(guidePage3);
        views.add(guidePage4);

        guidePager.setAdapter(new GuidePagerAdapter(this, views));
        guidePager.addOnPageChangeListener(this);
    }

    final void initLogin() {
        // remainingSeconds starts at 4 and is decremented before display, so the first tick shows
        // 3. The extra 100 ms past 3000 lets ticks at about 3100, 2100 and 1100 ms show 3, 2 and 1
        // before onFinish.
        countdownTimer = new CountdownTimer(3100, 1000);

        setContentView(R.layout.act_main_login);

        logoView = (ImageView) findViewById(R.id.ivLogo);
        centerBgView = (ImageView) findViewById(R.id.ivCenterBg);
        countdownView = (TextView) findViewById(R.id.tvCountdown);

        loginView = (TextView) findViewById(R.id.tvLogin);
        loginView.setOnClickListener(new LoginClickListener(this));
        countdownView.setOnClickListener(new CountdownClickListener(this));

        experienceView = (TextView) findViewById(R.id.tvExperience);
        experienceView.setOnClickListener(new ExperienceClickListener(this));

        // Runs after the login views are bound, so the screen is already laid out when the
        // permission call is made.
        requestPermissions();
    }

    private void requestPermissions() {
        // Five permissions are passed in one call, and the outcome goes to PermissionCallback.
        c_2.a(MainActivity.this)
                .c(Manifest.permission.CAMERA,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO)
                .g(new PermissionCallback(this));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    final void playLogoAnimation() {
        ac alphaPvh = ac.a(
                "alpha", 0, 1);
        // The three steps below are timed from this call (500, 1250 and 1750 ms), not from one
        // another, so changing one delay does not shift the others.
        new Handler().postDelayed(new LogoAlphaRunnable(this, alphaPvh), 500);

        ac textAlphaPvh = ac.a(
                "alpha", 0, 1);
        new Handler().postDelayed(new LogoTextRunnable(this, textAlphaPvh), 1250);

        new Handler().postDelayed(new LogoEndRunnable(this), 1750);
    }

    final void playCenterAnimation() {
        ac alphaPvh = ac.a(
                "alpha", 0, 1);
        new Handler().postDelayed(new CenterAlphaRunnable(this, alphaPvh), 1000);

        ac alphaPvh1 = ac.a(
                "alpha", 0, 1);
        // The end offset is the screen height times 60, negated; for a screen height of 1920 it is
        // -115200.
        ac yPvh = ac.a(
                "translationY", 0F, -DensityUtil.getScreenHeight(context) * 60.0F);
        new Handler().postDelayed(new CenterTranslateRunnable(this, alphaPvh1, yPvh), 1750);
    }

    final void startWechatLogin() {
        loadingDialog.show();
        // Disabling the button keeps a second tap from sending another auth request and
        // registering a second receiver over this field.
        loginView.setEnabled(false);

        TCAgent.onEvent(this, "001", "start_wechat_login");

        SendAuth.Req req = new SendAuth.Req();
        // Keeps the leading 8 digits of the 13-digit millisecond clock, dropping the last 5, so
        // the state value changes only every 100,000 ms.
        String state = String.valueOf(System.currentTimeMillis()).substring(0, 8);

        req.scope = "snsapi_userinfo";
        req.state = "sszq" + state;
        wxApi.sendReq(req);

        // The receiver is kept in a field so onDestroy can unregister it; it is registered only
        // after the request has been sent.
        wxCallbackReceiver = new WxCallbackReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("wxCallback");
        registerReceiver(wxCallbackReceiver, intentFilter);
    }

    private void loginWithCode(String code) {
        // Uses the token read in initData together with the code, so the token is null if none was
        // cached.
        ApiClient.getInstance().login(token, code, new LoginCallback(this));
    }

    final void startExperience() {
        loadingDialog.show();
        ApiClient.getInstance().startExperience(token, new ExperienceCallback(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back exits the whole app through the application object and consumes the key instead
            // of just closing this screen.
            SSZQApplication.exit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    class CountdownTimer extends CountDownTimer {

        int remainingSeconds = 4;

        public CountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            remainingSeconds--;
            countdownView.setText(String.format(getString(R.string.countdown), remainingSeconds));
        }

        @Override
        public void onFinish() {
            // After cancelling, the timer opens MapActivity with the custom transition and
            // finishes this activity, so back from the map does not return here.
            cancel();
            startActivity(new Intent(context, MapActivity.class));
            overridePendingTransition(R.anim.in_from_map, R.anim.exit_main);
            finish();
        }
    }
}
