/*
 * Stand-in for Google Play services' GoogleMap (its renderer needs the Play services app on a
 * device): keeps the markers and polylines it is given, the camera it is moved to and the info
 * window adapter, and draws nothing but the info window of a tapped marker, in the middle of its
 * MapView.
 */
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private final MapView view;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers, this::showInfoWindow);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	/** The markers on the map now, in the order they were added. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** The polylines on the map now, in the order they were added. */
	public List<Polyline> getPolylines() {
		return polylines;
	}

	public void animateCamera(CameraUpdate update) {
		cameraPosition = update.move.from(cameraPosition);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/**
	 * What the map does when a marker is tapped (Marker.showInfoWindow): the adapter's window, or
	 * else its contents, is shown at its own size in the middle of the MapView, where the camera
	 * framed on the trip puts its stops (the real map draws it above the tapped marker), in place
	 * of the window that was open.
	 */
	private void showInfoWindow(Marker marker) {
		View window = infoWindowAdapter.getInfoWindow(marker);
		if (window == null) {
			window = infoWindowAdapter.getInfoContents(marker);
		}
		view.removeAllViews();
		if (window != null) {
			view.addView(window, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
	}
}
