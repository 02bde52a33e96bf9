/*
 * An abstract pop-up that lists user activities sorted by title, with a title line giving their
 * count. Subclasses supply the adapter through initAdapter, which the constructor calls before it
 * builds the views. Each layout change posts the content's measured height on the default EventBus
 * as a changeHeight PopupWindowEvent. Choosing a row opens that activity's detail screen and
 * closes the popup.
 */
package com.galdelio.sszq.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.sszq.common.adapter.UserActivityAdapter;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.entities.eventBus.PopupWindowEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 展示用户参与的活动
 */

public abstract class UserActivityPopup extends PopupWindow {

    protected UserActivityAdapter adapter;
    protected Activity activity;
    protected boolean online;
    protected List<UserActivity> userActivities;

    protected int selectedPosition;
    protected int popupHeight;

    protected View contentView;
    protected TextView titleView;
    protected ListView listView;

    /**
     * Orders by getTitle() using String.compareTo, which is case-sensitive, so "Zoo" sorts before
     * "apple".
     */
    public class ActivityTitleComparator implements Comparator {
        public int compare(Object object1, Object object2) {
            UserActivity activity1 = (UserActivity) object1;
            UserActivity activity2 = (UserActivity) object2;
            return activity1.getTitle().compareTo(activity2.getTitle());
        }
    }

    /**
     * Must assign the adapter field. It runs from the superclass constructor, so subclass field
     * initialisers have not run yet, but userActivities already exists and can be given to the
     * adapter.
     */
    protected abstract void initAdapter();

    /**
     * Starts whatever handles the action UADetailActivity, passing the activity id, a uAType of 0
     * and the status, then closes the popup.
     */
    protected void openActivityDetail(String uaId, String status) {
        Intent intent = new Intent();
        intent.setAction("UADetailActivity");
        intent.putExtra("activity_id", uaId);
        intent.putExtra("uAType", 0);
        intent.putExtra("status", status);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, R.anim.out_to_stay);
        dismiss();
    }

    public UserActivityPopup(Activity activity) {
        super(activity);
        this.activity = activity;
        userActivities = new ArrayList<>();

        initAdapter();
        selectedPosition = 0;
        popupHeight = 0;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.pop_user_activity_list, null);

        // On each layout change the measured height is stored in popupHeight and broadcast, so
        // listeners elsewhere can react to the popup's size.
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                popupHeight = contentView.getMeasuredHeight();
                PopupWindowEvent e = new PopupWindowEvent(popupHeight, "changeHeight");
                EventBus.getDefault().post(e);
            }
        });
        // Measured with unspecified specs so the content has a size before the popup is shown.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        listView = (ListView) contentView.findViewById(R.id.lvUAs);
        titleView = (TextView) contentView.findViewById(R.id.tvTitle);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes userActivities, which holds the title-sorted copy.
                openActivityDetail(userActivities.get(position).getActivity_id(), userActivities.get(position).getStatus());
                activity.overridePendingTransition(0, R.anim.out_to_stay);
                dismiss();
            }
        });

        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(0);
        setBackgroundDrawable(dw);
        setFocusable(true);
        setTouchable(true);
        setAnimationStyle(R.style.surveys_popup_window_animation);
        this.update();
    }

    /**
     * A null or empty list closes the popup instead of showing it empty. Otherwise the caller's
     * own list is sorted in place by title and then copied. online comes from the first item after
     * sorting and is false only when its type equals "offline".
     */
    public void setUserActivities(List<UserActivity> list) {
        if (list != null && list.size() != 0) {
            Collections.sort(list, new ActivityTitleComparator());
            userActivities.clear();
            userActivities.addAll(list);

            if (list.get(0).getType().equals("offline")) {
                online = false;
            } else {
                online = true;
            }

            // More than three entries cap the height at half the screen; for example, 4 entries on
            // a 1920-pixel screen give 960 pixels. Three or fewer wrap the content.
            if (list.size() > 3) {
                setHeight(ScreenUtil.getScreenHeight((Context) activity) / 2);
            } else {
                setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            titleView.setText(activity.getString(R.string.current_location_have_ua_count, list.size()));
            adapter.notifyDataSetChanged();
        } else {
            dismiss();
        }
    }
}
