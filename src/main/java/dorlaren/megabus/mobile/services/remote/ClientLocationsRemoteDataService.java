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
import dorlaren.megabus.mobile.domain.remote.ClientLocation;

/**
 * Fetches the client locations for one company and reports the array, or the failure, to its
 * listener.
 */
public class ClientLocationsRemoteDataService extends ExceptionHandlingRemoteDataService {

	private Bundle args;
	private ClientLocationsDataLoaderListener listener;

	// ClientLocations data loader listener interface used to indicate when the data has been loaded or an error has ocurred
	public interface ClientLocationsDataLoaderListener {
		void clientLocationsLoaded(ClientLocation[] clientLocationsDdlResultSet);
		void clientLocationsLoadFailed(ClientLocationsRemoteDataService dataService);
	}

	/**
	 * This constructor gets the Application context and initializes members
	 * 
	 * @param context the Application context
	 * @param listener  the ClientLocationsDataLoaderListener to call to indicate when the ClientLocaitons have been loaded or an error has occurred     
	 * @param args the Bundle with the arguments for loading the ClientLocations
	 */
	public ClientLocationsRemoteDataService(Context context, ClientLocationsDataLoaderListener listener, Bundle args) {
		super(context);
		
		this.args = args;
		this.listener = listener;
	}
	
	/**
	 *  Loads the ClientLocations DDL result set data in the context thread used to create this object
	 */
	@Override
	public void run() {
		// Clear any earlier error so that a rerun of the same instance reports only this run's
		// outcome.
		setError(null);
		ClientLocation[] clientLocationsDdlResultSet = loadData();

		// A null result with no error is still a success: an empty response body reaches the
		// listener as null.
		if (getError() == null) {
			listener.clientLocationsLoaded(clientLocationsDdlResultSet);
		} else {
			listener.clientLocationsLoadFailed(this);
		}
	}
	
	/**
	 * @return the array of ClientLocations loaded from the server, or null on error or an empty response
	 */
	protected ClientLocation[] loadData() {
		ClientLocation[] clientLocationsDdlResultSet = null;
		
		// Check to see if we even have network access
		if (networkIsConnected()) {
			try {
				// Try to download the file and decode the JSON string we get back
				maybeSetCookieManager();
				Uri.Builder uri = Uri.parse(ExceptionHandlingRemoteDataService.CLIENT_LOCATIONS_URI)
						.buildUpon();
				// A missing "companyId" key yields 0. The value is sent as the query parameter
				// "companyID".
				uri.appendQueryParameter("companyID",args.getLong("companyId")+""); 
				uri.appendQueryParameter("applicationID", args.getString("applicationID"));

				// With a null "tdsUser", no key is appended to the request.
				String clientLocationsJSONString = mobileAppGetExecute(uri.toString(),args.getString("tdsUser"));
				if (clientLocationsJSONString != null && !clientLocationsJSONString.equals("")) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						clientLocationsDdlResultSet = mapper.readValue(clientLocationsJSONString,
								ClientLocation[].class);
					} catch (JsonMappingException e) {
						// Decode failures become ServerConnectionException, so hasFatalException()
						// reports false for them.
						throw new ServerConnectionException(e);
					} catch (JsonParseException e) {
						throw new ServerConnectionException(e);
					} catch (IOException e) {
						throw new ServerConnectionException(e);
					}
				}
			} catch (Exception x) {
				// Catches everything thrown above, including runtime errors from missing
				// arguments, so run() always reaches the listener.
				setError(x);
			}

		} else {
			setError(new NetworkNotConnectedException("No network connection available."));
		}
		return clientLocationsDdlResultSet;
	}

}
