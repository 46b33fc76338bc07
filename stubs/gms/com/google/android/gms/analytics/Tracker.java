/*
 * Stand-in for Google Analytics' Tracker: records the screen names of the screen views it is
 * sent, and sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final List<String> screenViews = new ArrayList<String>();
	private String screenName;

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		if ("screenview".equals(hit.get("&t"))) {
			screenViews.add(screenName);
		}
	}

	/** The screen names of the screen views sent so far. */
	public List<String> getScreenViews() {
		return screenViews;
	}
}
