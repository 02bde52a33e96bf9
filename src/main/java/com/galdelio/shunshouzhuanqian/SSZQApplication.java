package com.galdelio.shunshouzhuanqian;

import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.network.NetworkManager;

/**
 * The app's Application class. The server it talks to is the system property "server_base_url"
 * when set (a test or a run sets it to the server on 127.0.0.1), otherwise the string resource
 * server_base_url; the same URL serves the REST calls and the file uploads.
 */
public class SSZQApplication extends SSZQBaseApplication {

    @Override
    protected void initConfig() {
        String serverUrl = System.getProperty("server_base_url", getString(R.string.server_base_url));
        NetworkManager.setBaseUrls(serverUrl, serverUrl);
        debugMode = false;
        currentChannel = getString(R.string.channel);
        language = LOCALE_ZH_CN;
        country = getString(R.string.country);
    }

    @Override
    protected void initMainProcess() {
    }
}
