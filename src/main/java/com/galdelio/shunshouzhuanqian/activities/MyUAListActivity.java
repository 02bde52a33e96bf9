/*
 * Activity list screen that adds a route-planning selection mode on top of SSZQMyUAListActivity. A
 * RouteTypeWindow popup toggled by routeText puts the adapter in selectable mode; while it is
 * showing, row taps flip each activity's selectType between 1 and 2 instead of opening details.
 * Picking a route type in the popup sends the activities with selectType 1 to RouteSearchActivity,
 * and dismissing the popup by any path, including Back or a tab switch, restores the label, list
 * margin and non-selectable mode.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.common.view.swipeMenuListView.SwipeMenuLayout;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.popup.RouteTypeWindow;
import com.galdelio.sszq.common.adapter.UserActivityAdapter2;
import com.galdelio.sszq.common.activities.SSZQMyUAListActivity;
import com.galdelio.sszq.common.entities.UserActivity;

import java.util.ArrayList;
import java.util.List;

public class MyUAListActivity extends SSZQMyUAListActivity {

	/**
	 * Created in initData; its isShowing() is the mode flag checked by row clicks, tab switches
	 * and key presses, so those rely on initData having run.
	 */
	private RouteTypeWindow routePopup;

	@Override
	protected void initAdapter() {
		adapter = new UserActivityAdapter2(this, displayedActivities);
	}

	@Override
	protected void onActivityClick(int position, UserActivity activity) {
		// Only selectType 1 and 2 are toggled; any other value leaves the row unchanged and skips
		// the refresh.
		if (routePopup.isShowing()) {
			if (activity.selectType == 1) {
				activity.selectType = 2;
			} else if (activity.selectType == 2) {
				activity.selectType = 1;
			} else {
				return;
			}
			// Only the tapped row's view is redrawn, not the whole list; its child index is its
			// list index minus the first visible position plus one, e.g. index 5 with first
			// position 3 gives child 3. A null child means the row is not laid out and nothing is
			// redrawn.
			int modifiedIndex = displayedActivities.indexOf(activity);
			int firstPosition = uaListView.getFirstVisiblePosition();
			if (position - firstPosition >= 0) {
				View view = uaListView.getChildAt(modifiedIndex - firstPosition + 1);
				if (view != null) {
					SwipeMenuLayout lFront = (SwipeMenuLayout) view;
					View contentView = lFront.getContentView();
					adapter.refreshStatus(contentView, modifiedIndex);
				}
			}
		} else {
			Intent i = new Intent(context, UADetailActivity.class);
			i.putExtra("activity_id", activity.getActivity_id());
			i.putExtra("status", activity.getStatus());
			i.putExtra("isPaid", activity.isPaid());
			// Offline activities open the detail screen with uAType 2, every other type with 3.
			if (activity.getType().equals("offline")) {
				i.putExtra("uAType", 2);
			} else {
				i.putExtra("uAType", 3);
			}
			startActivity(i);
		}
	}

	@Override
	protected void initData() {
		routePopup = new RouteTypeWindow(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// With an empty list the route-type choice is ignored and no search screen opens.
				if (displayedActivities.size() == 0) {
					return;
				}
				Intent i = new Intent(context, RouteSearchActivity.class);
				// msg.what carries the route type picked in the popup and is forwarded unchanged.
				i.putExtra("routeType", msg.what);

				List<UserActivity> acts = new ArrayList<>();
				for (UserActivity act : displayedActivities) {
					if (act.selectType == 1) {
						acts.add(act);
					}
				}
				i.putParcelableArrayListExtra("activities", (ArrayList) acts);

				startActivity(i);
			}
		});
		// Every dismissal, whether by button, Back or switchTab, runs this reset, so the label and
		// margin do not stay in selection state.
		routePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				adapter.setSelectable(false);
				routeText.setText(getString(R.string.route_search));
				setListBottomMargin(0);
			}
		});
		routeText.setVisibility(View.VISIBLE);
		routeText.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				if (!routePopup.isShowing()) {
					// 44 dp of bottom margin lifts the list's end while the popup is shown at the
					// bottom of llMain.
					setListBottomMargin(44);
					routePopup.showAtLocation((View) findViewById(R.id.llMain), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					adapter.setSelectable(true);
					routeText.setText(getString(R.string.cancel));
				} else {
					routePopup.dismiss();
				}
			}
		});
	}

	@Override
	protected void switchTab() {
		super.switchTab();
		// The route button only appears while answering is set; otherwise an open popup is closed
		// first, and its dismiss listener then also resets the label and margin.
		if (answering) {
			routeText.setVisibility(View.VISIBLE);
		} else {
			if (routePopup.isShowing()) {
				routeText.setText("路径\n规划");
				adapter.setSelectable(false);
				routePopup.dismiss();
			}
			routeText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the popup is showing, any key, not only Back, closes it and is consumed.
		if (routePopup.isShowing()) {
			routePopup.dismiss();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	//设置列表底部外边距
	private void setListBottomMargin(int dp) {
		// Fresh params replace the list's current ones, so width becomes wrap_content, height
		// match_parent, and any other layout rules on the old params are dropped. The dp value is
		// scaled by density and truncated, e.g. 44 dp at density 1.5 gives 66 px.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 0, (int) (dp * ScreenUtil.getDensity(context)));
		uaListView.setLayoutParams(lp);
	}
}
