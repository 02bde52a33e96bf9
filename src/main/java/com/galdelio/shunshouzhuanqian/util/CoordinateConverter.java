/*
 * Builds map markers and formats route text for the map screen, and holds the latest location fix
 * in a static field. The add*Marker methods read a coordinate list as [longitude, latitude] and
 * render an icon through the matching create*Icon method. They add a centered marker and attach
 * the source object or poi id with setObject. Icons come from freshly inflated views rendered by
 * BitmapDescriptorFactory.fromView. The bus route helpers build Chinese text using
 * stripParentheses, formatDuration and formatDistance.
 */
package com.galdelio.shunshouzhuanqian.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteRailwayItem;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.sszq.common.entities.Poi;
import com.galdelio.sszq.common.entities.TaskPoi;
import com.galdelio.sszq.common.entities.UAMarker;
import com.galdelio.sszq.common.entities.UserActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CoordinateConverter {
	/**
	 * Latest fix passed to setCurrentLocation, null until then. LocationHelper.getCurrentLatLng
	 * reads it before falling back to the saved position.
	 */
	private static AMapLocation currentLocation;

	/**
	 * Returns null when the UAMarker is null or has no activities. Bonus and points are summed
	 * over all activities, while position and id come from the first one. zIndex 3 draws these
	 * above poi markers at 2.
	 */
	public static Marker addUaMarker(Context context, UAMarker uaMarker, AMap gdMap, boolean isClicked) {
		Marker marker = null;
		if (uaMarker != null && uaMarker.getUserActivityList().size() != 0) {
			int bonus = 0;
			int points = 0;
			for (UserActivity userActivity : uaMarker.getUserActivityList()) {
				bonus += userActivity.getBonus();
				points += userActivity.getPoints();
			}
			int zIndex = 3;
			BitmapDescriptor bitmapDescriptor = createUaMarkerIcon(context, uaMarker, bonus, points, isClicked, 1);
			UserActivity userActivity = uaMarker.getUserActivityList().get(0);
			// Location lists are [longitude, latitude], so index 1 is passed as latitude and index
			// 0 as longitude.
			final LatLng loc = new LatLng(userActivity.getPoi_location().get(1), userActivity.getPoi_location().get(0));
			String uaID = userActivity.getPoi_id();
			marker = gdMap.addMarker(new MarkerOptions().position(loc).zIndex(zIndex).anchor(0.5f, 0.5f).icon(bitmapDescriptor));
			// Attaches only the first activity's poi id string, not the UAMarker itself.
			marker.setObject(uaID);
		}
		return marker;
	}

	public static Marker addPoiMarker(Context context, Poi poi, AMap gdMap, boolean isClicked) {
		final LatLng loc = new LatLng(poi.getLocation().get(1), poi.getLocation().get(0));
		int zIndex = 2;
		BitmapDescriptor bitmapDescriptor = createPoiMarkerIcon(context, isClicked);
		Marker marker = gdMap.addMarker(new MarkerOptions().position(loc).zIndex(zIndex).anchor(0.5f, 0.5f).icon(bitmapDescriptor));
		// Attaches the whole Poi so click handling can read it back from the marker.
		marker.setObject(poi);
		return marker;
	}

	public static Marker addTaskPoiMarker(Context context, String userId, TaskPoi taskPoi, AMap gdMap, boolean isClicked) {
		final LatLng loc = new LatLng(taskPoi.getPoi().getLocation().get(1), taskPoi.getPoi().getLocation().get(0));
		int zIndex = 2;
		BitmapDescriptor bitmapDescriptor = createTaskPoiMarkerIcon(context, userId, taskPoi, isClicked);
		Marker marker = gdMap.addMarker(new MarkerOptions().position(loc).zIndex(zIndex).anchor(0.5f, 0.5f).icon(bitmapDescriptor));
		// Attaches the whole TaskPoi, unlike the UA marker which carries an id string.
		marker.setObject(taskPoi);
		return marker;
	}

	/**
	 * Bonus wins over points: with bonus > 0 the bonus and its unit and icon are shown, else
	 * points if > 0. With both zero the layout's defaults stay. If the marker covers different
	 * pois, that icon and the activity count replace the reward icon.
	 */
	private static View createUaMarkerView(Context context, UAMarker uaMarker, int bonus, int points, boolean isClicked,
			float alpha) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View htmlView = inflater.inflate(R.layout.view_offline_ua_marker, null);
		if (bonus > 0) {
			((TextView) htmlView.findViewById(R.id.tvRewardNumber)).setText("" + bonus);
			((TextView) htmlView.findViewById(R.id.tvRewardUnit)).setText(context.getString(R.string.bonus_unit));
			htmlView.findViewById(R.id.tvMarker).setBackgroundResource(R.drawable.ic_bonus);
		} else if (points > 0) {
			((TextView) htmlView.findViewById(R.id.tvRewardNumber)).setText("" + points);
			((TextView) htmlView.findViewById(R.id.tvRewardUnit)).setText(context.getString(R.string.point_unit));
			htmlView.findViewById(R.id.tvMarker).setBackgroundResource(R.drawable.ic_points);
		}
		if (uaMarker.isHaveDifferentPoi()) {
			htmlView.findViewById(R.id.tvMarker).setBackgroundResource(R.drawable.ic_have_diff_poi);
			// Count is capped for display: 99 activities show "99", 100 or more show "99+".
			String str = uaMarker.getUserActivityList().size() < 100 ? "" + uaMarker.getUserActivityList().size() : "99+";
			((TextView) htmlView.findViewById(R.id.tvMarker)).setText(str);
		}
		// When clicked, backgrounds are yellow for a bonus and blue otherwise. Green for different
		// pois is applied last, so it overrides both. When not clicked, a plain bubble and a
		// transparent ring are used.
		if (isClicked) {
			if (bonus > 0) {
				htmlView.findViewById(R.id.rlMarker).setBackgroundResource(R.drawable.pop_bg3);
				htmlView.findViewById(R.id.ivMarkerBackground).setBackgroundResource(R.drawable.round_yellow_marker);
			} else {
				htmlView.findViewById(R.id.rlMarker).setBackgroundResource(R.drawable.pop_bg4);
				htmlView.findViewById(R.id.ivMarkerBackground).setBackgroundResource(R.drawable.round_blue_marker);
			}
			if (uaMarker.isHaveDifferentPoi()) {
				htmlView.findViewById(R.id.rlMarker).setBackgroundResource(R.drawable.pop_bg5);
				htmlView.findViewById(R.id.ivMarkerBackground).setBackgroundResource(R.drawable.round_marker_green);
			}
			((TextView) htmlView.findViewById(R.id.tvRewardNumber)).setTextColor(ContextCompat.getColor(context,
					android.R.color.black));
			((TextView) htmlView.findViewById(R.id.tvRewardUnit)).setTextColor(ContextCompat.getColor(context,
					android.R.color.black));
		} else {
			htmlView.findViewById(R.id.rlMarker).setBackgroundResource(R.drawable.pop_bg1);
			((TextView) htmlView.findViewById(R.id.tvRewardNumber)).setTextColor(ContextCompat.getColor(context,
					android.R.color.black));
			((TextView) htmlView.findViewById(R.id.tvRewardUnit)).setTextColor(ContextCompat.getColor(context,
					android.R.color.black));
			htmlView.findViewById(R.id.ivMarkerBackground).setBackgroundResource(R.drawable.round_transparent_marker);
		}

		// Alpha applies to the whole view before it is rendered into the icon.
		htmlView.setAlpha(alpha);
		return htmlView;
	}

	private static View createPoiMarkerView(Context context, boolean isClicked) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View htmlView = inflater.inflate(R.layout.view_poi_marker, null);
		if (isClicked) {
			// Clicked markers get a blue ring, others a transparent background.
			htmlView.findViewById(R.id.rlParent).setBackgroundResource(R.drawable.round_blue_marker);
		} else {
			htmlView.findViewById(R.id.rlParent).setBackgroundResource(R.color.transparent);
		}
		return htmlView;
	}

	public static BitmapDescriptor createUaMarkerIcon(Context context, UAMarker uaMarker, int bonus, int points,
			boolean isClicked, float alpha) {
		BitmapDescriptor des = BitmapDescriptorFactory.fromView(createUaMarkerView(context, uaMarker, bonus, points, isClicked, alpha));
		return des;
	}

	public static BitmapDescriptor createPoiMarkerIcon(Context context, boolean isClicked) {
		BitmapDescriptor des = BitmapDescriptorFactory.fromView(createPoiMarkerView(context, isClicked));
		return des;
	}

	public static BitmapDescriptor createTaskPoiMarkerIcon(Context context, String userId, TaskPoi taskPoi, boolean isClicked) {
		View view = createPoiMarkerView(context, isClicked);
		ImageView ivPoi = (ImageView) view.findViewById(R.id.ivPoi);
		// Status 0, 1 and 2 pick the claimed, unclaimed and claimed-by-others images. Any other
		// value keeps the layout's default image.
		switch (taskPoi.getPoiStatusToUser(userId)) {
		case 0:
			ivPoi.setBackgroundResource(R.drawable.ic_claimed);
			break;
		case 1:
			ivPoi.setBackgroundResource(R.drawable.ic_un_claim);
			break;
		case 2:
			ivPoi.setBackgroundResource(R.drawable.ic_claimed_other);
			break;
		}
		BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(view);
		return bitmapDescriptor;
	}

	public static AMapLocation getCurrentLocation() {
		return currentLocation;
	}

	public static void setCurrentLocation(AMapLocation currentLocation) {
		CoordinateConverter.currentLocation = currentLocation;
	}

	/**
	 * 把LatLonPoint对象转化为LatLon对象
	 */
	public static LatLng toLatLng(LatLonPoint latlonPoint) {
		return new LatLng(latlonPoint.getLatitude(), latlonPoint.getLongitude());
	}

	/**
	 * 把LatLonPoint列表转化为LatLon列表
	 */
	public static ArrayList<LatLng> toLatLngList(List<LatLonPoint> latlonPoints) {
		// Builds a new list in input order.
		ArrayList<LatLng> ll = new ArrayList<LatLng>();
		for (LatLonPoint latlonPoint : latlonPoints) {
			ll.add(toLatLng(latlonPoint));
		}
		return ll;
	}

	/**
	 * 公交路线摘要
	 */
	public static String getBusPathSummary(BusPath busPath) {
		if (busPath == null) {
			return String.valueOf("");
		}
		long second = busPath.getDuration();
		// Duration and distances are narrowed to int. Example: 3900 s, 12500 m and walk 450 m give
		// "1小时5分钟 | 12公里 | 步行450米".
		String dur = formatDuration((int) second);
		String dis = formatDistance((int) busPath.getDistance());
		return String.valueOf(dur + " | " + dis + " | " + "步行" + formatDistance((int) busPath.getWalkDistance()));
	}

	public static String getBusRouteDescription(BusPath busPath) {
		if (busPath == null) {
			return String.valueOf("");
		}
		List<BusStep> steps = busPath.getSteps();
		if (steps == null) {
			return String.valueOf("");
		}
		StringBuffer sb = new StringBuffer();
		// Each step adds its bus line names joined by " / " and then " > ". If the step has a
		// railway, it also adds the trip and its two stop names, then " > ".
		for (BusStep step : steps) {
			StringBuffer buffer = new StringBuffer();
			if (step.getBusLines().size() > 0) {
				for (RouteBusLineItem item : step.getBusLines()) {
					if (item != null) {
						buffer.append(stripParentheses(item.getBusLineName()));
						buffer.append(" / ");
					}
				}
				// Drops the trailing " / " (3 characters), e.g. "1路 / 2路 / " becomes "1路 / 2路".
				sb.append(buffer.substring(0, buffer.length() - 3));
				sb.append(" > ");
			}
			if (step.getRailway() != null) {
				RouteRailwayItem railway = step.getRailway();
				sb.append(railway.getTrip() + "(" + railway.getDeparturestop().getName() + " - " + railway.getArrivalstop().getName()
						+ ")");
				sb.append(" > ");
			}
		}
		// Drops the final " > " left by the last step.
		return sb.substring(0, sb.length() - 3);
	}

	/**
	 * 去除英文小括号
	 */
	public static String stripParentheses(String str) {
		if (str == null) {
			return String.valueOf("");
		}
		// The non-greedy pattern removes each parenthesized part on its own, e.g. "1路(东站-西站)"
		// gives "1路". Only ASCII parentheses match.
		return str.replaceAll("\\(.*?\\)", "");
	}

	/**
	 * @param second
	 *          时间数值，单位为"秒"
	 * @return 格式化得到的时间
	 */
	public static String formatDuration(int second) {
		String result;
		// Exactly 3600 falls to the minute branch as "60分钟". Above it leftover seconds are
		// dropped, e.g. 3725 gives "1小时2分钟".
		if (second > 3600) {
			result = second / 3600 + "小时" + second % 3600 / 60 + "分钟";
		} else if (second >= 60) {
			result = second / 60 + "分钟";
		} else {
			result = second + "秒";
		}
		return result;
	}

	/**
	 * @param meter
	 *          长度数值，单位为"米"
	 * @return 格式化得到的长度
	 */
	public static String formatDistance(int meter) {
		String result;
		// Above 10000 m kilometres are truncated, e.g. 10999 gives "10公里". From 1001 to 10000 one
		// decimal is kept, e.g. 2400 gives "2.4公里".
		if (meter > 10000) {
			result = meter / 1000 + "公里";
		} else if (meter > 1000) {
			float d = meter / 1000f;
			DecimalFormat fnum = new DecimalFormat("##0.0");
			String s = fnum.format(d);
			result = s + "公里";
		} else if (meter > 100) {
			// From 101 to 1000 m the value rounds down to a multiple of 50, e.g. 180 gives "150米".
			int m = meter / 50 * 50;
			result = m + "米";
		} else {
			// Up to 100 m the value rounds down to a multiple of 10, e.g. 47 gives "40米". Results
			// of 0 are shown as "10米".
			int m = meter / 10 * 10;
			if (m == 0) {
				m = 10;
			}
			result = m + "米";
		}
		return result;
	}
}
