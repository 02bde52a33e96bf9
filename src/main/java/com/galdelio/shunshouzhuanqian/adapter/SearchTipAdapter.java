/*
 * Binds AMap Tip objects to rows inflated from item_search_tip, reusing a recycled row when the
 * list offers one. The list passed in is held by reference, so the caller edits it and then
 * notifies the adapter.
 */
package com.galdelio.shunshouzhuanqian.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.help.Tip;
import com.galdelio.shunshouzhuanqian.R;

import java.util.List;

/**
 * Rows of AMap input tips (SearchFragment): the place's name over its district and address.
 */
public class SearchTipAdapter extends BaseAdapter {
    private Context context;
    private List<Tip> tips;

    public SearchTipAdapter(Context context, List<Tip> tips) {
        this.context = context;
        this.tips = tips;
    }

    @Override
    public int getCount() {
        return tips.size();
    }

    @Override
    public Object getItem(int position) {
        return tips.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with a tip when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against parent without attaching, so the row keeps its layout params.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_tip, parent, false);
        }
        Tip tip = tips.get(position);
        ((TextView) convertView.findViewById(R.id.tvTipName)).setText(tip.getName());
        // A null or empty address becomes "", so the line is the district alone, or the address
        // alone when there is no district.
        String address = TextUtils.isEmpty(tip.getAddress()) ? "" : tip.getAddress();
        ((TextView) convertView.findViewById(R.id.tvTipAddress)).setText(TextUtils.isEmpty(tip.getDistrict()) ? address : tip.getDistrict() + address);
        return convertView;
    }
}
