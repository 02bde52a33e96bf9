/*
 * Supplies a twelve-key keypad: digits 1 to 9, then cancel, 0 and confirm, with the two action
 * labels taken from string resources. getView styles each key by position. Position 9 (cancel)
 * gets a light background with smaller dark text, position 11 (confirm) gets red with white text,
 * and every digit gets a list-item background with larger black text.
 */
package com.galdelio.sszq.common.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import com.galdelio.sszq.common.R;


/**
 * <b>Description:</b>：键盘选择器 Adapter<br>
 * <b>Project:</b> sszq<br>
 *
 */
public class KeypadAdapter extends BaseAdapter {

    private Context context;

    private String[] keys;

    public KeypadAdapter(Context ctx) {
        context = ctx;
        // The order matters, because getView styles index 9 as cancel and index 11 as confirm.
        // Moving entries changes which keys get the special look.
        keys = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", context.getString(R.string.cancel), "0", context.getString(R.string.confirm)};
    }

    /**
     * Returns the adapter's own array, so a caller can map a clicked position back to its label.
     */
    public String[] getKeys() {
        return keys;
    }

    @Override
    public int getCount() {
        return keys.length;
    }

    @Override
    public Object getItem(int position) {
        return keys[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.item_keypad, null);

            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.tv);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String key = keys[position];
        holder.label.setText(key);

        // Each branch sets background, colour and size together, so a recycled view never keeps
        // another key's styling.
        if (position == 9) {
            holder.label.setBackgroundResource(R.color.light_line);
            holder.label.setTextColor(ContextCompat.getColor(context, R.color.text_light_black));
            holder.label.setTextSize(18);
        } else if (position == 11) {
            holder.label.setBackgroundResource(R.color.red);
            holder.label.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            holder.label.setTextSize(18);
        } else {
            holder.label.setBackgroundResource(R.drawable.list_item);
            holder.label.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            holder.label.setTextSize(29);
        }

        return convertView;
    }

    private class ViewHolder {

        TextView label;
    }
}
