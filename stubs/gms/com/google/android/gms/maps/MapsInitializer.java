/*
 * Stand-in for Google Play services' MapsInitializer: there is nothing to initialize here.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static int initialize(Context context) {
		return 0;
	}
}
