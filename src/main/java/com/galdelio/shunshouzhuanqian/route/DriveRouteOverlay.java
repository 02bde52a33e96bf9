package com.galdelio.shunshouzhuanqian.route;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps2d.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.TMC;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * A driving path: one line per step (or, with a colourful line, one per traffic section coloured
 * by its traffic state), a car marker at each step and a marker at each waypoint.
 */
public class DriveRouteOverlay extends RouteOverlay {
	private final DrivePath path;
	private final List<LatLonPoint> throughPoints;
	private boolean colorfulLine;

	public DriveRouteOverlay(Context context, AMap map, DrivePath path, LatLonPoint start,
			LatLonPoint end, List<LatLonPoint> throughPoints) {
		super(context, map, start, end);
		this.path = path;
		this.throughPoints = throughPoints;
	}

	public void setColorfulLine(boolean colorfulLine) {
		this.colorfulLine = colorfulLine;
	}

	@Override
	protected void drawPath() {
		List<List<LatLonPoint>> stepLines = new ArrayList<List<LatLonPoint>>();
		for (DriveStep step : path.getSteps()) {
			List<LatLonPoint> points = step.getPolyline();
			addNodeMarker(points, R.drawable.ic_route_car, step.getInstruction());
			if (colorfulLine && step.getTMCs() != null && !step.getTMCs().isEmpty()) {
				for (TMC tmc : step.getTMCs()) {
					addPolyline(tmc.getPolyline(), trafficColor(tmc.getStatus()));
				}
			} else {
				addPolyline(points, ROUTE_COLOR);
			}
			stepLines.add(points);
		}
		connectEnds(stepLines);
		if (throughPoints != null) {
			for (LatLonPoint point : throughPoints) {
				addMarker(CoordinateConverter.toLatLng(point), R.drawable.ic_route_through, null);
			}
		}
	}

	/** The search SDK names a section's traffic state in words. */
	private static int trafficColor(String status) {
		if ("畅通".equals(status)) {
			return Color.parseColor("#43A047");
		} else if ("缓行".equals(status)) {
			return Color.parseColor("#FDD835");
		} else if ("拥堵".equals(status)) {
			return Color.parseColor("#E53935");
		} else if ("严重拥堵".equals(status)) {
			return Color.parseColor("#8E0000");
		}
		return ROUTE_COLOR;
	}
}
