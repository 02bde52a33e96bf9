/*
 * Lists strings as numbered rows with alternating backgrounds, using a BaseAdapter whose rows
 * reuse a holder kept in the view tag. A null list shows no rows.
 */
package com.galdelio.sszq.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;


import java.util.ArrayList;
import com.galdelio.sszq.common.R;

public class CodeListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> codes;
    private LayoutInflater inflater;

    public CodeListAdapter(Context context, ArrayList<String> codes) {
        this.codes = codes;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return codes != null ? codes.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return codes != null ? codes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String code = codes.get(position);
        CodeViewHolder codeViewHolder;
        if (convertView == null) {
            codeViewHolder = new CodeViewHolder();
            convertView = inflater.inflate(R.layout.item_code, null);
            codeViewHolder.parentLayout = (LinearLayout) convertView.findViewById(R.id.llParent);
            codeViewHolder.indexView = (TextView) convertView.findViewById(R.id.tvIndex);
            codeViewHolder.codeView = (TextView) convertView.findViewById(R.id.tvCode);
            convertView.setTag(codeViewHolder);
        } else {
            codeViewHolder = (CodeViewHolder) convertView.getTag();
        }
        // Numbering starts at 1: position 0 shows "1." and position 4 shows "5.".
        codeViewHolder.indexView.setText((position + 1) + ".");
        codeViewHolder.codeView.setText(code);
        // Even positions 0, 2, 4 get light grey and odd ones white; the colour is set every time
        // because a recycled row may come from the other parity.
        if (position % 2 == 0) {
            codeViewHolder.parentLayout.setBackgroundResource(R.color.bg_light_gray);
        } else {
            codeViewHolder.parentLayout.setBackgroundResource(android.R.color.white);
        }
        return convertView;
    }

    private class CodeViewHolder {
        LinearLayout parentLayout;
        TextView indexView;
        TextView codeView;
    }
}
