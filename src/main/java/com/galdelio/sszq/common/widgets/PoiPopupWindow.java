/*
 * Bottom popup that shows a map point's header photo, name, address and sale status, and reports
 * user actions through the default EventBus instead of callbacks. Tapping the info area posts a
 * PopupWindowEvent of type "clickPoi". Each layout change of the content posts a "changeHeight"
 * event carrying the content's measured height. bindPoi fills the views and must run before the
 * photo is tapped, because the click handler reads the stored point.
 */
package com.galdelio.sszq.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.sszq.common.entities.Poi;
import com.galdelio.sszq.common.entities.eventBus.PopupWindowEvent;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.facebook.drawee.view.SimpleDraweeView;

import org.greenrobot.eventbus.EventBus;

/**
 * 功能描述:地图上的点击图标弹出窗口
 */

public class PoiPopupWindow extends PopupWindow {
    View contentView;
    RelativeLayout infoLayout;
    Poi poi;
    SimpleDraweeView navigationIcon;//用于显示头图片
    TextView addressView;//显示商家的名称
    TextView poiAddressView;//显示商家的地址
    TextView statusView;//显示商家当前的营业状态

    private Context context;
    /**
     * Last measured content height, updated on each layout change and sent in the changeHeight
     * event.
     */
    private int measuredHeight;
    private int extraHeight;

    public PoiPopupWindow(Activity context) {
        super(context);

        this.context = context;
        extraHeight = 0;
        measuredHeight = 0;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.pop_poi, null);

        infoLayout = (RelativeLayout) contentView.findViewById(R.id.rlInfo);
        infoLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Subscribers tell this event apart from height events by its type string.
                PopupWindowEvent event = new PopupWindowEvent();
                event.setType("clickPoi");
                EventBus.getDefault().post(event);
            }
        });
        navigationIcon = (SimpleDraweeView) contentView.findViewById(R.id.ivNavigationIcon);
        navigationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the first header photo full screen with no local folder; a point without
                // photos does nothing.
                if(poi.getHeader_photos()!=null && poi.getHeader_photos().size()>0){
                    DialogUtils.showFullScreenImage(PoiPopupWindow.this.context, null, poi.getHeader_photos().get(0), null);
                }
            }
        });
        addressView = (TextView) contentView.findViewById(R.id.tvAddress);
        poiAddressView = (TextView) contentView.findViewById(R.id.tvPoiAddress);
        statusView = (TextView) contentView.findViewById(R.id.tvPoiStatus);

        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs on each layout pass, so subscribers can track the popup's height as its
                // content changes.
                measuredHeight = contentView.getMeasuredHeight();
                PopupWindowEvent event = new PopupWindowEvent(measuredHeight, "changeHeight");

                EventBus.getDefault().post(event);
            }
        });

        // Measuring with unspecified specs (0, 0) makes measured sizes available before the popup
        // is first shown.
        contentView.measure(0, 0);//主动测量一次

        setBackgroundDrawable(new BitmapDrawable());
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchable(true);

        setAnimationStyle(R.style.surveys_popup_window_animation);

    }

    public void bindPoi(Poi poi) {
        // A null point only dismisses the popup, and the previously stored point is kept.
        if(poi == null) {
            dismiss();
        } else {
            this.poi = poi;

            Uri uri;
            if(poi.getHeader_photos()!=null && poi.getHeader_photos().size()>0){
                uri = Uri.parse(ImageUrls.getUrl(poi.getHeader_photos().get(0)));
            }
            else{
                uri = Uri.parse("res://" + context.getPackageName() + "/" + R.drawable.ic_default_company_img);
            }

            navigationIcon.setImageURI(uri);

            // An empty name, address or status leaves the previous text in place, so values from
            // an earlier point can remain.
            if(!TextUtils.isEmpty(poi.getName())) {
                addressView.setText(poi.getName());
            }
            if(!TextUtils.isEmpty(poi.getAddress())) {
                poiAddressView.setText(poi.getAddress());
            }
            if(!TextUtils.isEmpty(poi.getSale_status())) {
                statusView.setText(poi.getSale_status());
            }

        }
    }
}
