/*
 * Fills a list view with achievements, one row each with a name and an icon. Rows are reused
 * through a holder kept in the view tag. The achievement's isGet flag picks the look: image one
 * with black text when set, image zero with grey text when not. A null list shows no rows.
 */
package com.galdelio.sszq.common.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.Achievement;

import java.util.List;

public class AchievementAdapter extends BaseAdapter {
    private Context context;
    private List<Achievement> achievements;

    public AchievementAdapter(Context context, List<Achievement> achievements) {
        this.context = context;
        this.achievements = achievements;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view shows nothing instead of failing.
        return achievements != null ? achievements.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return achievements != null ? achievements.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids don't tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Achievement achievement = (Achievement) achievements.get(position);
        AchievementViewHolder viewHolder;
        // A row is inflated and its views looked up only when nothing is recycled; a recycled row
        // brings its holder back through getTag.
        if (convertView == null) {
            viewHolder = new AchievementViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_achievement, null);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
            viewHolder.title = (TextView) convertView.findViewById(R.id.tvFirst);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AchievementViewHolder) convertView.getTag();
        }

        // Both branches set the icon and the colour, so a recycled row never keeps the look of the
        // achievement it showed before.
        viewHolder.title.setText(achievement.getName());
        if (achievement.isGet()) {
            viewHolder.icon.setBackgroundResource(achievement.getImgId1());
            viewHolder.title.setTextColor(ContextCompat.getColor(context, android.R.color.black));
        } else {
            viewHolder.icon.setBackgroundResource(achievement.getImgId0());
            viewHolder.title.setTextColor(ContextCompat.getColor(context, R.color.text_middle_gray));
        }
        return convertView;
    }

    private class AchievementViewHolder {
        ImageView icon;
        TextView title;
    }
}
