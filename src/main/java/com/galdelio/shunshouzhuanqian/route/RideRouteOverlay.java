/*
 * Draws a cycling path as one route-coloured polyline per step, with a ride marker at each step's
 * first point. connectEnds then adds dotted connectors from the start point to the first step and
 * from the last step to the end point.
 */
package com.galdelio.shunshouzhuanqian.route;

import android.content.Context;

import com.amap.api.maps2d.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideStep;
import com.galdelio.shunshouzhuanqian.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A cycling path: one line per step and a marker at each step.
 */
public class RideRouteOverlay extends RouteOverlay {
	private final RidePath path;

	public RideRouteOverlay(Context context, AMap map, RidePath path, LatLonPoint start, LatLonPoint end) {
		super(context, map, start, end);
		this.path = path;
	}

	@Override
	protected void drawPath() {
		// Collects each step's points so that connectEnds can find the first and last drawn
		// points.
		List<List<LatLonPoint>> stepLines = new ArrayList<List<LatLonPoint>>();
		for (RideStep step : path.getSteps()) {
			addNodeMarker(step.getPolyline(), R.drawable.ic_route_ride, step.getInstruction());
			addPolyline(step.getPolyline(), ROUTE_COLOR);
			stepLines.add(step.getPolyline());
		}
		connectEnds(stepLines);
	}
}
