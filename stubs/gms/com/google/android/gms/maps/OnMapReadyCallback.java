/*
 * Stand-in for Google Play services' maps API (the real one needs the Play services app on a
 * device and Google's servers). Only the members this app calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
