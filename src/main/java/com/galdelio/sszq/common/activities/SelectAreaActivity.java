package com.galdelio.sszq.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.sszq.common.ResourceIds;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.preferences.SpUtils;

/**
 * Lets the user open the coverage-area web page for their current city or for other cities.
 */
public class SelectAreaActivity extends SSZQBaseActivity {

    RelativeLayout currentCityArea;
    RelativeLayout otherCityArea;

    @Override
    public void readIntent() {
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(ResourceIds.Layout.act_select_area);

        findViewById(ResourceIds.Id.tvDefaultHeaderLeft).setBackgroundResource(ResourceIds.Drawable.button_back_dark);
        findViewById(ResourceIds.Id.tvDefaultHeaderLeft).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(ResourceIds.Id.tvDefaultHeaderTitle)).setText(ResourceIds.StringRes.area);
        findViewById(ResourceIds.Id.rlDefaultHeaderParent).setBackgroundResource(ResourceIds.Color.bg_light_gray);

        currentCityArea = (RelativeLayout) findViewById(ResourceIds.Id.rlCurrentCityArea);
        currentCityArea.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The current city is read from saved preferences. Without it, the current-city
                // page cannot be built.
                String currentCity = SpUtils.getString2("current_city", (String) null);
                if (TextUtils.isEmpty(currentCity)) {
                    showShortToast(getString(ResourceIds.StringRes.invalid_location));
                } else {
                    // The access token and city name are appended to the query string without URL
                    // encoding.
                    String url = NetworkManager.getBaseUrl() + "home/user_select_cover_areas?access_token=" + NetworkManager.getAccessToken() + "&current_city=" + currentCity;
                    openWebPage(url, getString(ResourceIds.StringRes.current_city_area));
                }
            }
        });

        otherCityArea = (RelativeLayout) findViewById(ResourceIds.Id.rlOtherCityArea);
        otherCityArea.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                String url = NetworkManager.getBaseUrl() + "home/user_select_cover_areas?access_token=" + NetworkManager.getAccessToken();
                openWebPage(url, getString(ResourceIds.StringRes.other_city_area));
            }
        });
    }

    @Override
    public void loadData() {

    }

    /**
     * Opens the given URL in the app's own web view screen with the given title.
     */
    private void openWebPage(String url, String title) {
        Intent intent = new Intent(context, NormalWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

}
