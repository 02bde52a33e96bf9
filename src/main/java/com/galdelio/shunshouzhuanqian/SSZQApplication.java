package com.galdelio.shunshouzhuanqian;

import com.galdelio.common.util.DeviceInfo;
import com.galdelio.shunshouzhuanqian.activities.LoginActivity;
import com.galdelio.shunshouzhuanqian.activities.MapActivity;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.meiqia.core.MQManager;
import com.meiqia.core.callback.OnInitCallback;
import com.tendcloud.tenddata.TCAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * The app's Application class. The server it talks to is the system property "server_base_url"
 * when set (a test or a run sets it to the server on 127.0.0.1), otherwise the string resource
 * server_base_url; the same URL serves the REST calls and the file uploads.
 */
public class SSZQApplication extends SSZQBaseApplication {
    private static final String MIPUSH_APP_ID = "YOUR_MIPUSH_APP_ID";
    private static final String MIPUSH_APP_KEY = "YOUR_MIPUSH_APP_KEY";
    private static final String TALKING_DATA_APP_ID = "YOUR_TALKING_DATA_APP_ID";
    private static final String MEIQIA_APP_KEY = "YOUR_MEIQIA_APP_KEY";

    @Override
    protected void initConfig() {
        String serverUrl = System.getProperty("server_base_url", getString(R.string.server_base_url));
        NetworkManager.setBaseUrls(serverUrl, serverUrl);
        ImageUrls.setDomain(serverUrl);
        debugMode = false;
        entryClass = MapActivity.class;
        loginActivityClass = LoginActivity.class;
        currentChannel = getString(R.string.channel);
        language = LOCALE_ZH_CN;
        country = getString(R.string.country);
    }

    /**
     * Xiaomi devices get their pushes through MiPush, the others through JPush.
     */
    @Override
    protected void initMainProcess() {
        if (DeviceInfo.isMiui()) {
            MiPushClient.registerPush(this, MIPUSH_APP_ID, MIPUSH_APP_KEY);
        } else {
            initJPush();
        }
        TCAgent.init(this, TALKING_DATA_APP_ID, currentChannel);
        MQManager.init(this, MEIQIA_APP_KEY, new OnInitCallback() {
            @Override
            public void onSuccess(String clientId) {
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
    }
}
