/*
 * Keeps the last known map position in preferences as a "latitude:longitude" string.
 * getCurrentLatLng prefers the live fix held by CoordinateConverter and falls back to this saved
 * value.
 */
package com.galdelio.shunshouzhuanqian.util;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.model.LatLng;
import com.galdelio.sszq.common.preferences.SpUtils;

public class LocationHelper extends SpUtils {
	public static void saveLastLocation(LatLng loc) {
		if (loc != null) {
			String value = loc.latitude + ":" + loc.longitude;
			// A null position writes nothing, and commit writes synchronously. For example, 31.2,
			// 121.4 is stored as "31.2:121.4".
			getEditor().putString("lastLocation", value).commit();
		}
	}

	public static LatLng getLastLocation2() {
		LatLng loc = null;
		String value = getPrefs().getString("lastLocation", null);
		if (value != null) {
			String[] values = value.split(":");
			// The first part of the split is the latitude and the second the longitude. The result
			// is null when nothing was saved.
			loc = new LatLng(Double.valueOf(values[0]), Double.valueOf(values[1]));
		}
		return loc;
	}

	/**
	 * The latest location fix (CoordinateConverter's), else the one saved last, else null.
	 */
	public static LatLng getCurrentLatLng() {
		AMapLocation location = CoordinateConverter.getCurrentLocation();
		if (location != null) {
			return new LatLng(location.getLatitude(), location.getLongitude());
		}
		return getLastLocation2();
	}
}
