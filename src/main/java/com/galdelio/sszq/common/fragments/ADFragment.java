/*
 * Shows one ad image and reports taps to the handler that ADDialogFragment exposes. onAttach reads
 * the ad and an image prefix from the arguments. onCreateView builds the Fresco request from them,
 * and its listener records in imageLoaded whether the final image arrived. A tap on a loaded image
 * sends message 1 carrying the ad. A tap on an image that has not loaded, or anywhere else in the
 * root view, sends the empty message 2.
 */
package com.galdelio.sszq.common.fragments;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.sszq.common.entities.ADInfo;
import com.galdelio.sszq.common.widgets.ADDialogFragment;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;

public class ADFragment extends Fragment {
    public static final String IMG_SERVER_ADDRESS_KEY = "img_server_address";
    SimpleDraweeView imageView;

    private ADInfo adInfo;
    /**
     * Joined straight to the ad's photo path with nothing inserted between them, so it must
     * already end with whatever separator the path needs.
     */
    private String imgServerAddress;
    View rootView;
    /**
     * Written only by the controller listener: it stays false until the final image is set and
     * returns to false on failure.
     */
    private boolean imageLoaded;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Arguments must be present before attach, but the ad itself may be absent, which the
        // later null checks allow.
        adInfo = getArguments().getParcelable("adInfo");
        imgServerAddress = getArguments().getString(IMG_SERVER_ADDRESS_KEY);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated once and kept, so a later onCreateView returns the same tree and binds its
        // listeners again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fm_ad_info, container, false);
        }
        imageView = (SimpleDraweeView) rootView.findViewById(R.id.sdView);

        // With no ad or an empty photo path no request is made and imageLoaded stays false, so
        // every tap sends message 2.
        if (adInfo != null && !TextUtils.isEmpty(adInfo.getAd_photo())) {
            Uri uri = Uri.parse(imgServerAddress + adInfo.getAd_photo());
            BaseControllerListener listener = new BaseControllerListener() {
                @Override
                public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                    super.onFinalImageSet(id, imageInfo, animatable);
                    imageLoaded = true;
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    imageLoaded = false;
                }
            };
            // Passing the view's current controller lets Fresco reuse it rather than build a fresh
            // one.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri)
                            .setControllerListener(listener)
                            .setOldController(imageView.getController())
                            .build();
            imageView.setController(controller);
        }

        imageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                Handler handler = ADDialogFragment.getHandler();
                if (!imageLoaded) {
                    if (handler != null) {
                        handler.sendEmptyMessage(2);
                    }
                }
                else {
                    // The ad is checked again so that message 1 is never sent with a null object.
                    if (adInfo != null && !TextUtils.isEmpty(adInfo.getAd_photo())) {
                        if (handler != null) {
                            Message msg = handler.obtainMessage();
                            msg.what = 1;
                            msg.obj = adInfo;
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
        });

        rootView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                Handler handler = ADDialogFragment.getHandler();
                if (handler != null) {
                    handler.sendEmptyMessage(2);
                }
            }
        });

        return rootView;
    }
}
