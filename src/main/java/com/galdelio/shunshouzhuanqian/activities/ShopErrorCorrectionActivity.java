/*
 * Overrides the shared shop error-correction screen's submit step, using the base class's photo
 * list, loading dialog, report button and user activity. It first needs a current location with a
 * province and an area code, then at least one photo. It then asks for confirmation and sends the
 * activity id, photo keys and location through ActivityApi. A "success" or
 * "user_poi_has_submitted" reply passes the longitude/latitude pair and the keys on to
 * submitPoiInfo. Any other reply re-enables the button and shows the server's message.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.api.ActivityApi;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.sszq.common.activities.SSZQShopErrorCorrectionActivity;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.TakePhotoObject;
import com.galdelio.sszq.common.widgets.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import rx.Subscriber;

public class ShopErrorCorrectionActivity extends SSZQShopErrorCorrectionActivity {
    @Override protected void submitReport() {
        // The location is captured once here, and the same object is reused after confirmation and
        // in the reply, not re-read.
        final AMapLocation location = CoordinateConverter.getCurrentLocation();
        // A location without a province or an area code counts as not ready yet. The user is asked
        // to wait and nothing else happens.
        if (location == null || TextUtils.isEmpty(location.getProvince()) ||
                TextUtils.isEmpty(location.getAdCode())) {
            showShortToast(getString(R.string.waiting_position));
            return;
        }

        // Filled only when photos exist, one key per photo in list order. For example, three
        // photos give three keys.
        final List<String> keys =  new ArrayList<String>();

        // With no photos the user only gets a toast, and no dialog is shown.
        if (takePhotoObjects.size() == 0) {
            showShortToast(getString(R.string.must_take_one_photo));
        } else {
            for (TakePhotoObject takePhotoObject : takePhotoObjects) {
                keys.add(takePhotoObject.getKey());
            }
            DialogUtils.showPromptDialog(this, R.drawable.bg_prompt, null,
                    getString(R.string.confirm_shop_error_correction),
                    getString(R.string.cancel), getString(R.string.confirm), false, true, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);

                            // Only message code 2, the dialog's confirm path, starts the upload.
                            if (msg.what == 2) {
                                // The button is disabled until a reply arrives to block duplicate
                                // submissions. It is enabled again on a network error or a reply
                                // that is not accepted.
                                loadingDialog.show();
                                reportButton.setEnabled(false);
                                try {
                                    ActivityApi.getInstance2().submitPoi(userActivity.getActivity_id(), keys, location, new Subscriber() {
                                        @Override
                                        public void onNext(Object o) {
                                            onResult((ErrorInfo)o);
                                        }

                                        @Override
                                        public void onCompleted() {

                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            loadingDialog.dismiss();
                                            reportButton.setEnabled(true);
                                            // handleNetworkError is given the exception and this
                                            // activity to report the failure.
                                            NetworkManager.handleNetworkError(e, activity, null, false);
                                            e.printStackTrace();
                                        }

                                        public void onResult(ErrorInfo info) {
                                            loadingDialog.dismiss();

                                            // An already-submitted reply is treated like success,
                                            // so resubmitting the same place still goes on to
                                            // submitPoiInfo and the button stays disabled.
                                            if (info.getType().equals("success") ||
                                                    info.getType().equals("user_poi_has_submitted")) {
                                                // The order is longitude first, then latitude. For
                                                // example, a fix at 39.9 N, 116.4 E becomes [116.4,
                                                // 39.9].
                                                List<Double> coordinate = new ArrayList<>();
                                                coordinate.add(location.getLongitude());
                                                coordinate.add(location.getLatitude());
                                                submitPoiInfo(coordinate, keys);
                                            } else {
                                                reportButton.setEnabled(true);
                                                showToast2(info.getPromptMsg(context), 0);
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }
}
