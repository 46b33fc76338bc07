package dorlaren.megabus.mobile.services.remote;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

import dorlaren.android.backend.remote.NetworkNotConnectedException;
import dorlaren.android.backend.remote.ServerConnectionException;
import dorlaren.android.publicschedule.domain.gtfs.PublicSchedule;

/**
 * Fetches the public schedules for one or more company locations and returns them with the
 * original args.
 */
public class PublicScheduleRemoteDataService extends
		ExceptionHandlingRemoteDataService {

	private Bundle args;
	private PublicScheduleDataLoaderListener listener;

	// PublicSchedule data loader listener interface used to indicate when the
	// data has been loaded or an error has ocurred
	public interface PublicScheduleDataLoaderListener {
		void publicSchedulesLoaded(PublicSchedule[] publicSchedulesDdlResultSet, Bundle args);

		void publicSchedulesLoadFailed(PublicScheduleRemoteDataService dataService);
	}

	/**
	 * This constructor gets the Application context and initializes members
	 * 
	 * @param context
	 *            the Application context
	 * @param listener
	 *            the PublicScheduleDataLoaderListener to call to indicate when
	 *            the publicSchedules have been loaded or an error has occurred
	 * @param args
	 *            the Bundle with the arguments for loading the PublicSchedules
	 */
	public PublicScheduleRemoteDataService(Context context,
			PublicScheduleDataLoaderListener listener, Bundle args) {

		super(context);
		this.args = args;
		this.listener = listener;
	}

	/**
	 * Loads the PublicSchedules DDL result set data in the context thread used
	 * to create this object
	 */
	@Override
	public void run() {
		setError(null);
		PublicSchedule[] publicSchedulesDdlResultSet = loadData();

		if (getError() == null) {
			// The args are returned so the listener can tell which location request the schedules
			// belong to.
			listener.publicSchedulesLoaded(publicSchedulesDdlResultSet, args);
		} else {
			listener.publicSchedulesLoadFailed(this);
		}
	}

	/**
	 * @return the array of PublicSchedules for the requested company
	 *         locations, or null on error or an empty response
	 */
	protected PublicSchedule[] loadData() {
		PublicSchedule[] publicSchedulesDdlResultSet = null;
		// Check to see if we even have network access
		if (networkIsConnected()) {
			try {
				// Try to download the file and decode the JSON string we get
				// back
				maybeSetCookieManager();
				// Together with the later log lines, these bracket the download and decode steps
				// for timing in the log.
				Log.d(this.getClass().getName(), "Before Public Schedule Download.");
				Uri.Builder uri = Uri.parse(ExceptionHandlingRemoteDataService.PUBLIC_SCHEDULE_URI)
						.buildUpon();
				// A missing "companyLocationId" array throws in the loop, and the error is
				// reported through setError.
				long[] companyLocationIdArray = args
						.getLongArray("companyLocationId");
				for (long companyLocationId : companyLocationIdArray) {
					// The same parameter repeats once per id. Example: ids 3 and 7 give
					// "companyLocationID=3&companyLocationID=7".
					uri.appendQueryParameter("companyLocationID", companyLocationId + "");
				}

				String publicSchedulesJSONString = mobileAppGetExecute(uri.toString(),args.getString("tdsUser"));
				Log.d(this.getClass().getName(), "After Public Schedule Download.");
				if (publicSchedulesJSONString != null
						&& !publicSchedulesJSONString.equals("")) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						publicSchedulesDdlResultSet = mapper.readValue(
								publicSchedulesJSONString,
								PublicSchedule[].class);
						Log.d(this.getClass().getName(), "After Public Schedule Decode.");
					} catch (JsonMappingException e) {
						// Decode failures are reported as connection errors, not fatal ones.
						throw new ServerConnectionException(e);
					} catch (JsonParseException e) {
						throw new ServerConnectionException(e);
					} catch (IOException e) {
						throw new ServerConnectionException(e);
					}
				}
			} catch (Exception x) {
				setError(x);
			}

		} else {
			setError(new NetworkNotConnectedException(
					"No network connection available."));
		}
		return publicSchedulesDdlResultSet;
	}
}
