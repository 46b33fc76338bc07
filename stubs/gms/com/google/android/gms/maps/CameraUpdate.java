/*
 * Stand-in for Google Play services' CameraUpdate: a move of the camera, applied by the
 * stand-in GoogleMap to its current position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	interface Move {
		CameraPosition from(CameraPosition current);
	}

	final Move move;

	CameraUpdate(Move move) {
		this.move = move;
	}
}
