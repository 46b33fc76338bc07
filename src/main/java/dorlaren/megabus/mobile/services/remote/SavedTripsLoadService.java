package dorlaren.megabus.mobile.services.remote;

import android.content.Context;
import android.os.Bundle;

import dorlaren.megabus.mobile.domain.remote.UserDefinedTrip;

/**
 * Reads the saved trips of the client in "clientId" and reports them to its listener.
 */
public class SavedTripsLoadService extends SavedTripsService {

	private SavedTripsLoaderListener listener;

	// SavedTrips loader listener interface used to indicate when the trips
	// have been loaded or an error has occurred
	public interface SavedTripsLoaderListener {
		void savedTripsLoaded(UserDefinedTrip[] trips);

		void savedTripsLoadFailed(SavedTripsLoadService dataService);
	}

	public SavedTripsLoadService(Context context, SavedTripsLoaderListener listener, Bundle args) {
		super(context, args.getLong("clientId"));
		this.listener = listener;
	}

	@Override
	public void run() {
		setError(null);
		UserDefinedTrip[] userDefinedTrips = null;
		try {
			userDefinedTrips = this.loadExistingSavedTrips();
		} catch (Throwable x) {
			setError(x);
		}

		if (getError() == null) {
			listener.savedTripsLoaded(userDefinedTrips);
		} else {
			listener.savedTripsLoadFailed(this);
		}
	}
}
