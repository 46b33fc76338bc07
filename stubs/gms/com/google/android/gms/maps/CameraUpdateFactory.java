/*
 * Stand-in for Google Play services' CameraUpdateFactory. A bounds update centres the camera on
 * the bounds and picks the Web Mercator zoom at which they fit the given size less the padding.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate(current -> new CameraPosition(latLng, zoom, current.tilt));
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate(current -> position);
	}

	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int width, int height, int padding) {
		double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-6);
		double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-6);
		double zoomX = Math.log((width - 2.0 * padding) * 360.0 / (256.0 * lngSpan)) / Math.log(2);
		double zoomY = Math.log((height - 2.0 * padding) * 180.0 / (256.0 * latSpan)) / Math.log(2);
		final float zoom = (float) Math.max(0, Math.min(21, Math.min(zoomX, zoomY)));
		return new CameraUpdate(current -> new CameraPosition(bounds.getCenter(), zoom, current.tilt));
	}
}
