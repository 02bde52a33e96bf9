/*
 * Shows the goods rows of a price question as list items, one item_price_row view per PriceRow.
 * The adapter keeps the list reference it was given, so getCount and getItem read that list
 * directly. getView reuses a recycled view together with its ViewHolder, then fills four text
 * views from the row at that position.
 */
package com.galdelio.sszq.common.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.PriceRow;

import java.util.List;

/**
 * Goods rows of a price question: name, spec, code and whether the row is answered.
 */
public class PriceRowAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<PriceRow> rows;

    public PriceRowAdapter(Context context, List<PriceRow> rows) {
        this.inflater = LayoutInflater.from(context);
        this.rows = rows;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new view is inflated only when no recycled one is passed in. The four TextView lookups
        // are stored in a ViewHolder set as the view's tag, so a recycled view reads them back
        // from getTag instead of calling findViewById again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_price_row, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tvGoodsName);
            holder.specView = (TextView) convertView.findViewById(R.id.tvGoodsSpec);
            holder.skuView = (TextView) convertView.findViewById(R.id.tvSkuCode);
            holder.stateView = (TextView) convertView.findViewById(R.id.tvAnswerState);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PriceRow row = rows.get(position);
        holder.nameView.setText(row.getGoods_name());
        // The spec line falls back to the row's descriptor when goods_spec is null or empty. For
        // example, a spec of "" with a descriptor of "500ml" shows "500ml".
        holder.specView.setText(!TextUtils.isEmpty(row.getGoods_spec()) ? row.getGoods_spec() : row.getDescriptor());
        holder.skuView.setText(row.getSku_code());
        // Text and color are both set on every bind, so a recycled view that showed an answered
        // row is fully reset for an unanswered one: blue for answered, red for unanswered.
        holder.stateView.setText(row.isAnswer() ? R.string.answered : R.string.unanswered);
        holder.stateView.setTextColor(convertView.getResources().getColor(row.isAnswer() ? R.color.blue : R.color.red));
        return convertView;
    }

    /**
     * Holds the looked-up text views of one item view; being static, it keeps no reference to the
     * adapter.
     */
    static class ViewHolder {
        TextView nameView;
        TextView specView;
        TextView skuView;
        TextView stateView;
    }
}
