/*
 * Lists time schedules as single-line rows, each showing a bullet followed by the start and end
 * times that DateUtils formats from the schedule's stored strings. Rows are inflated only when no
 * recycled view is passed in, and a holder kept in the view's tag is reused, so each bind rewrites
 * only the text.
 */
package com.galdelio.sszq.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.TimeSchedule;
import com.galdelio.sszq.common.preferences.DateUtils;

import java.util.List;

public class TimeScheduleAdapter extends BaseAdapter {
	private List<TimeSchedule> schedules;
	private LayoutInflater inflater;
    private Context context;

	public TimeScheduleAdapter(Context context, List<TimeSchedule> schedules){
		this.context=context;
		inflater=LayoutInflater.from(context);
		this.schedules=schedules;
	}
	
	@Override
	public int getCount() {
		// A null list is treated as empty, so the list shows no rows instead of failing.
		return schedules !=null?schedules.size():0;
	}

	@Override
	public Object getItem(int position) {
		return schedules !=null?schedules.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        TimeSchedule ts=schedules.get(position);
        TimeScheduleViewHolder viewHolder;
		if(convertView==null){
			convertView=inflater.inflate(R.layout.item_tally_plan,null);
			viewHolder=new TimeScheduleViewHolder();
			viewHolder.timeText=(TextView)convertView.findViewById(R.id.tvTime);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(TimeScheduleViewHolder)convertView.getTag();
		}
		// The pattern passed alongside the two times quotes T and Z as literal characters.
		viewHolder.timeText.setText("• "+ DateUtils.formatTimeRange(context,ts.getStart_time(),ts.getEnd_time(),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		return convertView;
	}

	private class TimeScheduleViewHolder{
		TextView timeText;
	}
}
