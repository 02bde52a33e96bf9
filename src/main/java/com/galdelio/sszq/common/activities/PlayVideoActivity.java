/*
 * Shows the web page whose URL arrives under the "url" extra, in a WebView with JavaScript,
 * caching and zoom turned on, and gives the page a small bridge for toasts and closing. readIntent
 * takes the URL, initViews configures the WebView, and loadData loads the page and builds two
 * translation holders. The lifecycle methods pass pause and resume on to the WebView and empty it
 * when the activity is destroyed.
 */
package com.galdelio.sszq.common.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.nineoldandroids.animation.PropertyValuesHolder;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.sszq.common.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PlayVideoActivity extends SSZQBaseActivity {
    /**
     * Extra key the caller must fill with the page URL.
     */
    public static final String URL_KEY = "url";
    /**
     * Name under which the page's scripts reach the bridge object.
     */
    private static final String JS_INTERFACE_NAME = "mobileMethods";
    private String url;

    WebView webView;
    private PropertyValuesHolder showAnimator, hideAnimator;

    @Override
    public void readIntent() {
        url = getIntent().getStringExtra(URL_KEY);
        // A missing or empty URL closes the screen.
        if (TextUtils.isEmpty(url)) {
            finish();
        }
    }

    @SuppressLint("AddJavascriptInterface")
    @SuppressWarnings("deprecation")
    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_play_video);
        webView = (WebView) findViewById(R.id.webView);
        webView.setScrollBarStyle(0);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Cached content is used whenever it exists, and the network only otherwise.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // 1024 * 1024 * 10 = 10,485,760 bytes, that is 10 MB of app cache.
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 10);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);//提高渲染优先级
        //与JavaScript交互
        webView.getSettings().setJavaScriptEnabled(true);
        // Only the JsInterface methods marked @JavascriptInterface can be called from the page.
        webView.addJavascriptInterface(new JsInterface(), JS_INTERFACE_NAME);
        //支持缩放，适配手机屏幕
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
    }

    @Override
    public void loadData() {
        webView.loadUrl(url);
        initAnimators();
    }

    private void initAnimators() {
        // A negative pixel offset of 50 dp; for example, at density 2 it is -100 px, so show moves
        // from 0 to -100 and hide moves back to 0.
        int distance = -ScreenUtil.dp2px(context, 50);
        showAnimator = PropertyValuesHolder.ofFloat("translationY", new float[]{0.0F, distance});
        hideAnimator = PropertyValuesHolder.ofFloat("translationY", new float[]{distance, 0.0F});
    }

    public class JsInterface {

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void back() {
            // Lets the page's script close the activity.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Looks up the public onPause by reflection and calls it; any of the three reflection
            // errors is only logged.
            Method onPause = webView.getClass().getMethod("onPause");
            onPause.invoke(webView);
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
            Method onResume = webView.getClass().getMethod("onResume");
            onResume.invoke(webView);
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
        // Clears the history and cache, loads a blank page and pauses timers, which applies to all
        // WebViews in the process, before dropping the reference.
        webView.clearHistory();
        webView.clearCache(true);
        webView.loadUrl("about:blank");
        webView.freeMemory();
        webView.pauseTimers();
        webView = null;
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;
        // The back key closes the screen at once, without going back through the page history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
