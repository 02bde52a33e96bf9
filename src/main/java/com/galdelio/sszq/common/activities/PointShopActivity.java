/*
 * Shows the point shop web page in a WebView, using a base URL kept in preferences and the point
 * count passed by the caller. loadData adds the points, and an English language code for the
 * Philippines, to the URL and closes the screen when no URL is stored.
 */
package com.galdelio.sszq.common.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.preferences.SpUtils;

/**
 * 功能：积分商城页面
 */
public class PointShopActivity extends SSZQBaseActivity {
    private int points;
    private String shopUrl;

    WebView webView;
    TextView titleView, backButton;

    @Override
    public void readIntent() {
        // Defaults to 0 when the caller passes no points.
        points = getIntent().getIntExtra("points", 0);
        // Null when no shop URL has been stored.
        shopUrl = SpUtils.getString2("point_shop_page_url", null);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_ponit_shop);
        webView = (WebView) findViewById(R.id.webView);
        backButton = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        backButton.setBackgroundResource(R.drawable.button_back_light);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        titleView.setText(R.string.point_shop);
        findViewById(R.id.rlDefaultHeaderParent).setBackgroundResource(R.color.bg_light_gray);

        WebSettings webSettings = webView.getSettings();
        //设置WebView属性，能够执行Javascript脚本
        webSettings.setJavaScriptEnabled(true);
    }

    @Override
    public void loadData() {
        if (!TextUtils.isEmpty(shopUrl)) {
            // For example, a stored URL U and 120 points give U?points=120, and
            // U?points=120&language_code=en when the country is philippines.
            shopUrl += "?points=" + points;
            if (SSZQBaseApplication.country.equals("philippines")) {
                shopUrl += "&language_code=en";
            }
            webView.loadUrl(shopUrl);
            // Returning true after loading the link keeps every link inside this WebView.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    //如果不需要其他对点击链接事件的处理返回true，否则返回false
                    view.loadUrl(url);
                    return true;
                }
            });
        } else {
            // Without a stored URL there is nothing to show, so the screen closes.
            finish();
        }
    }
}
