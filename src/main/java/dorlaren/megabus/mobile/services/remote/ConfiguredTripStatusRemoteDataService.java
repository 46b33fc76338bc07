package dorlaren.megabus.mobile.services.remote;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.util.Locale;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

import dorlaren.android.backend.remote.NetworkNotConnectedException;
import dorlaren.android.backend.remote.ServerConnectionException;
import dorlaren.android.publicschedule.domain.ConfiguredTripStatus;

/**
 * Fetches the status of one configured trip and returns it to the listener together with the
 * caller's "uniqueId".
 */
public class ConfiguredTripStatusRemoteDataService extends
		ExceptionHandlingRemoteDataService {

	protected Bundle args;
	private ConfiguredTripStatusDataLoaderListener listener;

	// ConfiguredTripStatus data loader listener interface used to indicate when the
	// data has been loaded or an error has occurred
	public interface ConfiguredTripStatusDataLoaderListener {
		void configuredTripStatusLoaded(ConfiguredTripStatus loadConfiguredTripStatus,int index);

		void configuredTripStatusLoadFailed(
				ConfiguredTripStatusRemoteDataService dataService);
	}

	/**
	 * This constructor gets the Application and context initializes members
	 * 
	 * @param context
	 *            the Application context
	 * @param listener
	 *            the ConfiguredTripStatusDataLoaderListener to call to indicate when the ConfiguredTripStatus has been loaded or an error has occurred
	 * @param args
	 *            the Bundle with the arguments for loading the
	 *            ConfiguredTripStatus
	 */
	public ConfiguredTripStatusRemoteDataService(Context context,
			ConfiguredTripStatusDataLoaderListener listener, Bundle args) {

		super(context);
		this.args = args;
		this.listener = listener;
	}

	/**
	 * Loads the ConfiguredTripStatus and calls the corresponding method in it
	 * listener depending on whether the ConfiguredTripStatus load was
	 * successful or resulted in an error
	 */
	@Override
	public void run() {
		setError(null);
		ConfiguredTripStatus configuredTripStatus = loadData();
		if (getError() == null) {
			// "uniqueId" lets the listener match the result to its request. It is read only on
			// success, and a missing key gives 0.
			listener.configuredTripStatusLoaded(configuredTripStatus,args.getInt("uniqueId"));
		} else {
			listener.configuredTripStatusLoadFailed(this);
		}
	}

	/**
	 * @return the ConfiguredTripStatus loaded from the server, or null on
	 *         error or an empty response
	 */
	protected ConfiguredTripStatus loadData() {
		ConfiguredTripStatus configuredTripStatus = null;
		// Check to see if we even have network access
		if (networkIsConnected()) {
			try {
				// Try to download the file and decode the JSON string we get
				// back
				maybeSetCookieManager();
				Uri.Builder uri = Uri.parse(ExceptionHandlingRemoteDataService.CONFIGURED_TRIP_STATUS_URI)
						.buildUpon();
				uri.appendQueryParameter("departureStopExternalId",
						args.getLong("departureStopExternalId")+"");
				uri.appendQueryParameter("destinationStopExternalId",
						args.getLong("destinationStopExternalId")+"");
				uri.appendQueryParameter("departureTime",
						args.getString("departureTime"));
				// The server's "serviceDate" parameter is filled from the "departureDate"
				// argument.
				uri.appendQueryParameter("serviceDate",
						args.getString("departureDate"));
				// Only the language part of the default locale is sent, e.g. "en" for en_US.
				uri.appendQueryParameter("locale", Locale.getDefault()
						.getLanguage());
				uri.appendQueryParameter("source", "mobile");

				String configuredTripStatusJSONString = mobileAppGetExecute(
						uri.toString(),args.getString("tdsUser"));

				// A null or empty body leaves the status null without setting an error, and the
				// listener is then called with null.
				if (configuredTripStatusJSONString != null
						&& !configuredTripStatusJSONString.equals("")) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						configuredTripStatus = mapper.readValue(
								configuredTripStatusJSONString,
								ConfiguredTripStatus.class);
					} catch (JsonMappingException e) {
						// Decode failures count as connection errors rather than fatal ones; see
						// hasFatalException().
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
		return configuredTripStatus;
	}
}
