package dorlaren.megabus.mobile.services.remote;

import android.content.Context;
import android.os.Bundle;

import dorlaren.megabus.mobile.domain.remote.UserDefinedTrip;

/**
 * Removes one saved trip by its position and saves the remaining list.
 */
public class DeleteTripService extends SavedTripsService {

	protected Bundle args;
	
	private DeleteTripListener listener;

	// DeleteTrip listener interface used to indicate when the
	// trip has been deleted or an error has occurred
	public interface DeleteTripListener {
		void tripDeleted(UserDefinedTrip[] trips);

		void tripDeleteFailed(DeleteTripService dataService);
	}

	/**
	 * This constructor gets the Application and context and initializes
	 * members
	 * 
	 * @param context
	 *            the Application context
	 * @param listener
	 *            the DeleteTripListener to call to indicate when the delete
	 *            has finished or an error has occurred
	 * @param args
	 *            the Bundle with the arguments for deleting the Trip
	 */
	public DeleteTripService(Context context,
			DeleteTripListener listener, Bundle args) {

		// args is dereferenced before it is stored, so it must not be null.
		super(context, args.getLong("clientId"));
		this.args = args;
		this.listener = listener;
	}

	/**
	 * Removes the UserDefinedTrip at the given offset, saves the remaining
	 * trips and calls the corresponding method in it listener depending on
	 * whether the trip delete was successful or resulted in an error
	 */
	@Override
	public void run() {
		
		setError(null);
		UserDefinedTrip[] newUserDefinedTrips = null;
		try {
			// A missing "offset" gives 0, which removes the first trip.
			int offset = args.getInt("offset");
			UserDefinedTrip[] userDefinedTrips = this.loadExistingSavedTrips();
			// The new array is one shorter. Example: 3 trips with offset 1 keeps indices 0 and 2.
			// An empty list, or an offset matching no index, throws here or in the copy loop, and
			// the error is reported as a failed delete.
			newUserDefinedTrips = new UserDefinedTrip[userDefinedTrips.length - 1];
			int count = 0;
			for (int i = 0; i < userDefinedTrips.length; i++) {

				if (i != offset) {
					newUserDefinedTrips[count] = userDefinedTrips[i];
					count++;
				} 
			}
			this.saveTrips(newUserDefinedTrips);
		} catch (Throwable x) {
			setError(x);
		}

		if (getError() == null) {
			listener.tripDeleted(newUserDefinedTrips);
		} else {
			listener.tripDeleteFailed(this);
		}
	}
}
