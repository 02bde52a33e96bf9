/*
 * Lists a user's activities as cards showing a reward, titles, an address or distance, a publisher
 * icon and a status badge, with an optional selection mark. getView inflates the row views and
 * caches them in a holder, toggles the selection mark from the selectable flag, and passes
 * non-null items to bindActivity. bindActivity fills the reward and text fields by activity type
 * and then calls bindStatus, which sets the icon and the status badge from the item's flags and
 * times. refreshStatus reruns only that last step on a row already on screen, reading its holder
 * from the view's tag. Remaining times are measured against SSZQBaseApplication.lastSyncTime.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.util.MathUtils;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.preferences.DateUtils;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.galdelio.sszq.common.preferences.SpUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DecimalFormat;
import java.util.List;

public class UserActivityAdapter2 extends BaseAdapter {
	protected Context context;
	/**
	 * Shared with subclasses, and it may be null, which getCount treats as no rows.
	 */
	protected List<UserActivity> activities;
	/**
	 * 是否选择状态
	 */
	protected boolean selectable;
	/**
	 * No inflater is cached, so getView asks LayoutInflater for one each time it builds a row.
	 */
	public UserActivityAdapter2(Context context,List<UserActivity> activities){
		this.context=context;
		this.activities=activities;
	}
	
	@Override
	public int getCount() {
		return activities !=null?activities.size():0;
	}

	@Override
	public Object getItem(int position) {
		return activities !=null?activities.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserActivity ua=activities.get(position);
		UserActivityViewHolder viewHolder;
		if(convertView==null){
			convertView= LayoutInflater.from(context).inflate(R.layout.item_ua,null);
			viewHolder=new UserActivityViewHolder();
			viewHolder.icon=(SimpleDraweeView)convertView.findViewById(R.id.ivNavigationIcon);
			viewHolder.bonusAmountText=(TextView)convertView.findViewById(R.id.tvRewardAmount);
			viewHolder.bonusUnitText=(TextView)convertView.findViewById(R.id.tvRewardUnit);
			viewHolder.firstText=(TextView)convertView.findViewById(R.id.tvFirst);
			viewHolder.statusText=(TextView)convertView.findViewById(R.id.tvStatus);
			viewHolder.secondText=(TextView)convertView.findViewById(R.id.tvSecond);
			viewHolder.addressText=(TextView)convertView.findViewById(R.id.tvAddress);
			viewHolder.lastText=(TextView)convertView.findViewById(R.id.tvLast);
			viewHolder.selectIcon=(ImageView)convertView.findViewById(R.id.ivSelect);
			viewHolder.line=(View)convertView.findViewById(R.id.viewLine);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(UserActivityViewHolder)convertView.getTag();
		}
		// Selection mark visibility is applied on every bind, so recycled rows pick up the current
		// mode.
		if(selectable){
			viewHolder.selectIcon.setVisibility(View.VISIBLE);
		}else{
			viewHolder.selectIcon.setVisibility(View.GONE);
		}
		// For a null entry, only the selection mark is updated and every other field keeps what
		// the recycled row last showed.
		if(ua!=null){
			bindActivity(ua, viewHolder);
		}
		
		return convertView;
	}

	/**
	 * notifyDataSetChanged makes visible rows rebind through getView, so every selection mark is
	 * shown or hidden at once.
	 */
	public void setSelectable(boolean selectable){
		this.selectable=selectable;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Bonus takes precedence over points: an item with bonus 5 and points 20 shows 5 in red with
	 * the bonus unit, and with both zero the two reward texts are hidden but keep their space.
	 */
	private void bindActivity(UserActivity ua, UserActivityViewHolder viewHolder) {
		if (ua.getBonus() > 0) {
			viewHolder.bonusAmountText.setTextColor(ContextCompat.getColor(context, R.color.red));
			viewHolder.bonusUnitText.setTextColor(ContextCompat.getColor(context, R.color.red));
			viewHolder.bonusAmountText.setText(MathUtils.toPlainString(ua.getBonus()));
			viewHolder.bonusUnitText.setText(context.getString(R.string.bonus_unit));
		} else if(ua.getPoints() > 0){
			viewHolder.bonusAmountText.setTextColor(ContextCompat.getColor(context, R.color.blue));
			viewHolder.bonusUnitText.setTextColor(ContextCompat.getColor(context, R.color.blue));
			viewHolder.bonusAmountText.setText(MathUtils.toPlainString(ua.getPoints()));
			viewHolder.bonusUnitText.setText(context.getString(R.string.point_unit2));
		}else{
            viewHolder.bonusAmountText.setVisibility(View.INVISIBLE);
            viewHolder.bonusUnitText.setVisibility(View.INVISIBLE);
        }
		// Types other than offline and online, including null, get a fixed template: zero metres,
		// the current-address label, and the freshman and base texts.
		if ("offline".equals(ua.getType())) {
			//如果没有地址信息，只显示活动标题
			if (ua.getPoi() == null) {
				bindOfflineWithoutPoi(ua, viewHolder);
			} else {
				bindOfflineWithPoi(ua, viewHolder);
			}
		}else if ("online".equals(ua.getType())) {
			bindOnline(ua, viewHolder);
		} else {
			viewHolder.addressText.setVisibility(View.VISIBLE);
			viewHolder.line.setVisibility(View.VISIBLE);
			viewHolder.lastText.setVisibility(View.VISIBLE);
			viewHolder.secondText.setText(0 + context.getString(R.string.m));
			viewHolder.addressText.setText(context.getString(R.string.you_now_address));
			viewHolder.firstText.setText(context.getString(R.string.freshman_ua));
			viewHolder.lastText.setText(context.getString(R.string.my_base));
		}
		bindStatus(ua, viewHolder);
	}

	/**
	 * An offline item without a location shows only its title, and the address is hidden but keeps
	 * its space while the divider and last line collapse.
	 */
	private void bindOfflineWithoutPoi(UserActivity ua, UserActivityViewHolder viewHolder) {
		viewHolder.addressText.setVisibility(View.INVISIBLE);
		viewHolder.line.setVisibility(View.GONE);
		viewHolder.lastText.setVisibility(View.GONE);
		viewHolder.firstText.setText(ua.getTitle());
		viewHolder.secondText.setText("");
	}

	/**
	 * With a location, the card shows the address, and price_survey tasks put the title first and
	 * the place name last while all others do the reverse.
	 */
	private void bindOfflineWithPoi(UserActivity ua, UserActivityViewHolder viewHolder) {
		viewHolder.addressText.setVisibility(View.VISIBLE);
		viewHolder.line.setVisibility(View.VISIBLE);
		viewHolder.lastText.setVisibility(View.VISIBLE);
		viewHolder.addressText.setText(ua.getPoi().getAddress());
		String task_flag=ua.getTask_flag();
		if(task_flag!=null && task_flag.equals("price_survey")){
			viewHolder.firstText.setText(ua.getTitle());
			viewHolder.lastText.setText(ua.getPoi().getName());
		}else{
			viewHolder.firstText.setText(ua.getPoi().getName());
			viewHolder.lastText.setText(ua.getTitle());
		}
		// Both lists are read at indexes 0 and 1 and passed to calculateDistance as two coordinate
		// pairs, the last known location first.
		List<Double> last = SpUtils.getLastLocation();
		double distance = MathUtils.calculateDistance(last.get(0), last.get(1), ua.getPoi_location().get(0), ua.getPoi_location().get(1));
		DecimalFormat decimalFormat = new DecimalFormat("#.00");
		String distanceStr = "";
		// The result is handled as metres: 2345.6 becomes 2.3456, "#.00" rounds it to "2.35", and
		// that is parsed back to a double before toPlainString and the km unit are applied, while
		// 850 is formatted the same way with the m unit.
		if(distance > 1000){
			distanceStr = MathUtils.toPlainString(Double.valueOf(decimalFormat.format(distance / 1000)).doubleValue()) + context.getString(R.string.km);
		}else{
			distanceStr = MathUtils.toPlainString(Double.valueOf(decimalFormat.format(distance)).doubleValue()) + context.getString(R.string.m);
		}
		viewHolder.secondText.setText(distanceStr);
	}

	/**
	 * Online items show the title and the questionnaire label, with the address, divider and last
	 * line hidden as in the offline case without a location.
	 */
	private void bindOnline(UserActivity ua, UserActivityViewHolder viewHolder){
		viewHolder.addressText.setVisibility(View.INVISIBLE);
		viewHolder.line.setVisibility(View.GONE);
		viewHolder.lastText.setVisibility(View.GONE);
		viewHolder.firstText.setText(ua.getTitle());
		viewHolder.secondText.setText(context.getString(R.string.questionnaire));
	}
	/**
	 * Icon first: a submitted item with files still pending shows the bundled uploading resource,
	 * auto-played through a Fresco controller, and otherwise the publisher logo, if non-empty, is
	 * loaded through ImageUrls.
	 */
	private void bindStatus(UserActivity ua, UserActivityViewHolder viewHolder){
		if ("submit".equals(ua.getStatus())) {
			if (!ua.isUploadedAllFiles()) {
				// Any exception while building the animated controller is printed, and the icon is
				// left unchanged.
				try {
					Uri loadingForm = Uri.parse("res://" + context.getPackageName() + "/" + R.raw.uploading_file);
					AbstractDraweeController formCtrl = Fresco.newDraweeControllerBuilder()
							.setAutoPlayAnimations(true)
							.setUri(loadingForm)
							.build();
					viewHolder.icon.setController(formCtrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (!TextUtils.isEmpty(ua.getPublish_group_logo())) {
				Uri uri = Uri.parse(ImageUrls.getUrl(ua
						.getPublish_group_logo()));
				viewHolder.icon.setImageURI(uri);
			}
		} else if (!TextUtils.isEmpty(ua.getPublish_group_logo())) {
			Uri uri = Uri.parse(ImageUrls.getUrl(ua.getPublish_group_logo()));
			viewHolder.icon.setImageURI(uri);
		}
		viewHolder.statusText.setVisibility(View.VISIBLE);
		// Badge precedence is paid, then recycled, then the status string, and the first two
		// ignore the status entirely.
		if (ua.isPaid()) {
			viewHolder.statusText.setText(context.getString(R.string.paid));
			viewHolder.statusText
					.setBackgroundResource(R.drawable.radius_45dp_col_green_border_black);
		} else if (ua.is_recycle()) {
			viewHolder.statusText.setText(context.getString(R.string.timeout));
			viewHolder.statusText
					.setBackgroundResource(R.drawable.radius_45dp_col_click_white_border_black);
		} else {
			switch (ua.getStatus()) {
			case "answering":
				// Seconds left from the last sync time until end_time, truncated to int.
				int time = (int) ((DateUtils.parseToMillis(ua
						.getEnd_time()) - SSZQBaseApplication.lastSyncTime) / 1000);
				int hour = 0;
				int minute = 0;
				int second = time % 3600;
				// For 7500 s, hour is 2 and the badge shows 2 hours. For 3000 s, minute is 50. For
				// 45 s, the value falls through to seconds. Exactly 3600 s is not above the limit,
				// so it shows 60 minutes.
				if (time > 3600) {
					hour = time / 3600;
					if (second != 0 && second > 60)
						minute = second / 60;
				} else {
					minute = time / 60;
				}
				if (hour > 0) {
					viewHolder.statusText.setText(hour
							+ context.getString(R.string.hour));
					viewHolder.statusText
							.setBackgroundResource(R.drawable.radius_45dp_col_white_border_black);
				} else if (minute > 0) {
					viewHolder.statusText.setText(minute
							+ context.getString(R.string.minute));
					viewHolder.statusText
							.setBackgroundResource(R.drawable.radius_45dp_col_red_border_black);
				} else if (time > 0) {
					viewHolder.statusText.setText(time
							+ context.getString(R.string.second));
					viewHolder.statusText
							.setBackgroundResource(R.drawable.radius_45dp_col_red_border_black);
				} else {
					// Zero or negative remaining time shows the timeout badge.
					viewHolder.statusText.setText(context
							.getString(R.string.timeout));
					viewHolder.statusText
							.setBackgroundResource(R.drawable.radius_45dp_col_click_white_border_black);
				}
				break;
			case "opening":
				// Without a planned stop date, the badge is hidden and nothing else is set.
				if (TextUtils.isEmpty(ua.getTask_plan_stop_date())) {
					viewHolder.statusText.setVisibility(View.GONE);
					break;
				}
				viewHolder.statusText.setVisibility(View.VISIBLE);
				int time2 = (int) ((DateUtils.parseToMillis(ua
						.getTask_plan_stop_date()) - SSZQBaseApplication.lastSyncTime) / 1000);
				// The value is converted to whole hours, and anything up to an hour, including a
				// negative value, becomes 1: 345600 s is 96 hours, shown as 4 days.
				if (time2 > 3600) {
					time2 = time2 / 3600;
				} else {
					time2 = 1;
				}
				if (time2 > 24) {
					int day = time2 / 24;
					viewHolder.statusText.setText(day + context.getString(R.string.day));
				} else {
					viewHolder.statusText.setText(time2 + context.getString(R.string.hour));
				}
				// The badge is white only above 3 full days: 96 hours gives 4 and is white, while
				// 72 hours gives 3 and is red.
				if (time2 / 24 > 3) {
					viewHolder.statusText
							.setBackgroundResource(R.drawable.radius_45dp_col_white_border_black);
				} else {
					viewHolder.statusText
							.setBackgroundResource(R.drawable.radius_45dp_col_red_border_black);
				}
				break;
			case "submit": // 待审核、待上传
				// Pending files take precedence over audit state. Once all are uploaded, order
				// tasks show paid, arrived or not arrived, checked in that order, and other tasks
				// show auditing.
				if (!ua.isUploadedAllFiles()) {
					viewHolder.statusText.setText(context
							.getString(R.string.status_uploading));
					viewHolder.statusText
							.setBackgroundResource(R.drawable.radius_45dp_col_blue_border_black);
				} else {
					if ("order".equals(ua.getTask_flag())) {// 如果是下单任务
						if (ua.isOrder_is_pay()) {// 已支付
							viewHolder.statusText
									.setText(context.getString(R.string.order_is_pay));
							viewHolder.statusText
									.setBackgroundResource(R.drawable.radius_45dp_col_blue_border_black);
						} else if (ua.isOrder_is_arrival()) {// 已到店
							viewHolder.statusText
									.setText(context.getString(R.string.order_is_arrival));
							viewHolder.statusText
									.setBackgroundResource(R.drawable.radius_45dp_col_blue_border_black);
						} else {// 未到店
							viewHolder.statusText
									.setText(context.getString(R.string.order_un_arrival));
							viewHolder.statusText
									.setBackgroundResource(R.drawable.radius_45dp_col_click_white_border_black);
						}
					} else { // 其他任务，待审核
						viewHolder.statusText.setText(context
								.getString(R.string.auditing));
						viewHolder.statusText
								.setBackgroundResource(R.drawable.radius_45dp_col_click_white_border_black);
					}
				}
				break;
			case "timeout": // 过期
				viewHolder.statusText.setText(context.getString(R.string.timeout));
				break;
			case "passed": // 已通过，可提现
				viewHolder.statusText.setText(context
						.getString(R.string.get_money));
				viewHolder.statusText
						.setBackgroundResource(R.drawable.radius_45dp_col_yellow_border_black);
				break;
			case "unpassed": // 未通过
				viewHolder.statusText.setText(context
						.getString(R.string.unpassed));
				viewHolder.statusText
						.setBackgroundResource(R.drawable.radius_45dp_col_red_border_black);
				break;
			case "redo": // 重做
				viewHolder.statusText.setText(context.getString(R.string.redo));
				viewHolder.statusText
						.setBackgroundResource(R.drawable.radius_45dp_col_yellow_border_black);
				break;
			}
			
			//选择框
			switch(ua.selectType){
			// Select types 1 and 2 pick the two selection images and 3 picks the disabled one,
			// while other values leave the mark unchanged. This block runs only for items that are
			// neither paid nor recycled.
			case 1:
				viewHolder.selectIcon.setBackgroundResource(R.drawable.bt_select_2);
				break;
			case 2:
				viewHolder.selectIcon.setBackgroundResource(R.drawable.bt_select_1);
				break;
			case 3:
				viewHolder.selectIcon.setBackgroundResource(R.drawable.bt_select_disable);
				break;
			}
		}
	}
	
	/**
	 * Rebinds only the icon and badge of a row already on screen. The view's tag must hold this
	 * adapter's holder for the cast to succeed, and a view with no tag is skipped.
	 */
	public void refreshStatus(View itemView, int position){
		UserActivity ua=activities.get(position);
		UserActivityViewHolder viewHolder=(UserActivityViewHolder)itemView.getTag();
		if(viewHolder!=null){
		    bindStatus(ua, viewHolder);	
		}
	}
	
	/**
	 * Child views cached on each row's tag, protected with public fields so subclasses can reach
	 * them.
	 */
	protected class UserActivityViewHolder {
		public SimpleDraweeView icon;
		public TextView bonusAmountText;
		public TextView bonusUnitText;
		public TextView firstText;
		public TextView statusText;
		public TextView secondText;
		public TextView addressText;
		public TextView lastText;
		public ImageView selectIcon;
		public View line;
	}
}
