/*
 * Drives the detail screen for one user activity by filling in the base screen's hooks. These
 * hooks cover navigating to the activity's location, grabbing it, showing its status, measuring
 * distance and sharing it. The location used everywhere is the user-submitted POI when
 * `is_submit_poi()` is set and its info is present, otherwise the activity's own POI. Location
 * lists hold longitude at index 0 and latitude at index 1. Grabbing is chained: `grabOffline`
 * posts the survey and then calls `grabOnline`. Sharing keeps one lazily built `SharePopupWindow`,
 * which `onActivityResult` also needs so it can forward QQ share results.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.api.ActivityApi;
import com.galdelio.shunshouzhuanqian.api.WechatApi;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.shunshouzhuanqian.popup.SharePopupWindow;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.activities.SSZQUADetailActivity;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.preferences.MapAppUtils;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.tencent.tauth.Tencent;

import java.util.List;

import rx.Subscriber;

public class UADetailActivity extends SSZQUADetailActivity {

    /**
     * Created on the first `share()` call and reused after that; it stays null until then, so
     * `onActivityResult` checks it.
     */
    SharePopupWindow popupWindow;
    @Override
    protected void navigate() {
        List<String> apps = MapAppUtils.getInstalledMapApps(context);
        if(apps.size() == 0){
            DialogUtils.showPromptDialog(context, R.drawable.bg_unpass, null,
                    getString(R.string.no_map_app),
                    null, getString(R.string.confirm), true, true, null);
        }else{
            // Index 1 is the latitude, because the location lists are stored longitude first.
            double poiLat = userActivity.is_submit_poi()&&userActivity.getUser_submit_poi_info()!=null?userActivity.getUser_submit_poi_info().getLocation().get(1):userActivity.getPoi_location().get(1);
            double poiLng = userActivity.is_submit_poi()&&userActivity.getUser_submit_poi_info()!=null?userActivity.getUser_submit_poi_info().getLocation().get(0):userActivity.getPoi_location().get(0);
            boolean isAmap = false;
            boolean isBaiduMap = false;
            // Only the two names "aMap" and "baiduMap" are recognised; any other installed app in
            // the list is ignored.
            for(String app : apps) {
                if(app.equals("aMap")){
                    isAmap = true;
                }else if(app.equals("baiduMap")){
                    isBaiduMap = true;
                }
            }
            LatLng latLng = LocationHelper.getCurrentLatLng();
            if(isAmap){
                // The arguments are destination latitude and longitude, then current latitude and
                // longitude.
                MapAppUtils.openMapApp(context,"aMap",String.valueOf(poiLat),String.valueOf(poiLng),String.valueOf(latLng.latitude),String.valueOf(latLng.longitude));
            }else if(isBaiduMap){
                // For Baidu Map the coordinates go through a remote query first, and the app opens
                // only after the reply arrives. The request passes current longitude and latitude,
                // then destination longitude and latitude.
                WechatApi.getInstance3().queryCoordinates(String.valueOf(latLng.longitude),String.valueOf(latLng.latitude),
                        String.valueOf(poiLng),String.valueOf(poiLat), new Subscriber() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                NetworkManager.handleNetworkError(e,activity,noInternetLayout,firstLoad);
                            }

                            @Override
                            public void onNext(Object o) {
                                saveBaiduLocation((List<String>)o);
                            }

                    public void saveBaiduLocation(List<String> place){
                        // A reply with any size other than four is dropped silently, so no map
                        // opens. The four values are passed in reverse order, which matches the
                        // argument order of the aMap call if the reply keeps the request's order.
                        if(place.size() == 4){
                            MapAppUtils.openMapApp(context,"baiduMap",place.get(3),place.get(2),place.get(1),place.get(0));
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void gotoBindAccount() {
        // Message code 2 from the dialog opens `BindingActivity`; any other code just lets the
        // dialog close.
        DialogUtils.showPromptDialog(context, R.drawable.bg_prompt,
                null,
                getString(R.string.anonymous_users_cannot_comment),getString(R.string.cancel),
                getString(R.string.to_binding),false,true,new Handler(){
                    public void handleMessage(android.os.Message msg) {
                        super.handleMessage(msg);
                        if(msg.what==2){
                            startActivity(new Intent(context, BindingActivity.class));
                        }
                    }
                });
    }

    @Override
    protected void grabOffline() {
        // On a network error the loading dialog is dismissed here. On success it stays up while
        // `grabOnline` runs.
        ActivityApi.getInstance2().grabSurvey(userActivity, new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                loadingDialog.dismiss();
                NetworkManager.handleNetworkError(e,activity,noInternetLayout,firstLoad);
            }

            @Override
            public void onNext(Object o) {
                handleGrabResult((ErrorInfo) o);
            }

            public void handleGrabResult(ErrorInfo errorInfo){

                // A "success" reply waits 15000 ms before the online grab. An
                // "activity_template_grabbed" reply goes straight to `grabOnline`. Any other type
                // ends the flow with a toast.
                if (errorInfo.getType().equals("success")) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            grabOnline();
                        }
                    }, 15000);
                } else if (errorInfo.getType().equals("activity_template_grabbed")) {
                    grabOnline();
                } else {
                    loadingDialog.dismiss();
                    showToast2(errorInfo.getPromptMsg(UADetailActivity.this.context), Toast.LENGTH_SHORT);
                    NetworkManager.handleAuthError(context, errorInfo);
                    // The screen closes only when the prompt text equals the `can_not_grab_the_ua`
                    // string exactly; other failures leave it open.
                    if (errorInfo.getPromptMsg(UADetailActivity.this.context).equals(getString(R.string.can_not_grab_the_ua))){
                        finish();
                    }
                }
            }
        });

    }

    @Override
    protected void resetStatusViews() {
        // A paid activity shows the bonus text when `getBonus()` is above 0, and the points text
        // when it is 0 or below.
        if (userActivity.isPaid()) {
            if (userActivity.getBonus()>0) {
                restrictionText.setText(R.string.ua_detail_restriction_is_paid);
            } else {
                restrictionText.setText(R.string.ua_passed_of_points);
            }
            promptImage.setBackgroundResource(R.drawable.bg_pass);
        } else {
            User user = SSZQBaseApplication.getCurrentUser();
            // An unpaid activity counts as waiting for payout only when both the third-party
            // account id and the payment id are non-empty. Otherwise the user is asked to bind.
            if (!TextUtils.isEmpty(user.getThird_party_account_id()) && !TextUtils.isEmpty(user.getPayment_id())) {
                restrictionText.setText(R.string.wait_for_money);
                promptImage.setBackgroundResource(R.drawable.bg_pass);
            } else {
                restrictionText.setText(R.string.un_focus_cnpl);
                promptImage.setBackgroundResource(R.drawable.bg_to_focus);
                // Set before the dialog shows and cleared on any dialog message, so it tracks
                // whether this prompt is on screen.
                reviewShown = true;
                DialogUtils.showPromptDialog(context, R.drawable.bg_prompt,
                        null,
                        getString(R.string.un_focus_cnpl),getString(R.string.cancel),
                        getString(R.string.to_binding),false,true,new Handler(){
                            public void handleMessage(android.os.Message msg) {
                                reviewShown = false;
                                if(msg.what==2){
                                    startActivity(new Intent(context, BindingActivity.class));
                                }
                            }
                        });
            }
        }
    }

    @Override
    protected Double getDistance() {
        LatLng latLng = LocationHelper.getCurrentLatLng();
        LatLng latLng2 = new LatLng(userActivity.getPoi_location().get(1), userActivity.getPoi_location().get(0));
        // Gives the straight-line distance, in metres, from the current position to the same POI
        // that `navigate()` chooses.
        return Double.valueOf(AMapUtils.calculateLineDistance(latLng,
                userActivity.is_submit_poi()&&userActivity.getUser_submit_poi_info()!=null?
                        new LatLng(userActivity.getUser_submit_poi_info().getLocation().get(1),userActivity.getUser_submit_poi_info().getLocation().get(0)):
                        latLng2));
    }

    @Override
    protected void share() {
        if (popupWindow == null) {
            // Any message from the share popup sets `skipNextRefresh`, whatever the message is.
            handler = new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    super.handleMessage(msg);
                    skipNextRefresh = true;
                }
            };
            popupWindow = new SharePopupWindow(100,
                    this, userActivity,handler);
            popupWindow.setFocusable(true);
            // The mask made visible below is hidden again only through this dismiss listener.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    maskImage.setVisibility(View.GONE);

                }
            });
        }
        maskImage.setVisibility(View.VISIBLE);
        popupWindow.showAtLocation((View) findViewById(R.id.rlMain), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    /**
     * QQ分享回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ share results reach the popup's listener only through this forwarding. Without a
        // popup or listener, the result is passed only to the base class.
        if(popupWindow!=null&&popupWindow.qqListener!=null){
            Tencent.onActivityResultData(requestCode, resultCode, data, popupWindow.qqListener);
        }
    }
}
