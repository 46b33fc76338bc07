/*
 * Stand-in for Google Play services' BitmapDescriptor: a marker's image, which the stand-in map
 * does not draw, so it holds nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
