/*
 * Draws a public transport path on the map as one chain of legs in step order. For each step it
 * draws the walking part first, then the bus line, then the railway. Each leg is a polyline with a
 * marker at its first point. drawLeg joins each leg to the point where the previous drawn leg
 * ended with a dotted connector, and the last end point is finally joined to the route's end
 * point.
 */
package com.galdelio.shunshouzhuanqian.route;

import android.content.Context;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.RailwayStationItem;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteRailwayItem;
import com.amap.api.services.route.WalkStep;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * A public transport path: each step's walk as a dotted line with a walker marker, its bus line
 * with a bus marker at the boarding stop, and its railway through its stations.
 */
public class BusRouteOverlay extends RouteOverlay {
	private final BusPath path;

	public BusRouteOverlay(Context context, AMap map, BusPath path, LatLonPoint start, LatLonPoint end) {
		super(context, map, start, end);
		this.path = path;
	}

	@Override
	protected void drawPath() {
		// The chain starts at the route's start point, so the first leg is connected to it.
		LatLng previous = startPoint;
		for (BusStep step : path.getSteps()) {
			// Each walk sub-step gets a walker marker and a dotted walk-coloured leg.
			if (step.getWalk() != null) {
				for (WalkStep walkStep : step.getWalk().getSteps()) {
					addNodeMarker(walkStep.getPolyline(), R.drawable.ic_route_man, walkStep.getInstruction());
					previous = drawLeg(previous, walkStep.getPolyline(), WALK_COLOR, true);
				}
			}
			RouteBusLineItem busLine = step.getBusLine();
			if (busLine != null) {
				// A bus line's marker sits at its first polyline point (the boarding point) and is
				// titled with the line name.
				addNodeMarker(busLine.getPolyline(), R.drawable.ic_route_bus, busLine.getBusLineName());
				previous = drawLeg(previous, busLine.getPolyline(), ROUTE_COLOR, false);
			}
			RouteRailwayItem railway = step.getRailway();
			if (railway != null) {
				// A railway has no polyline here, so its leg runs straight through the departure
				// stop, any via stops and the arrival stop, in that order.
				List<LatLonPoint> stations = new ArrayList<LatLonPoint>();
				stations.add(railway.getDeparturestop().getLocation());
				if (railway.getViastops() != null) {
					for (RailwayStationItem station : railway.getViastops()) {
						stations.add(station.getLocation());
					}
				}
				stations.add(railway.getArrivalstop().getLocation());
				addNodeMarker(stations, R.drawable.ic_route_bus, railway.getTrip());
				previous = drawLeg(previous, stations, ROUTE_COLOR, false);
			}
		}
		// Closes the chain from the last drawn point to the route's end point.
		addConnector(previous, endPoint);
	}

	/** Draws one leg, joined to where the one before it ended; returns where it ends. */
	private LatLng drawLeg(LatLng previous, List<LatLonPoint> points, int color, boolean dotted) {
		// An empty or missing leg draws nothing and returns the old end point, so the next leg
		// joins from there.
		if (points == null || points.isEmpty()) {
			return previous;
		}
		// Example: if a walk ends at A and the bus line starts at B, with B not equal to A, a
		// dotted connector is drawn from A to B. If A equals B, nothing is added.
		addConnector(previous, first(points));
		addPolyline(CoordinateConverter.toLatLngList(points), color, dotted);
		return last(points);
	}
}
