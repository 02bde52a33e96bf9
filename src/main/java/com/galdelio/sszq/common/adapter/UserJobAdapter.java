/*
 * Shows jobs, each row with the job's value as text and a check icon when that job is marked
 * selected. The selection flag is read from each UserJob on every bind, so the icons follow
 * whatever state the list items hold.
 */
package com.galdelio.sszq.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.UserJob;

import java.util.List;

/**
 * 职业
 *
 */
public class UserJobAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<UserJob> jobs;

	public UserJobAdapter(Context ctx, List<UserJob> list) {
		this.context = ctx;
		inflater = LayoutInflater.from(ctx);
		this.jobs = list;
	}

	@Override
	public int getCount() {
		return jobs != null ? jobs.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return jobs != null ? jobs.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final UserJob item = jobs.get(position);
		ViewHolder holder = null;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.item_job, null);

			holder = new ViewHolder();

			holder.jobName = (TextView) convertView.findViewById(R.id.tvJob);
			holder.selectIcon = (ImageView) convertView.findViewById(R.id.ivSelect);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Concatenating with "" turns the value into text whatever its type.
		holder.jobName.setText(item.getValue() + "");
		
		if (item.isSelect()) {
			holder.selectIcon.setBackgroundResource(R.drawable.ic_check);
		} else {
			// Resource 0 clears the background, so a recycled row that showed a check loses it.
			holder.selectIcon.setBackgroundResource(0);
		}
		
		return convertView;
	}

	private class ViewHolder {

		TextView jobName;
		ImageView selectIcon;
	}
}
