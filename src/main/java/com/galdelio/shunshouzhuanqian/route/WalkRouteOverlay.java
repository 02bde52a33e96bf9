/*
 * Draws a walking path as one route-coloured polyline per step, with a walker marker at each
 * step's first point. connectEnds then adds dotted connectors from the start point to the first
 * step and from the last step to the end point.
 */
package com.galdelio.shunshouzhuanqian.route;

import android.content.Context;

import com.amap.api.maps2d.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;
import com.galdelio.shunshouzhuanqian.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A walking path: one line per step and a marker at each step.
 */
public class WalkRouteOverlay extends RouteOverlay {
	private final WalkPath path;

	public WalkRouteOverlay(Context context, AMap map, WalkPath path, LatLonPoint start, LatLonPoint end) {
		super(context, map, start, end);
		this.path = path;
	}

	@Override
	protected void drawPath() {
		// Collects each step's points so that connectEnds can find the first and last drawn
		// points.
		List<List<LatLonPoint>> stepLines = new ArrayList<List<LatLonPoint>>();
		for (WalkStep step : path.getSteps()) {
			addNodeMarker(step.getPolyline(), R.drawable.ic_route_man, step.getInstruction());
			addPolyline(step.getPolyline(), ROUTE_COLOR);
			stepLines.add(step.getPolyline());
		}
		connectEnds(stepLines);
	}
}
