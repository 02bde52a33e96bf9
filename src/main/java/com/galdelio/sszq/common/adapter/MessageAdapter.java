/*
 * Shows messages, each row with a status icon chosen from the message's push type, a title,
 * content text and a marker for unread messages. Views are recycled through a ViewHolder in the
 * tag. Every displayed field is set again on each bind, so a reused row shows only the current
 * message.
 */
package com.galdelio.sszq.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.Message;

import java.util.List;

/**
 * 消息
 * 
 *
 */
public class MessageAdapter extends BaseAdapter {
    /*
        | 状态栏    |
        | 提示      |
        | 查看结果  |
        ---------------
        | 提示小图标 |
    */
    private Context context;
    /**
     * May be null, in which case getCount reports an empty list.
     */
    private List<Message> messages;

    public MessageAdapter(Context ctx, List<Message> list) {
        context = ctx;
        messages = list;
    }

    @Override
    public int getCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return messages != null ? messages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Message item = messages.get(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_message, null);

            holder = new ViewHolder();

            holder.statusIcon = (ImageView) convertView.findViewById(R.id.ivStatus);
            holder.tip = (TextView) convertView.findViewById(R.id.tvTip);
            holder.result = (TextView) convertView.findViewById(R.id.tvResult);
            holder.hintIcon = (ImageView) convertView.findViewById(R.id.ivHintMsg);
            holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.rlMain);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }

        // A switch on a String throws NullPointerException when the value is null, so each message
        // needs an extra with a push type. Any type other than the three listed gets the default
        // icon.
        switch (item.getExtra().getPush_type()) {
            case "passed":
                holder.statusIcon.setBackgroundResource(R.drawable.ic_msg_passed);
                break;
            case "redo":
                holder.statusIcon.setBackgroundResource(R.drawable.ic_msg_redo);
                break;
            case "unpassed":
                holder.statusIcon.setBackgroundResource(R.drawable.ic_msg_unpassed);
                break;
            default:
                holder.statusIcon.setBackgroundResource(R.drawable.ic_msg_default);
                break;
        }

        // Any status other than exactly "read" shows the unread marker; status must not be null.
        if (item.getStatus().equals("read")) {
            holder.hintIcon.setVisibility(View.GONE);
        } else {
            holder.hintIcon.setVisibility(View.VISIBLE);
        }

        // The row background is reset to white on every bind.
        holder.mainLayout.setBackgroundResource(android.R.color.white);
        holder.tip.setText(item.getTitle());
        holder.result.setText(item.getContent());
        return convertView;
    }

    private class ViewHolder {

        ImageView statusIcon;
        TextView tip;
        TextView result;
        RelativeLayout mainLayout;
        ImageView hintIcon;
    }
}
