package com.galdelio.shunshouzhuanqian.popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.activities.RouteSearchActivity;

/**
 * The 44 dp bar of route types under the task list. A tap sends the handler an empty message
 * whose what is the route type (RouteSearchActivity.TYPE_DRIVE, TYPE_BUS, TYPE_RIDE, TYPE_WALK).
 */
public class RouteTypeWindow extends PopupWindow {

	private final Handler handler;

	public RouteTypeWindow(Activity activity, Handler handler) {
		super(activity);
		this.handler = handler;
		View contentView = LayoutInflater.from(activity).inflate(R.layout.pop_route_type, null);
		bindType(contentView, R.id.tvRouteDrive, RouteSearchActivity.TYPE_DRIVE);
		bindType(contentView, R.id.tvRouteBus, RouteSearchActivity.TYPE_BUS);
		bindType(contentView, R.id.tvRouteRide, RouteSearchActivity.TYPE_RIDE);
		bindType(contentView, R.id.tvRouteWalk, RouteSearchActivity.TYPE_WALK);
		setContentView(contentView);
		setBackgroundDrawable(new ColorDrawable(0));
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight((int) (44 * activity.getResources().getDisplayMetrics().density));
		// Neither focusable nor dismissed by outside touches: the list above stays usable for
		// picking tasks, and the back key still reaches the activity.
		setFocusable(false);
		setOutsideTouchable(false);
	}

	private void bindType(View contentView, int viewId, final int type) {
		contentView.findViewById(viewId).setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				handler.sendEmptyMessage(type);
			}
		});
	}
}
