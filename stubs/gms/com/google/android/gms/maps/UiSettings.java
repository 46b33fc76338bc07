/*
 * Stand-in for Google Play services' UiSettings: there is no location button to show here.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
