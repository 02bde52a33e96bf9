/*
 * Abstract base for lists of marketing activities. getView fills a shared ViewHolder, then
 * bindActivity sets the title (with keywords marked by [[ and ]] highlighted in red), the reward
 * and the type-specific fields, and finally the icon and time-left badge. Online activities are
 * bound here. Offline ones go to bindOfflineActivity, which subclasses implement using the public
 * ViewHolder fields. Time left is measured against SSZQBaseApplication.lastSyncTime, not the
 * device clock.
 */
package com.galdelio.sszq.common.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.util.MathUtils;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.common.util.StringUtils;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.preferences.DateUtils;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 营销活动数据适配器
 * 
 */
public abstract class UserActivityAdapter extends BaseAdapter {

	protected Context context;

	protected List<UserActivity> activities;

	public UserActivityAdapter(Context ctx, List<UserActivity> list) {
		this.context = ctx;
		this.activities = list;
	}

	@Override
	public int getCount() {
		return activities != null ? activities.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return activities != null ? activities.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id.
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		UserActivity item = activities.get(position);

		ViewHolder holder;

		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(R.layout.item_normal_ua, null);

			holder = new ViewHolder();
			holder.icon = (SimpleDraweeView) convertView.findViewById(R.id.ivNavigationIcon);
			holder.title = (TextView) convertView.findViewById(R.id.tvUAName);
			holder.restriction = (TextView) convertView.findViewById(R.id.tvRestriction);
			holder.rewardAmount = (TextView) convertView.findViewById(R.id.tvRewardAmount);
			holder.rewardUnit = (TextView) convertView.findViewById(R.id.tvRewardUnit);
			holder.status = (TextView) convertView.findViewById(R.id.tvStatus);
			holder.restrictionIcon = (ImageView) convertView.findViewById(R.id.ivRestrictionIcon);
			holder.distance = (TextView) convertView.findViewById(R.id.tvDistance);
			holder.poiName = (TextView) convertView.findViewById(R.id.tvPoiName);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A null item leaves the view's contents unchanged.
		if (item != null) {
			this.bindActivity(item, holder);
		}

		return convertView;
	}

	/**
	 * 线下营销活动
	 * 
	 * @param ua
	 * @param holder
	 */
	protected abstract void bindOfflineActivity(UserActivity ua, ViewHolder holder);

	/**
	 * 线上营销活动
	 * 
	 * @param ua
	 * @param holder
	 */
	private void bindOnlineActivity(UserActivity ua, ViewHolder holder) {

		// Online activities never show a distance. While the status is "opening", the grabbed
		// count and online icon are shown; otherwise both are hidden.
		holder.distance.setVisibility(View.GONE);
		if (ua.getStatus().equals("opening")) {
			holder.restriction.setText(
					context.getString(R.string.grab_survey_number, ua.getGrabbed_count()));

			holder.restrictionIcon.setBackgroundResource(R.drawable.ic_online);
		} else {
			holder.restriction.setVisibility(View.GONE);
			holder.restrictionIcon.setVisibility(View.GONE);
		}
		// The location line always shows the online label for these activities.
		holder.poiName.setText(context.getString(R.string.ua_online));
	}

	private void bindActivity(UserActivity ua, ViewHolder holder) {

		// The density is truncated to an int before the multiplication; for example, a density of
		// 2.75 gives 2 * 16 = 32.
		SpannableStringBuilder builder = StringUtils.highlightKeywords(ua.getTitle(), "[[", "]]",
				Color.RED, (int) ScreenUtil.getDensity(context) * 16, false, true);

		holder.title.setText(builder);

		// Bonus takes precedence over points when both are positive. When neither is positive,
		// INVISIBLE keeps the reward's layout space.
		if (ua.getBonus() > 0) {
			holder.rewardAmount.setVisibility(View.VISIBLE);
			holder.rewardUnit.setVisibility(View.VISIBLE);
			holder.rewardAmount.setTextColor(ContextCompat.getColor(context, R.color.red));
			holder.rewardUnit.setTextColor(ContextCompat.getColor(context, R.color.red));
			holder.rewardAmount.setText(MathUtils.toPlainString(ua.getBonus()));
			holder.rewardUnit.setText(context.getString(R.string.bonus_unit));
		} else if (ua.getPoints() > 0) {
			holder.rewardAmount.setVisibility(View.VISIBLE);
			holder.rewardUnit.setVisibility(View.VISIBLE);
			holder.rewardAmount.setTextColor(ContextCompat.getColor(context, R.color.blue));
			holder.rewardUnit.setTextColor(ContextCompat.getColor(context, R.color.blue));
			holder.rewardAmount.setText(MathUtils.toPlainString(ua.getPoints()));
			holder.rewardUnit.setText(context.getString(R.string.point_unit2));
		} else {
			holder.rewardAmount.setVisibility(View.INVISIBLE);
			holder.rewardUnit.setVisibility(View.INVISIBLE);
		}

		// Types other than "offline" and "online" get no type-specific binding; getType must not
		// be null.
		if (ua.getType().equals("offline")) {
			this.bindOfflineActivity(ua, holder);
		} else if (ua.getType().equals("online")) {
			this.bindOnlineActivity(ua, holder);
		}

		// bindCommon runs after the type-specific binding, so its icon and status settings are
		// applied last.
		this.bindCommon(ua, holder);
	}

	private void bindCommon(UserActivity ua, ViewHolder holder) {
		Uri uri = Uri.parse(ImageUrls.getUrl(ua.getPublish_group_logo()));
		holder.icon.setImageURI(uri);

		if (TextUtils.isEmpty(ua.getTask_plan_stop_date())) {
			holder.status.setVisibility(View.GONE);
		} else {
			holder.status.setVisibility(View.VISIBLE);
			// Converts the gap to seconds, so lastSyncTime is treated in milliseconds like the
			// result of parseToMillis.
			int leftTime = (int) ((DateUtils.parseToMillis(ua.getTask_plan_stop_date()) - SSZQBaseApplication.lastSyncTime) / 1000);
			// Converts to whole hours. Anything up to 3600 seconds, including a stop date already
			// passed, counts as 1 hour; for example, 90000 seconds gives 25 hours.
			leftTime = leftTime > 3600 ? leftTime / 3600 : 1;
			// Above 24 hours, whole days are shown: 25 hours shows 1 day and 100 hours shows 4.
			if (leftTime > 24) {
				holder.status.setText(leftTime / 24 + context.getString(R.string.day));
			} else {
				holder.status.setText(leftTime + context.getString(R.string.hour));
			}

			// The badge is red when at most 3 whole days remain. For example, 100 hours gives 4
			// days and a white badge, while 95 hours gives 3 days and a red one.
			if (leftTime / 24 > 3) {
				holder.status.setBackgroundResource(R.drawable.radius_45dp_col_white_border_black);
			} else {
				holder.status.setBackgroundResource(R.drawable.radius_45dp_col_red_border_black);
			}
		}
	}

	/**
	 * Public, with a protected constructor, so subclasses can read and set its fields in
	 * bindOfflineActivity while getView creates the instances.
	 */
	public class ViewHolder {

		public SimpleDraweeView icon;

		public TextView title;

		public TextView rewardAmount;
		public TextView rewardUnit;

		public TextView status;

		public ImageView restrictionIcon;
		public TextView restriction;

		public TextView distance;
		public TextView poiName;

		protected ViewHolder() {
		}
	}
}
