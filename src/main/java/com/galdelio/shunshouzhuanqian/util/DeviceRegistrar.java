/*
 * Registers the signed-in user's device for push messages and sends the resulting registration id
 * to the server. registerPush uses MiPushClient on MIUI devices and JPush elsewhere, and keeps the
 * context in a static field. A shared Handler uses it to call registerPush again 30 seconds after
 * a failed upload, or after JPush returns code 6002 while the network is available. An upload
 * happens only for a non-empty id that differs from the one saved on the user, and success saves
 * the new id locally.
 */
package com.galdelio.shunshouzhuanqian.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.galdelio.common.util.DeviceInfo;
import com.galdelio.common.util.DeviceStateChecker;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.api.WechatApi;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.User;

import java.util.LinkedHashSet;
import java.util.Set;

import rx.Subscriber;

public class DeviceRegistrar {
	/**
	 * Context reused by retries; each registerPush call with a signed-in user replaces it.
	 */
	private static Context appContext;
	private static Handler retryHandler;
	private static final int MSG_RETRY = 100;

	@SuppressLint("HandlerLeak")
	private static void createRetryHandler() {
		// The no-argument Handler binds to the calling thread's Looper, so it must first be
		// created on a thread that has one.
		retryHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == MSG_RETRY) {
					DeviceRegistrar.registerPush(appContext);
				}
			}
		};
	}

	public static void registerPush(Context context) {
		User user = SSZQApplication.getCurrentUser();
		// Without a current user nothing is registered and no retry is scheduled.
		if (user != null) {
			DeviceRegistrar.appContext = context;
			if (retryHandler == null) {
				createRetryHandler();
			}
			if (DeviceInfo.isMiui()) {
				registerXiaomiPush(context, user);
			} else {
				registerJPush(context, user);
			}
		}
	}

	private static void registerJPush(final Context context, User user) {
		Set<String> tags = new LinkedHashSet<String>();
		if (!TextUtils.isEmpty(user.getFreshman_city_tag())) {
			tags.add(user.getFreshman_city_tag());
		}

		// The user id is the alias. The city tag is added only when non-empty.
		JPushInterface.setAliasAndTags(context, user.getUser_id(), tags, new TagAliasCallback() {

			@Override
			public void gotResult(int code, String alias, Set<String> tags) {
				switch (code) {
				case 0: // success
					String registrationId = JPushInterface.getRegistrationID(context);
					uploadRegistrationId(registrationId);
					break;
				case 6002:
					if (DeviceStateChecker.isNetworkAvailable(context)) {
						if (retryHandler == null) {
							createRetryHandler();
						}
						retryHandler.sendMessageDelayed(retryHandler.obtainMessage(MSG_RETRY), 30 * 1000);
					}
					break;
				}
			}
		});
	}

	private static void registerXiaomiPush(final Context context, User user) {
		String cityTag = user.getFreshman_city_tag(); // 可能为空

		com.xiaomi.mipush.sdk.MiPushClient.subscribe(context, cityTag, null);

		// The id is read right after subscribe. If it is still empty, uploadRegistrationId does
		// nothing.
		String registrationId = com.xiaomi.mipush.sdk.MiPushClient.getRegId(context);
		uploadRegistrationId(registrationId);
	}

	private static void uploadRegistrationId(final String registrationId) {
		final User user = SSZQApplication.getCurrentUser();
		// The current user is read again here, so the id is compared against and saved on whoever
		// is signed in at upload time.
		if (user != null && !TextUtils.isEmpty(registrationId) && !registrationId.equals(user.getDevice_registration_id())) {
			WechatApi.getInstance3().updateRegistrationId(registrationId, DeviceInfo.getDeviceInfo(), new Subscriber() {
				@Override
				public void onCompleted() {

				}

				@Override
				public void onError(Throwable e) {
					if (retryHandler == null) {
						createRetryHandler();
					}
					retryHandler.sendMessageDelayed(retryHandler.obtainMessage(MSG_RETRY), 30 * 1000);
				}

				@Override
				public void onNext(Object o) {
					// Any onNext counts as success; the ErrorInfo content is not inspected.
					saveRegistrationId((ErrorInfo) o);
				}

				public void saveRegistrationId(ErrorInfo errorInfo) {
					user.setDevice_registration_id(registrationId);
					user.saveThrows();
				}
			});
		}
	}
}
