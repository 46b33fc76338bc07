package dorlaren.megabus.mobile.services.remote;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

import dorlaren.android.backend.remote.NetworkNotConnectedException;
import dorlaren.android.backend.remote.ServerConnectionException;

/**
 * Fetches the list of location ids and reports them as a long array.
 */
public class MegaBusCompanyLocationsRemoteDataService extends ExceptionHandlingRemoteDataService {

	private Bundle args;
	private MegaBusCompanyLocationsDataLoaderListener listener;

	// MegaBusCompanyLocations data loader listener interface used to indicate when the data has been loaded or an error has ocurred
	public interface MegaBusCompanyLocationsDataLoaderListener {
		void megaBusCompanyLocationsLoaded(long[] megaBusCompanyLocationsDdlResultSet);
		void megaBusCompanyLocationsLoadFailed(MegaBusCompanyLocationsRemoteDataService dataService);
	}

	/**
	 * This constructor gets the Application context and initializes members
	 * 
	 * @param context the Application context
	 * @param listener  the MegaBusCompanyLocationsDataLoaderListener to call to indicate when the MegaBusCompanyLocaitons have been loaded or an error has occurred     
	 * @param args the Bundle with the arguments for loading the MegaBusCompanyLocations
	 */
	public MegaBusCompanyLocationsRemoteDataService(Context context, MegaBusCompanyLocationsDataLoaderListener listener, Bundle args) {
		
		super(context);
		this.args = args;
		this.listener = listener;
	}
	
	/**
	 *  Loads the MegaBusCompanyLocations DDL result set data in the context thread used to create this object
	 */
	@Override
	public void run() {
		setError(null);
		long[] megaBusCompanyLocationsDdlResultSet = loadData();

		if (getError() == null) {
			listener.megaBusCompanyLocationsLoaded(megaBusCompanyLocationsDdlResultSet);
		} else {
			listener.megaBusCompanyLocationsLoadFailed(this);
		}
	}
	
	/**
	 * @return the array of MegaBusCompanyLocation ids loaded from the server, or null on error or an empty response
	 */
	protected long[] loadData() {
		long[] megaBusCompanyLocationsDdlResultSet = null;
		
		// Check to see if we even have network access
		if (networkIsConnected()) {
			try {
				// Try to download the file and decode the JSON string we get back
				maybeSetCookieManager();
				// No query parameters are added here; only the key, if a user is given, is
				// appended.
				Uri.Builder uri = Uri.parse(ExceptionHandlingRemoteDataService.MEGA_BUS_LOCATIONS_URI)
						.buildUpon();
				
				String megaBusCompanyLocationsJSONString = mobileAppGetExecute(uri.toString(),args.getString("tdsUser"));
				// An empty body gives a null array with no error, which the listener receives as
				// success.
				if (megaBusCompanyLocationsJSONString != null && !megaBusCompanyLocationsJSONString.equals("")) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						// Expects a JSON array of numbers. Any other shape is reported as a
						// ServerConnectionException.
						megaBusCompanyLocationsDdlResultSet = mapper.readValue(megaBusCompanyLocationsJSONString,long[].class);
					} catch (JsonMappingException e) {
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
			setError(new NetworkNotConnectedException("No network connection available."));
		}
		return megaBusCompanyLocationsDdlResultSet;
	}

}
