/*
 * Shows two choices for selecting service cover areas, each opening a web page from the server in
 * NormalWebViewActivity. One choice adds the city stored in preferences to the query and needs
 * that value to exist; the other sends only the access token. It reads no intent extras and loads
 * no data of its own.
 */
package com.galdelio.sszq.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.preferences.SpUtils;

public class SelectAreaActivity extends SSZQBaseActivity {

    RelativeLayout currentCityArea;
    RelativeLayout otherCityArea;

    @Override
    public void readIntent() {
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_select_area);

        findViewById(R.id.tvDefaultHeaderLeft).setBackgroundResource(R.drawable.button_back_dark);
        findViewById(R.id.tvDefaultHeaderLeft).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tvDefaultHeaderTitle)).setText(R.string.area);
        findViewById(R.id.rlDefaultHeaderParent).setBackgroundResource(R.color.bg_light_gray);

        currentCityArea = (RelativeLayout) findViewById(R.id.rlCurrentCityArea);
        currentCityArea.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The city comes from preferences; when it is missing or empty a hint is shown and
                // no page opens.
                String currentCity = SpUtils.getString2("current_city", (String) null);
                if (TextUtils.isEmpty(currentCity)) {
                    showShortToast(getString(R.string.invalid_location));
                } else {
                    // The same endpoint as the other-city choice, with the stored city appended
                    // unencoded as the current_city parameter.
                    String url = NetworkManager.getBaseUrl() + "home/user_select_cover_areas?access_token=" + NetworkManager.getAccessToken() + "&current_city=" + currentCity;
                    openWebPage(url, getString(R.string.current_city_area));
                }
            }
        });

        otherCityArea = (RelativeLayout) findViewById(R.id.rlOtherCityArea);
        otherCityArea.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Leaving out current_city is the only difference from the current-city request.
                String url = NetworkManager.getBaseUrl() + "home/user_select_cover_areas?access_token=" + NetworkManager.getAccessToken();
                openWebPage(url, getString(R.string.other_city_area));
            }
        });
    }

    @Override
    public void loadData() {

    }

    /**
     * Starts the web view screen with the page address and its header title as extras.
     */
    private void openWebPage(String url, String title) {
        Intent intent = new Intent(context, NormalWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

}
