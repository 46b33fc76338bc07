/*
 * Base class for Runnable services that fetch JSON over HTTP GET and keep the outcome in an error
 * field instead of throwing. Subclasses clear the error with setError(null), check
 * networkIsConnected, call maybeSetCookieManager and then mobileAppGetExecute, and store any
 * exception with setError; the listener or caller then reads it through getError and the
 * has*Exception checks. The static dateKey and mobileKey are shared by all instances: the first
 * request made with a user fetches the server time, derives a key from it, and appends that key as
 * a "key" query parameter. When a request with a user gets a 403, the key is rebuilt and the
 * request is retried once.
 */
package dorlaren.megabus.mobile.services.remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;

import dorlaren.android.backend.remote.AESEncryptor;
import dorlaren.android.backend.remote.FatalException;
import dorlaren.android.backend.remote.HTTPForbiddenAccessException;
import dorlaren.android.backend.remote.NetworkNotConnectedException;
import dorlaren.android.backend.remote.PasswordExpiredException;
import dorlaren.android.backend.remote.ServerConnectionException;

public abstract class ExceptionHandlingRemoteDataService implements Runnable {

	/**
	 * The base URL comes from the system property "forecasting.base.url" when it is set. The
	 * endpoint constants below are built from it once, at class initialization, so the property
	 * must be set before this class loads.
	 */
	public static final String SERVER_BASE_URL = System.getProperty("forecasting.base.url", "https://forecasting.example/forecasting-services");
	public static final String MEGA_BUS_LOCATIONS_URI = SERVER_BASE_URL
			+ "/megabuslocations.ws";
	public static final String CLIENT_LOCATIONS_URI = SERVER_BASE_URL
			+ "/companyclientlocations.ws";
	public static final String CONFIGURED_TRIP_STATUS_URI = SERVER_BASE_URL
			+ "/configuredTripStatus24Hour.ws";
	public static final String PUBLIC_SCHEDULE_URI = SERVER_BASE_URL
			+ "/mobile/publicSchedules/json";
	public static final String SERVER_TIME_URI = SERVER_BASE_URL + "/gettime.do";
	
	public static final int AUTHORIZATION_EXCEPTION = 55;
	public static final int NO_NETWORK_EXCEPTION = 56;
	public static final int SERVER_CONNECTION_EXCEPTION = 57;
	public static final int FATAL_EXCEPTION = 58;
	
	/**
	 * Both values are in milliseconds and apply to every connection, including the retry: 15 s to
	 * connect and 10 s to read.
	 */
	protected static final int SERVER_CONNECT_TIMEOUT = 15000;
	protected static final int SERVER_READ_TIMEOUT = 10000;
	
	/**
	 * Holds the last failure of this instance. Subclasses reset it at the start of run, so a stale
	 * error cannot leak into the next run.
	 */
	private Throwable error = null;

	/**
	 * Installed once as the process-wide default CookieHandler, so cookies persist across every
	 * HttpURLConnection made afterwards, including those from other classes.
	 */
	private static CookieManager cookieManager = null;
	
	public static void maybeSetCookieManager() {
		if (cookieManager == null) {
			cookieManager = new CookieManager();
			CookieHandler.setDefault(cookieManager);
		}
	}
	protected Context context;
	/**
	 * These are static and cached until a 403 clears dateKey. mobileKey is derived from the user
	 * of the first keyed call, so later calls reuse it even if they pass a different user.
	 */
	private static String dateKey;
	private static String mobileKey;

	/**
	 * @param context
	 *            the context to retrieve data
	 */
	public ExceptionHandlingRemoteDataService(Context context) {
		this.context = context;
	}

	/**
	 * @return true on fatal error
	 */
	public boolean hasFatalException() {
		// Any error other than a ServerConnectionException (or a subclass of it) counts as fatal.
		// That includes network-not-connected and forbidden errors.
		return (error != null && !(error instanceof ServerConnectionException));
	}

	/**
	 * @return true on Authorization error
	 */
	public boolean hasAuthorizationException() {
		return (error != null && error instanceof HTTPForbiddenAccessException);
	}

	/**
	 * @return true on network not connected exception
	 */
	public boolean hasNetworkNotConnectedException() {
		return (error != null && error instanceof NetworkNotConnectedException);
	}
	
	private void enableHttpResponseCache() {
	}

	/**
	 * @return true on password expired exception
	 */
	public boolean hasPasswordExpiredException() {
		return (error != null && error instanceof PasswordExpiredException);
	}

	/**
	 * @return the error that occurred during execution or null if the
	 *         execution was successful
	 */
	public Throwable getError() {
		return error;
	}

	/**
	 * @param error
	 *            the error that occurred during execution or null if the
	 *            execution was successful
	 */
	public void setError(Throwable error) {
		this.error = error;
	}
	/**
	 * @return True if the device's active network is connected, false if not
	 */
	protected boolean networkIsConnected() {
		boolean connected = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when no network is active, which is treated as
		// disconnected.
		connected = (networkInfo != null) && networkInfo.isConnected();

		return connected;
	}
	private String getConnectionResponseBodyAsString(HttpURLConnection con)
	throws IllegalStateException, IOException {
// Lines are joined without separators, which preserves JSON content but drops newlines. The reader
// is closed in finally even when reading fails.
StringBuilder jsonText = new StringBuilder();

BufferedReader reader = null;
	try {
		InputStream inputStream = con.getInputStream();
		
		InputStreamReader inputStreamReader = new InputStreamReader(
				inputStream);
		reader = new BufferedReader(inputStreamReader, 4096);
		String line = null;
		while ((line = reader.readLine()) != null) {
			jsonText.append(line);
		}
	}finally{
		if(reader !=null ) {
			reader.close();
		}
	}
	return jsonText.toString();
}

private String getDateKey(String user) throws FatalException, ServerConnectionException {
	if(dateKey==null){
		
		try {
			
			// A null user is passed so that no key is appended, which keeps this call from
			// recursing back into getDateKey.
			dateKey = mobileAppGetExecute(SERVER_TIME_URI,null);
			
			mobileKey = AESEncryptor.getEncryptedKey(user,dateKey);
		} catch (IOException e) {
			e.printStackTrace();
			// Every failure here is wrapped as a FatalException, including a 403 from the time
			// endpoint.
			throw new FatalException(e);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			throw new FatalException(e);
		} catch (HTTPForbiddenAccessException e) {
			e.printStackTrace();
			throw new FatalException(e);
		}
			
	
	}
	return dateKey;
}
protected String mobileAppGetExecute(String uriString, String user) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException {
	String results = null;
	try {
		String keyedUriString = uriString;
		// For example, "…/companyclientlocations.ws?companyID=5" becomes "…?companyID=5&key=K",
		// while a URI without '?' gets "?key=K".
		if(user!=null){
			if(mobileKey==null){
				getDateKey(user);
			}
			if(uriString.indexOf('?')!=-1){
				keyedUriString+="&key="+mobileKey;
			}else{
				keyedUriString+="?key="+mobileKey;
			}
		}
		HttpURLConnection connection =(HttpURLConnection) new URL(keyedUriString).openConnection();
		connection.setReadTimeout(SERVER_READ_TIMEOUT);
		connection.setConnectTimeout(SERVER_CONNECT_TIMEOUT);
		connection.setRequestMethod("GET");
		connection.setDoInput(true);
		connection.connect();

		int statusCode = connection.getResponseCode();

		if(statusCode==HttpURLConnection.HTTP_OK){
			results = getConnectionResponseBodyAsString(connection);
		} else
			if(statusCode==HttpURLConnection.HTTP_FORBIDDEN){
			if(user==null){
				throw new HTTPForbiddenAccessException();
			}else{
				// The key may have expired, fetch a new one and retry once
				dateKey=null;
				getDateKey(user);
				String uriString2 = uriString + (uriString.indexOf('?')!=-1 ? "&key=" : "?key=")+mobileKey;
				
				HttpURLConnection connection2 =(HttpURLConnection) new URL(uriString2).openConnection();
				connection2.setReadTimeout(SERVER_READ_TIMEOUT);
				connection2.setConnectTimeout(SERVER_CONNECT_TIMEOUT);
				connection2.setRequestMethod("GET");
				connection2.setDoInput(true);
				connection2.connect();
				int statusCode2 = connection2.getResponseCode();
				if(statusCode2==HttpURLConnection.HTTP_OK){
					results = getConnectionResponseBodyAsString(connection2);

				}else {
					if(statusCode2==HttpURLConnection.HTTP_FORBIDDEN) {
						throw new HTTPForbiddenAccessException();
					}else{
						throw new ServerConnectionException(new RuntimeException("Bad Status code returned from server, code = "  +statusCode2));
					}
				}
				
			}
		} else {
			// Any status other than 200 or 403 becomes a ServerConnectionException, which
			// hasFatalException treats as non-fatal.
			throw new ServerConnectionException("Bad Status code returned from server, code = "  + statusCode);
		}
	} catch (MalformedURLException e) {
		e.printStackTrace();
		throw new FatalException(e);
	} catch (IOException e) {
		e.printStackTrace();
		throw new ServerConnectionException(e);
	}
	return results;
}
}
