/*
 * Subclasses UserActivityPopup only to supply the adapter: initAdapter builds a
 * UserActivityAdapter over the popup's userActivities whose offline rows show the place name and
 * the distance from the current location.
 */
package com.galdelio.shunshouzhuanqian.popup;

import android.app.Activity;

import com.amap.api.maps2d.model.LatLng;
import com.galdelio.common.util.MathUtils;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.adapter.UserActivityAdapter;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.widgets.UserActivityPopup;

/**
 * The list of tasks at one map marker (MapActivity): an offline row shows its place and how far
 * it is from the latest fix.
 */
public class ShareDialog extends UserActivityPopup {

    public ShareDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void initAdapter() {
        adapter = new UserActivityAdapter(activity, userActivities) {
            @Override
            protected void bindOfflineActivity(UserActivity ua, ViewHolder holder) {
                // A task without a poi gets null text.
                holder.poiName.setText(ua.getPoi() != null ? ua.getPoi().getName() : null);
                LatLng here = LocationHelper.getCurrentLatLng();
                // Without a current fix or a poi location, the distance text is not set.
                if (here != null && ua.getPoi_location() != null) {
                    // poi_location is read as longitude at index 0 and latitude at index 1,
                    // matching the order of the current position's arguments.
                    double meters = MathUtils.calculateDistance(here.longitude, here.latitude,
                            ua.getPoi_location().get(0), ua.getPoi_location().get(1));
                    // The distance in meters is truncated to an int before formatting.
                    holder.distance.setText(CoordinateConverter.formatDistance((int) meters));
                }
            }
        };
    }
}
