/*
 * Stand-in for Google Play services' Polyline: a line on the stand-in GoogleMap.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	private final List<Polyline> map;
	private final List<LatLng> points;
	private final int color;

	public Polyline(PolylineOptions options, List<Polyline> map) {
		this.map = map;
		points = options.points;
		color = options.color;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public void remove() {
		map.remove(this);
	}
}
