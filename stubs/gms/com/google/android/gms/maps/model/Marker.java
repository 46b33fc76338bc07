/*
 * Stand-in for Google Play services' Marker: a marker on the stand-in GoogleMap.
 */
package com.google.android.gms.maps.model;

import java.util.List;
import java.util.function.Consumer;

public final class Marker {
	private final List<Marker> map;
	private final Consumer<Marker> showInfoWindow;
	private LatLng position;
	private String title;
	private float rotation;
	private boolean visible;

	public Marker(MarkerOptions options, List<Marker> map, Consumer<Marker> showInfoWindow) {
		this.map = map;
		this.showInfoWindow = showInfoWindow;
		position = options.position;
		title = options.title;
		rotation = options.rotation;
		visible = options.visible;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		map.remove(this);
	}

	/** A tap on the marker: its map shows the marker's info window. */
	public void showInfoWindow() {
		// Forwards the marker even when it is hidden, whereas Play services shows the window only
		// for a visible marker.
		showInfoWindow.accept(this);
	}
}
