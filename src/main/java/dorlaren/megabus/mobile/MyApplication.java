/*
 * Gives the app one analytics Tracker, built lazily from the R.xml.tracker configuration on first
 * request; synchronized so concurrent callers get the same instance.
 */
package dorlaren.megabus.mobile;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApplication extends Application
{
	
	private Tracker tracker;
	
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(R.xml.tracker);
		}
		return tracker;
	}

}
