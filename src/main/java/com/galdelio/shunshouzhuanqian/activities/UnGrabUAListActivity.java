/*
 * Lists activities not yet grabbed near a location, in either an offline or an online variant, and
 * opens the detail screen for a tapped item. Both loaders page through the shared `userActivities`
 * list, 10 items at a time. A refresh sends `death_time` -1 and clears the list on success, while
 * load-more sends the current list size as `death_time` and appends to it. Each loader uses its
 * own Rx subscriber: `onNext` merges the page, `onCompleted` updates the list view and its pull
 * states, and `onError` stops both pull indicators.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.amap.api.maps2d.model.LatLng;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.api.ActivityApi;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.adapter.UserActivityAdapter2;
import com.galdelio.sszq.common.activities.SSZQUnGrabUAListActivity;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class UnGrabUAListActivity extends SSZQUnGrabUAListActivity {
    /**
     * The search origin for offline loading; it is fixed once in `loadInitialData` and not updated
     * afterwards.
     */
    private LatLng location2;
    @Override
    protected void loadInitialData() {
        // A `latLng` passed by the caller takes priority; the current location is used only when
        // the extra is absent.
        location2 = getIntent().getParcelableExtra("latLng");
        if(location2==null){
            location2 = LocationHelper.getCurrentLatLng();
        }
        adapter = new UserActivityAdapter2(this, userActivities);
    }

    @Override
    protected void onUAClick(UserActivity userActivity) {
        Intent intent=new Intent(context, UADetailActivity.class);
        intent.putExtra("activity_id", userActivity.getActivity_id());
        intent.putExtra("status", "opening");
        intent.putExtra("updateTime",userActivity.getUpdate_time());
        intent.putExtra("isPaid", false);

        // `uAType` is 6 for an offline activity whose task flag is "order", 0 for any other
        // offline activity, and 1 for any non-offline type.
        if(userActivity.getType().equals("offline")){
            if("order".equals(userActivity.getTask_flag())){
                intent.putExtra("uAType", 6);
            }else{
                intent.putExtra("uAType", 0);
            }
        }else{
            intent.putExtra("uAType", 1);
        }
        startActivity(intent);
    }

    @Override
    protected void onUploadingClick() {
        startActivity(new Intent(context,
                MyUAListActivity.class));
    }

    @Override
    protected void loadOfflineUAs(final boolean refresh) {
        // The same flag controls the request and the merge. For example, loading more with 20 rows
        // shown sends 20, while a refresh sends -1 and later clears the list.
        int death_time = -1;
        if(!refresh){
            death_time = userActivities.size();
        }
        ActivityApi.getInstance2().getNormalUserActivities(location2, death_time, 10, sortType, 200.0, searchKey,new Subscriber(){
            @Override
            public void onCompleted() {
                loadingDialog.dismiss();
                updateList();
                if (refresh) {
                    uaListView.stopRefresh();
                    uaListView.setPullLoadEnable(true);
                } else {
                    uaListView.stopLoadMore();
                }
                // This compares the whole list, not the last page. A list of 9 rows after a
                // refresh therefore turns off load-more again, even though the refresh branch just
                // turned it on.
                if (userActivities.size()<10){
                    uaListView.setPullLoadEnable(false);
                }

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                loadingDialog.dismiss();
                uaListView.stopRefresh();
                uaListView.stopLoadMore();
                NetworkManager.handleNetworkError(e,activity,noInternetLayout,manualRefresh);
            }

            @Override
            public void onNext(Object o) {
                handleLoadResult((ErrorInfo) o);
            }

            public void handleLoadResult(ErrorInfo errorInfo){
                // Runs before the type check, so even an error reply clears `manualRefresh` and
                // hides the no-internet layout.
                manualRefresh = false;
                noInternetLayout.setVisibility(View.GONE);
                if (errorInfo.getType().equals("success")) {
                    List<UserActivity> activities = (ArrayList<UserActivity>) errorInfo.object;

                    if (refresh) {
                        userActivities.clear();
                    } else if (activities.size() == 0) {
                        uaListView.setPullLoadEnable(false);
                        showToast2(
                                getString(R.string.no_more_ua),
                                Toast.LENGTH_SHORT);
                    }

                    if (activities.size() > 0) {
                        userActivities.addAll(activities);
                    }
                }else{
                    showToast2(errorInfo.getPromptMsg(UnGrabUAListActivity.this.context), Toast.LENGTH_SHORT);
                    NetworkManager.handleAuthError(context, errorInfo);
                }
            }
        });
    }

    @Override
    protected void loadOnlineUAs(final boolean refresh) {
        int death_time = -1;
        if( ! refresh ) {
            death_time = userActivities.size();
        }
        // The city code is the current location's ad code. It stays null when no location is
        // known, and the request is sent anyway.
        String citycode = null;
        if(CoordinateConverter.getCurrentLocation()!=null){
            citycode = CoordinateConverter.getCurrentLocation().getAdCode();
        }
        ActivityApi.getInstance2().getSurveyUserActivities(citycode, death_time, 10, sortType, 202039, new Subscriber(){
            @Override
            public void onCompleted() {
                loadingDialog.dismiss();
                updateList();
                if (refresh) {
                    uaListView.stopRefresh();
                    uaListView.setPullLoadEnable(true);
                } else {
                    uaListView.stopLoadMore();
                }
                // This uses the same rule as the offline loader: load-more stays off while fewer
                // than 10 rows are shown in total.
                if (userActivities.size()<10){
                    uaListView.setPullLoadEnable(false);
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                loadingDialog.dismiss();
                uaListView.stopRefresh();
                uaListView.stopLoadMore();
                NetworkManager.handleNetworkError(e,activity,noInternetLayout,manualRefresh);
            }

            @Override
            public void onNext(Object o) {
                handleLoadResult((ErrorInfo) o);
            }

            public void handleLoadResult(ErrorInfo errorInfo){
                manualRefresh = false;
                noInternetLayout.setVisibility(View.GONE);
                if (errorInfo.getType().equals("success")) {
                    List<UserActivity> activities = (ArrayList<UserActivity>) errorInfo.object;

                    if (refresh) {
                        userActivities.clear();
                    } else if (activities.size() == 0) {
                        uaListView.setPullLoadEnable(false);
                        showToast2(
                                getString(R.string.no_more_ua),
                                Toast.LENGTH_SHORT);
                    }
                    // An empty page adds nothing, so this has the same effect as the size guard in
                    // the offline loader.
                    userActivities.addAll(activities);
                }else{
                    showToast2(errorInfo.getPromptMsg(UnGrabUAListActivity.this.context), Toast.LENGTH_SHORT);
                    NetworkManager.handleAuthError(context, errorInfo);
                }
            }
        });
    }
}
