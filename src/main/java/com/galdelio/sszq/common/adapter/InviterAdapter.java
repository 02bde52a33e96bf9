/*
 * Lists invited users, each row showing an avatar, a nickname, the days left in a 180-day window
 * and a total bonus followed by 元. The server time passed to the constructor is the "now" for
 * every row, so remaining days depend on it and not on the device clock. Rows are recycled through
 * a ViewHolder kept in each view's tag.
 */
package com.galdelio.sszq.common.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.Inviter;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 基友
 * 
 *
 */
public class InviterAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<Inviter> inviters;
    /**
     * Server time in the same format as invitation times, with its "Z" already rewritten to " UTC"
     * so the space-separated zone field in the date pattern can read it.
     */
    private String serverTime;

    /**
     * serverTime must not be null, because replace is called on it immediately.
     */
    public InviterAdapter(Context ctx, List<Inviter> list, String serverTime) {
        this.context = ctx;
        this.inviters = list;
        this.serverTime = serverTime.replace("Z", " UTC");
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return inviters != null ? inviters.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return inviters != null ? inviters.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Inviter item = inviters.get(position);
        ViewHolder holder = null;

        // Child views are inflated and looked up only when no recycled view is passed in;
        // otherwise the holder stored in the tag is reused.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_invite_user, null);

            holder = new ViewHolder();
            holder.photo = (SimpleDraweeView) convertView.findViewById(R.id.sdPhoto);
            holder.name = (TextView) convertView.findViewById(R.id.tvName);
            holder.validity = (TextView) convertView.findViewById(R.id.tvPeriodValidity);
            holder.earnings = (TextView) convertView.findViewById(R.id.tvEarnings);
            convertView.setTag(holder);


        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        if (!TextUtils.isEmpty(item.getHead_photo())) {
            Uri uri = Uri.parse(item.getHead_photo());
            holder.photo.setImageURI(uri);
        }

        holder.name.setText(item.getNickname());

        String inviteDate = item.getInvitation_time();
        if (!TextUtils.isEmpty(inviteDate)) {
            // The pattern expects a space before the zone, which is why the trailing "Z" becomes "
            // UTC" before parsing.
            inviteDate = inviteDate.replace("Z", " UTC");
            SimpleDateFormat dtPattern = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
            Date invitationTime = null;
            try {
                invitationTime = dtPattern.parse(inviteDate);
                Date serverTime = dtPattern.parse(this.serverTime);
                //到期时间 = 邀请时间 + 180天 - 服务器时间
                int leftDay = 180 - (int) ((serverTime.getTime() - invitationTime.getTime()) / 1000) / 3600 / 24;
                // Integer division keeps only whole days elapsed. For example, an invitation 10.5
                // days before server time gives 10, so 170 is shown; a result of zero or below
                // shows as 0.
                if (leftDay > 0) {
                    holder.validity.setText(leftDay + context.getString(R.string.day));
                } else {
                    holder.validity.setText("0" + context.getString(R.string.day));
                }
            } catch (ParseException e) {
                // If either date fails to parse, the validity text is not set for this bind.
                e.printStackTrace();
            }

        } else {
            // With no invitation time, the full 180 days is shown.
            holder.validity.setText("180" + context.getString(R.string.day));
        }

        holder.earnings.setText(item.getTotal_bonus() + "元");
        return convertView;
    }

    private class ViewHolder {

        SimpleDraweeView photo;

        TextView name;

        TextView earnings;

        TextView validity;
    }
}
