/*
 * Builds the location part of a shop claim from the current AMap fix: a [longitude, latitude]
 * array plus adcode, province, city, district and accuracy. It returns null when there is no
 * location, no current coordinates, or a JSON error.
 */
package com.galdelio.shunshouzhuanqian.activities;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.model.LatLng;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.activities.SSZQClaimShopActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClaimShopActivity extends SSZQClaimShopActivity {
    @Override
    public JSONObject getLocationInfo() {
        JSONObject params = null;
        AMapLocation location = CoordinateConverter.getCurrentLocation();
        if (location != null) {
            // Coordinates come from LocationHelper rather than from the AMapLocation, while the
            // region fields come from the AMapLocation.
            LatLng ll = LocationHelper.getCurrentLatLng();
            if (ll != null) {
                JSONObject locationParams = new JSONObject();
                try {
                    JSONArray geo = new JSONArray();
                    geo.put(ll.longitude);
                    geo.put(ll.latitude);
                    locationParams.put("location", geo);
                    locationParams.put("adcode", location.getAdCode());
                    locationParams.put("pname", location.getProvince());
                    locationParams.put("cityname", location.getCity());
                    locationParams.put("adname", location.getDistrict());
                    locationParams.put("accuracy", location.getAccuracy());
                    // Assigned only after every put succeeds, so a JSONException leaves the result
                    // null rather than partly filled.
                    params = locationParams;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return  params;
    }
}
