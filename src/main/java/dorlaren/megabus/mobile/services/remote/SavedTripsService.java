package dorlaren.megabus.mobile.services.remote;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

import dorlaren.megabus.mobile.domain.remote.UserDefinedTrip;

/**
 * Base of the saved-trip tasks. The trips are kept on the device, per client id, as the JSON of
 * the UserDefinedTrip array in the "savedTrips" preferences.
 */
public abstract class SavedTripsService extends ExceptionHandlingRemoteDataService {

	private static final String PREFERENCES_NAME = "savedTrips";

	private final long clientId;

	public SavedTripsService(Context context, long clientId) {
		super(context);
		this.clientId = clientId;
	}

	/**
	 * @return the client's saved trips, an empty array when there are none yet
	 */
	protected UserDefinedTrip[] loadExistingSavedTrips() throws IOException {
		String json = getPreferences().getString(Long.toString(clientId), null);
		if (json == null) {
			return new UserDefinedTrip[0];
		}
		return new ObjectMapper().readValue(json, UserDefinedTrip[].class);
	}

	/**
	 * Replaces the client's saved trips with the given ones.
	 */
	protected void saveTrips(UserDefinedTrip[] userDefinedTrips) throws IOException {
		getPreferences().edit()
				.putString(Long.toString(clientId), new ObjectMapper().writeValueAsString(userDefinedTrips))
				.commit();
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
