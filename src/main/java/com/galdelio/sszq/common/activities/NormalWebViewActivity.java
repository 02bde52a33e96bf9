/*
 * Shows one web page in a WebView, taking its address and an optional header title from the
 * launching intent's "url" and "title" extras. The intent is read first, then the header and
 * WebView settings are prepared, and loadData loads the stored address, so initViews must run
 * before loadData. JavaScript is enabled and a bridge object is registered under "mobileMethods",
 * so page script can show a toast or close the screen. The WebView is paused, resumed and
 * destroyed along with the activity.
 */
package com.galdelio.sszq.common.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 普通网页加载
 *
 *
 */
public class NormalWebViewActivity extends SSZQBaseActivity {
    private String title;
    private String url;

    WebView webView;

    private static final String MOBILE_METHODS_KEY = "mobileMethods";

    public static final String URL_KEY = "url";
    public static final String TITLE_KEY = "title";

    /**
     * finish() only asks for the activity to close, so the title is still read after it even when
     * the url is missing or empty.
     */
    @Override
    public void readIntent() {
        url = getIntent().getStringExtra(URL_KEY);

        if (TextUtils.isEmpty(url)) {
            this.finish();
        }

        title = getIntent().getStringExtra(TITLE_KEY);
    }

    /**
     * Wires the header's back button, sets the title only when one was passed (otherwise the
     * layout's text stays), then configures the WebView.
     */
    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_normal_webview);

        // 返回按钮
        findViewById(R.id.tvDefaultHeaderLeft)
                .setBackgroundResource(R.drawable.button_back_dark);
        findViewById(R.id.tvDefaultHeaderLeft).setOnClickListener(
                new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        finish();
                    }
                });

        // 标题
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.tvDefaultHeaderTitle))
                    .setText(title);
        }

        // 标题栏
        findViewById(R.id.rlDefaultHeaderParent)
                .setBackgroundResource(R.color.bg_light_gray);


        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Cached resources are used whenever a copy exists, even an expired one, and the network
        // only otherwise.
        webView.getSettings().setCacheMode(
                WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.getSettings().setAllowFileAccess(true);

        webView.setWebChromeClient(new WebChromeClient());

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setJavaScriptEnabled(true);
        // Registered after JavaScript is enabled, so page script can call it as mobileMethods, for
        // example mobileMethods.back() to close this activity.
        webView.addJavascriptInterface(new WebAppInterface(), MOBILE_METHODS_KEY);
    }

    public class WebAppInterface {
        @JavascriptInterface
        public void showToast(String msg) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void back() {
            finish();
        }
    }

    @Override
    public void loadData() {
        // 这边加载数据
        webView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Calls the WebView's public onPause through reflection with no arguments. A lookup or
            // invocation failure is only printed, so the activity still pauses.
            Method method = webView.getClass().getMethod(
                    "onPause");
            method.invoke(webView, (Object[]) null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Mirrors onPause and resumes the WebView through its public onResume, printing any
            // reflection failure.
            Method method = webView.getClass().getMethod(
                    "onResume");
            method.invoke(webView, (Object[]) null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        webView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the page rather than stepping back through the WebView's history.
        // Returning true consumes the event, so the default handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
