/*
 * Splash and entry screen that fills in hooks of SSZQMainActivity: it binds the login layout's
 * views to inherited fields, staggers a fade-in of the center image and bottom controls, and sends
 * users to login, sign-up or the map. Push registration is refreshed in loadData2 when the stored
 * registration id is stale, and again after a successful login before enterHome closes this
 * screen.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.DeviceInfo;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.DeviceRegistrar;
import com.galdelio.sszq.common.activities.SSZQMainActivity;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MainActivity extends SSZQMainActivity {

	private TextView newLoginView;
	private TextView newSignView;

	@Override
	protected void loadData2() {
		// The registration id comes from MiPush on MIUI devices and from JPush elsewhere, so it is
		// compared against whichever service the device uses.
		String deviceId;
		if (DeviceInfo.isMiui()) {
			deviceId = MiPushClient.getRegId(this);
		} else {
			deviceId = JPushInterface.getRegistrationID(this);
		}
		// Re-registers when a user is present and either the stored id is empty, or the current id
		// is non-empty and differs; for example stored A with current B registers, while stored A
		// with current empty does not, since there is no newer id to send.
		if (user != null && (TextUtils.isEmpty(user.getDevice_registration_id()) ||
			(!TextUtils.isEmpty(deviceId) && !deviceId.equals(user.getDevice_registration_id())))) {
			DeviceRegistrar.registerPush(this);
		}
	}

	@Override
	protected void initMainViews() {
		setContentView(R.layout.act_main_login);

		// These assignments fill fields declared by the superclass, so they must run after
		// setContentView inflates the layout, or findViewById returns null.
		backgroundImage = (ImageView) findViewById(R.id.ivLogo);
		loadingCenterImage = (ImageView) findViewById(R.id.ivCenterBg);
		countdownText = (TextView) findViewById(R.id.tvCountdown);
		enterButton = (TextView) findViewById(R.id.tvLogin);
		submitButton = (TextView) findViewById(R.id.tvExperience);
		bottomLayout = (LinearLayout) findViewById(R.id.llBottom);

		newLoginView = (TextView) findViewById(R.id.tvNewLogin);
		newLoginView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View view) {
				Intent i = new Intent(context, LoginActivity.class);
				startActivity(i);
			}
		});

		newSignView = (TextView) findViewById(R.id.tvNewSign);
		newSignView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View view) {
				Intent i = new Intent(context, SignActivity.class);
				startActivity(i);
			}
		});
	}

	/**
	 * Overridden with an empty body, so the base call does nothing here; login is reached through
	 * the tvNewLogin button instead.
	 */
	@Override
	protected void openLogin() {
	}

	/**
	 * Push registration runs before enterHome because enterHome finishes this activity.
	 */
	@Override
	protected void onLoginSuccess() { //登录成功后
		DeviceRegistrar.registerPush(context); //注册设备
		enterHome();
	}

	@Override
	protected void enterHome() {
		Intent i = new Intent(context, MapActivity.class);
		startActivity(i);
		// Must follow startActivity to apply the custom enter and exit animations; finish then
		// removes this screen so Back from the map does not return here.
		overridePendingTransition(R.anim.in_from_map, R.anim.exit_main);
		finish();
	}

	@Override
	protected TypedArray getSplashBackgrounds() {
		return getResources().obtainTypedArray(R.array.bg_loading_centers_img); //背景图片列表
	}

	@Override
	protected void showLoadingAnimation() { //显示动画
		//中心背景动画
		final PropertyValuesHolder imageFade = PropertyValuesHolder.ofFloat("alpha", 0, 1);
		// Delays are measured from this call: the center image fades in from 1000 to 1250 ms, and
		// the bottom controls start at 1750 ms, after the image is fully shown.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				loadingCenterImage.setVisibility(View.VISIBLE);
				loadingCenterImage.setBackgroundResource(R.drawable.bg_loading_center);
				ObjectAnimator.ofPropertyValuesHolder(loadingCenterImage, imageFade).setDuration(250).start(); //动画时间250毫秒
			}
		}, 1000); //延迟时间是1000毫秒

		//底部元素动画
		final PropertyValuesHolder bottomFade = PropertyValuesHolder.ofFloat("alpha", 0, 1);
		// Slides up by 60 dp converted to pixels, e.g. -180 px at density 3.
		final PropertyValuesHolder bottomSlide = PropertyValuesHolder.ofFloat("translationY", 0, -ScreenUtil.getDensity(context) * 60);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Both buttons become visible at the same moment the bottom fade and slide start.
				newSignView.setVisibility(View.VISIBLE);
				newLoginView.setVisibility(View.VISIBLE);
				ObjectAnimator.ofPropertyValuesHolder(bottomLayout, bottomFade, bottomSlide).setDuration(750).start(); //动画时间750毫秒
			}
		}, 1750); //延迟时间是1750毫秒
	}

}
