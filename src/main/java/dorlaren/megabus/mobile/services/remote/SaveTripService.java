package dorlaren.megabus.mobile.services.remote;

import android.content.Context;
import android.os.Bundle;

import java.util.Arrays;

import dorlaren.megabus.mobile.domain.remote.UserDefinedTrip;

/**
 * Adds one trip to the saved trips, unless an equal one is saved already, and reports the saved
 * trips with the trip's offset among them.
 */
public class SaveTripService extends SavedTripsService {

	protected Bundle args;

	private SaveTripListener listener;

	// SaveTrip listener interface used to indicate when the trip has been
	// saved or an error has occurred
	public interface SaveTripListener {
		void tripSaved(UserDefinedTrip[] trips, int savedTripOffset);

		void tripSaveFailed(SaveTripService dataService);
	}

	/**
	 * @param args
	 *            the Bundle with the "userDefinedTrip" to save and the "clientId"
	 */
	public SaveTripService(Context context, SaveTripListener listener, Bundle args) {
		super(context, args.getLong("clientId"));
		this.args = args;
		this.listener = listener;
	}

	@Override
	public void run() {
		setError(null);
		UserDefinedTrip[] userDefinedTrips = null;
		int offset = -1;
		try {
			UserDefinedTrip userDefinedTrip = args.getParcelable("userDefinedTrip");
			userDefinedTrips = this.loadExistingSavedTrips();
			offset = Arrays.asList(userDefinedTrips).indexOf(userDefinedTrip);
			if (offset == -1) {
				offset = userDefinedTrips.length;
				userDefinedTrips = Arrays.copyOf(userDefinedTrips, offset + 1);
				userDefinedTrips[offset] = userDefinedTrip;
				this.saveTrips(userDefinedTrips);
			}
		} catch (Throwable x) {
			setError(x);
		}

		if (getError() == null) {
			listener.tripSaved(userDefinedTrips, offset);
		} else {
			listener.tripSaveFailed(this);
		}
	}
}
