/*
 * Opens the point shop web page in a JavaScript-enabled WebView and passes the user's points as a
 * query parameter. The page URL comes from the cache under point_shop_page_url. When that value is
 * empty, loadData asks ApiClient for the URL through PointShopUrlCallback instead.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.api.ApiClient;
import com.galdelio.shunshouzhuanqian.util.ActivityCacheUtil;

/**
 * 积分商城
 */
public class PointShopActivity extends BaseActivity {

    WebView webView;

    TextView backButton;

    TextView titleView;

    String url;

    int points;

    @Override
    public void initData() {
        // A missing extra means 0 points are sent to the page.
        points = getIntent().getIntExtra("points", 0);
        url = ActivityCacheUtil.getString("point_shop_page_url", (String)null);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_ponit_shop);
        webView = (WebView) findViewById(R.id.wvPointShop);

        backButton = (TextView) findViewById(R.id.tvLeft);
        backButton.setBackgroundResource(R.drawable.button_back_light);
        backButton.setOnClickListener(new PointShopBackListener(this));

        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.point_shop);

        findViewById(R.id.rlHeader).setBackgroundResource(R.color.bg_light_gray);

        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void loadData() {
        if (!TextUtils.isEmpty(url)) {
            // The points are appended as the query; for example, 120 points yields the cached URL
            // followed by ?points=120.
            url = url + "?points=" + points;
            webView.loadUrl(url);
            webView.setWebViewClient(new PointShopWebViewClient(this));
        } else {
            // With no cached URL nothing is loaded here; the page waits for PointShopUrlCallback.
            ApiClient.getInstance().loadPointShopUrl(new PointShopUrlCallback(this));
        }
    }
}
