package dorlaren.android.apptrack;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Loads the required version of the app from the server off the main thread. Delivers the
 * RequiredVersion, or null when the server could not be asked.
 */
public class VersionCheckAsyncLoader extends AsyncTaskLoader<Object> {

	private final String bundleIdentifier;
	private final String dID;

	public VersionCheckAsyncLoader(Context context, String bundleIdentifier, String dID) {
		super(context);
		this.bundleIdentifier = bundleIdentifier;
		this.dID = dID;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public Object loadInBackground() {
		try {
			return VersionData.getRequiredVersion(bundleIdentifier, dID);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
