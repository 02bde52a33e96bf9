/*
 * Lists task locations, each with a name, an address, the distance from the user's last saved
 * location and, when a user id is given, a claim status badge. Row backgrounds alternate by
 * position. On every bind, the distance is computed from SpUtils' last location and the POI's
 * location list.
 */
package com.galdelio.sszq.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.util.MathUtils;
import com.galdelio.sszq.common.entities.TaskPoi;
import com.galdelio.sszq.common.preferences.SpUtils;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 领取任务地址列表 适配器
 *
 * 
 */
public class TaskPoiAdapter extends BaseAdapter {

	protected Context context;
	protected List<Double> locations;
	private List<TaskPoi> pois;
	/**
	 * When null, the status badge is hidden and no status is looked up.
	 */
	private String userId;

	public TaskPoiAdapter(Context ctx, String userId, List<TaskPoi> list) {
		this.context = ctx;
		this.userId = userId;
		this.pois = list;
	}

	@Override
	public int getCount() {
		return pois != null ? pois.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return pois != null ? pois.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final TaskPoi item = pois.get(position);
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_order_task_list_mode, null);

			holder = new ViewHolder();

			holder.name = (TextView) convertView.findViewById(R.id.tvName);
			holder.address = (TextView) convertView.findViewById(R.id.tvAddress);
			holder.distance = (TextView) convertView.findViewById(R.id.tvDistance);
			holder.status = (TextView) convertView.findViewById(R.id.tvStatus);

			// userId is fixed for the adapter's life, so the badge's visibility needs setting only
			// once per inflated view.
			if (userId != null) {
				holder.status.setVisibility(View.VISIBLE);
			} else {
				holder.status.setVisibility(View.GONE);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Even positions are white and odd ones light grey; for example, row 0 is white and row 1
		// is grey.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(android.R.color.white);
		} else {
			convertView.setBackgroundResource(R.color.bg_light_gray);
		}

		holder.name.setText(item.getPoi().getName());
		holder.address.setText(item.getPoi().getAddress());
		this.setDistanceText(holder.distance, item.getPoi().getLocation());

		//显示状态
		if (userId != null) {
			// Code 0 shows claimed, 1 shows can claim and 2 shows disabled. Any other value leaves
			// the badge's text and background unchanged.
			switch (item.getPoiStatusToUser(userId)) {
				case 0: //领取
					holder.status.setText(R.string.claimed);
					holder.status.setBackgroundResource(R.drawable.radius_45dp_col_green_border_black);
					break;
				case 1: //可领取
					holder.status.setText(R.string.shop_can_claim);
					holder.status.setBackgroundResource(R.drawable.radius_45dp_col_yellow_border_black);
					break;
				case 2: //不可领取
					holder.status.setText(R.string.shop_disabled);
					holder.status.setBackgroundResource(R.drawable.radius_45dp_col_gray_border_black);
					break;
			}
		}
		return convertView;
	}

	// 设置与用户当前位置的距离
	private void setDistanceText(TextView distance, List<Double> poiLocation) {

		// Both this list and poiLocation must hold at least two entries, read at indexes 0 and 1.
		List<Double> location = SpUtils.getLastLocation();

		Double dis = MathUtils.calculateDistance(
				location.get(0),
				location.get(1),
				poiLocation.get(0),
				poiLocation.get(1));

		// "#.00" keeps two decimals. For example, 2345.678 is above 1000, so it becomes 2.345678,
		// is formatted as "2.35" and gets the km string. 850.4 formats as "850.40" and gets the m
		// string.
		DecimalFormat df = new DecimalFormat("#.00");
		if (dis > 1000) {
			distance.setText(
					MathUtils.toPlainString(Double.valueOf(df.format(dis / 1000)))
							+ context.getString(R.string.km));
		} else {
			distance.setText(
					MathUtils.toPlainString(Double.valueOf(df.format(dis)))
							+ context.getString(R.string.m));

		}
	}

	private class ViewHolder {
		TextView name;
		TextView address;
		TextView distance;
		TextView status;
	}
}
