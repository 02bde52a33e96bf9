/*
 * Shows a leaderboard in which each row has a rank marker, the user's nickname and avatar, and a
 * total bonus. The first three positions use gold, silver and copper drawables instead of numbers,
 * and later rows show their 1-based rank. The row whose ranking id equals the id given at
 * construction gets a blue background, marking that entry.
 */
package com.galdelio.sszq.common.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.util.MathUtils;
import com.galdelio.sszq.common.entities.Ranking;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * <b>Description:</b>：我的 - 排行 Adapter<br>
 * <b>Project:</b> sszq<br>
 * <b>Alias:</b> RankingAdapter<br>
 *
 */
public class RankingAdapter extends BaseAdapter {

    private Context context;

    private List<Ranking> rankings;

    /**
     * Ranking id of the row to highlight; when it is null or empty, no row is highlighted.
     */
    private String currentRankingId;

    public RankingAdapter(Context ctx, List<Ranking> list, String currentId) {
        context = ctx;
        rankings = list;
        currentRankingId = currentId;
    }

    @Override
    public int getCount() {
        return rankings != null ? rankings.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return rankings != null ? rankings.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Ranking item = rankings.get(position);

        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_rank, null);

            holder = new ViewHolder();
            holder.rankTitle = (TextView) convertView.findViewById(R.id.tvRankTitle);
            holder.userName = (TextView) convertView.findViewById(R.id.tvUserName);
            holder.totalBonus = (TextView) convertView.findViewById(R.id.tvTotalBonus);
            holder.userPhoto = (SimpleDraweeView) convertView.findViewById(R.id.sdUserPhoto2);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The rank comes from the list position, so the list order is the displayed ranking. For
        // example, position 3 shows "4".
        switch (position) {
            case 0:
                holder.rankTitle.setBackgroundResource(R.drawable.ic_gold);
                // Text is cleared so a recycled numbered row does not draw a number over the
                // medal.
                holder.rankTitle.setText("");
                break;
            case 1:
                holder.rankTitle.setBackgroundResource(R.drawable.ic_silver);
                holder.rankTitle.setText("");
                break;
            case 2:
                holder.rankTitle.setBackgroundResource(R.drawable.ic_copper);
                holder.rankTitle.setText("");
                break;
            default:
                // Later rows drop any medal by setting a transparent colour before showing the
                // number.
                holder.rankTitle.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
                holder.rankTitle.setText((position + 1) + "");
                break;
        }

        holder.totalBonus.setText(MathUtils.toPlainString(item.getTotal_bonus()));

        // When user_info is null, the name and photo are not set for this bind.
        Ranking.UserInfo info = item.getUser_info();

        if (info != null) {
            holder.userName.setText(info.getNickname());
            if (!TextUtils.isEmpty(info.getHead_photo())) {
                Uri uri = Uri.parse(info.getHead_photo());
                holder.userPhoto.setImageURI(uri);
            }
        }

        // The isEmpty check comes first, so a null current id never reaches equals.
        if (!TextUtils.isEmpty(currentRankingId) && currentRankingId.equals(item.getRanking_id()))
            convertView.findViewById(R.id.llParent).setBackgroundResource(R.color.line_blue);


        return convertView;
    }

    private class ViewHolder {

        TextView rankTitle;
        TextView userName;
        TextView totalBonus;
        SimpleDraweeView userPhoto;

    }

}
