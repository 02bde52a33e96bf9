package com.galdelio.shunshouzhuanqian.route;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one planned path of the search SDK on the 2D map: a start and an end marker, the path's
 * polylines and a marker at each step (when node icons are visible). Everything it added is
 * removed again by removeFromMap.
 */
public abstract class RouteOverlay {
	protected static final int ROUTE_COLOR = Color.parseColor("#1E88E5");
	protected static final int WALK_COLOR = Color.parseColor("#43A047");
	protected static final float ROUTE_WIDTH = 12.0F;

	protected final Context context;
	protected final AMap map;
	protected final LatLng startPoint;
	protected final LatLng endPoint;
	protected boolean nodeIconVisible = true;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final LatLngBounds.Builder bounds = LatLngBounds.builder();

	public RouteOverlay(Context context, AMap map, LatLonPoint start, LatLonPoint end) {
		this.context = context;
		this.map = map;
		this.startPoint = CoordinateConverter.toLatLng(start);
		this.endPoint = CoordinateConverter.toLatLng(end);
	}

	/** Draws the path's own lines and step markers. */
	protected abstract void drawPath();

	public void addToMap() {
		addMarker(startPoint, R.drawable.start, null);
		addMarker(endPoint, R.drawable.ic_route_end, null);
		drawPath();
	}

	public void removeFromMap() {
		for (Marker marker : markers) {
			marker.remove();
		}
		for (Polyline polyline : polylines) {
			polyline.remove();
		}
		markers.clear();
		polylines.clear();
	}

	/** Moves the camera so that the start, the end and every drawn point are in view. */
	public void zoomToSpan() {
		bounds.include(startPoint);
		bounds.include(endPoint);
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
	}

	public void setNodeIconVisibility(boolean visible) {
		nodeIconVisible = visible;
	}

	protected void addMarker(LatLng position, int iconRes, String title) {
		MarkerOptions options = new MarkerOptions().position(position)
				.icon(BitmapDescriptorFactory.fromResource(iconRes)).anchor(0.5F, 0.5F);
		if (title != null) {
			options.title(title);
		}
		markers.add(map.addMarker(options));
	}

	/** A step's marker at its first point; skipped while node icons are hidden. */
	protected void addNodeMarker(List<LatLonPoint> points, int iconRes, String title) {
		if (nodeIconVisible && points != null && points.size() > 0) {
			addMarker(CoordinateConverter.toLatLng(points.get(0)), iconRes, title);
		}
	}

	protected void addPolyline(List<LatLng> points, int color, boolean dotted) {
		if (points.size() < 2) {
			return;
		}
		for (LatLng point : points) {
			bounds.include(point);
		}
		polylines.add(map.addPolyline(new PolylineOptions().addAll(points).color(color)
				.width(ROUTE_WIDTH).setDottedLine(dotted)));
	}

	protected void addPolyline(List<LatLonPoint> points, int color) {
		if (points != null) {
			addPolyline(CoordinateConverter.toLatLngList(points), color, false);
		}
	}

	/** Joins two points with a dotted walking line, e.g. the start to the path's first point. */
	protected void addConnector(LatLng from, LatLng to) {
		if (from != null && to != null && !from.equals(to)) {
			List<LatLng> points = new ArrayList<LatLng>();
			points.add(from);
			points.add(to);
			addPolyline(points, WALK_COLOR, true);
		}
	}

	/**
	 * Joins the start to the first step's first point, and the last step's last point to the end,
	 * with connectors.
	 */
	protected void connectEnds(List<List<LatLonPoint>> stepLines) {
		LatLng firstPoint = null;
		LatLng lastPoint = null;
		for (List<LatLonPoint> points : stepLines) {
			if (firstPoint == null) {
				firstPoint = first(points);
			}
			if (last(points) != null) {
				lastPoint = last(points);
			}
		}
		addConnector(startPoint, firstPoint);
		addConnector(lastPoint, endPoint);
	}

	protected static LatLng first(List<LatLonPoint> points) {
		return points == null || points.isEmpty() ? null : CoordinateConverter.toLatLng(points.get(0));
	}

	protected static LatLng last(List<LatLonPoint> points) {
		return points == null || points.isEmpty() ? null
				: CoordinateConverter.toLatLng(points.get(points.size() - 1));
	}
}
