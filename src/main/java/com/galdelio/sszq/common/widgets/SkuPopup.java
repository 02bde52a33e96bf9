/*
 * A pop-up list of price rows for choosing a SKU. Tapping a row sends what 1 to the Handler, with
 * the position in arg1 and the PriceRow itself in obj, and leaves the popup open. A release above
 * the top of the llPop panel closes it. setPriceRows refills the list and resizes the popup, and
 * dismiss does nothing once the Activity is finishing.
 */
package com.galdelio.sszq.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galdelio.sszq.common.R;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.sszq.common.adapters.PriceRowAdapter;
import com.galdelio.sszq.common.entities.PriceRow;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择 SKU 的弹出窗口
 */

public class SkuPopup extends PopupWindow {

    private Activity activity;
    private List<PriceRow> priceRows;

    ListView skuList;
    PriceRowAdapter skuAdapter;
    View contentView;
    View footerView;

    public SkuPopup(Activity activity, final Handler handler) {

        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.pop_select_sku, null);
        // Measured with unspecified specs up front, so the content has a measured size before the
        // popup is first shown.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        priceRows = new ArrayList<PriceRow>();
        skuList = (ListView) contentView.findViewById(R.id.lvSKU);
        skuAdapter = new PriceRowAdapter(activity, priceRows);
        skuList.setAdapter(skuAdapter);

        skuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = position;
                    // The row is read from priceRows, the list the adapter was built with, so the
                    // position indexes the current data.
                    msg.obj = priceRows.get(position);
                    handler.sendMessage(msg);
                }
            }
        });

        // A divider is added after the last row as a list footer.
        footerView = LayoutInflater.from(activity).inflate(R.layout.divider, skuList, false);
        skuList.addFooterView(footerView);

        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int height = contentView.findViewById(R.id.llPop).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }

                return true;
            }
        });

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A fully transparent background. Together with outside-touchable, it lets a touch outside
        // the popup dismiss it.
        ColorDrawable dw = new ColorDrawable(0);
        setBackgroundDrawable(dw);
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);

        setAnimationStyle(R.style.surveys_popup_window_animation);

        this.update();
    }

    /**
     * More than five rows cap the height at half the screen, so the list scrolls; for example, 8
     * rows on a 1920-pixel-tall screen give 960 pixels. Five or fewer rows wrap the content. The
     * rows are copied in place into the adapter's list. A null argument throws
     * NullPointerException.
     */
    public void setPriceRows(List<PriceRow> newPriceRows) {
        if (newPriceRows.size() > 5) {
            setHeight(ScreenUtil.getScreenHeight((Context) activity) / 2);

        } else {
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        priceRows.clear();
        priceRows.addAll(newPriceRows);
        skuList.deferNotifyDataSetChanged();
    }

    @Override
    public void dismiss() {
        if (activity != null && !activity.isFinishing()) {
            super.dismiss();
        }
    }
}
