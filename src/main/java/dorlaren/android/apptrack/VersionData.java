/*
 * Asks the server which app version a bundle identifier requires and turns the JSON reply into a
 * RequiredVersion. Requests go through internalExecute, which issues a GET with fixed timeouts
 * and, when a device id is given, appends a key query parameter. getDateKey supplies that key: it
 * fetches the server time once, holds it in static fields with the moment of the fetch, and passes
 * it with the device id to AESEncryptor. The cached keys are shared by every call for the life of
 * the process. They are refreshed only after a 403 reply, and only once the cached time is old
 * enough.
 */
package dorlaren.android.apptrack;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.android.backend.remote.AESEncryptor;
import dorlaren.android.backend.remote.FatalException;
import dorlaren.android.backend.remote.HTTPForbiddenAccessException;
import dorlaren.android.backend.remote.ServerConnectionException;

/**
 * Class for retrieving the required app version from the server
 */
public class VersionData {
	public static final String BASE_URL = System.getProperty("portal.base.url", "https://portal.vendor.example/");
	public static final String SERVER_TIME_URI = BASE_URL
			+ "forecasting/gettime.do";
	public static final String REQUIRED_VERSION_URL = BASE_URL
			+ "app-track-webapp/appdata/requiredVersion.mws?";

	protected static final int SERVER_CONNECT_TIMEOUT = 40000; // 40 seconds
	protected static final int SERVER_READ_TIMEOUT = 1000 * 60; // 1 minute

	/**
	 * Local time at which the date key was requested; the 403 path measures the key's age from
	 * this moment.
	 */
	private static Date dateKeyDate;
	private static String dateKey;
	/**
	 * Appended as the key parameter to every request made with a device id; only getDateKey sets
	 * it.
	 */
	private static String mobileKey;

	/*
	 * Fetches the server time, caches it as the date key and derives the
	 * encrypted mobile key from it and the given device id.
	 * 
	 * @param dID
	 * 
	 * @return the cached date key
	 */
	private static String getDateKey(final String dID) throws FatalException,
			ServerConnectionException {
		// Only the first call, or one after the 403 path cleared dateKey, reaches the server;
		// later calls return the cached value.
		if (dateKey == null) {
			dateKeyDate = new Date();
			try {
				// Passing a null device id keeps this request free of the key parameter, so
				// fetching the time never recurses back into getDateKey.
				dateKey = internalExecute(SERVER_TIME_URI, null);
				mobileKey = AESEncryptor.getEncryptedKey(dID, dateKey);
			} catch (IOException e) {
				e.printStackTrace();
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

	private static String getConnectionResponseBodyAsString(
			final HttpURLConnection input) throws IllegalStateException,
			IOException {
		final StringBuilder contents = new StringBuilder();
		BufferedReader breader = null;
		try {
			breader = new BufferedReader(new InputStreamReader(
					input.getInputStream()), 4096);

			String line;
			// readLine drops line terminators, so a multi-line body comes back joined into one
			// line with no separators.
			while ((line = breader.readLine()) != null) {
				contents.append(line);
			}
		} finally {
			if (breader != null)
				breader.close();
		}
		return contents.toString();
	}

	private static String internalExecute(final String uri,
			final String dID) throws HTTPForbiddenAccessException,
			FatalException, ServerConnectionException {

		String response = null;
		try {
			String executeURI = uri;
			// The key is joined with '&', so a uri passed together with a device id must already
			// hold a query string.
			if (dID != null) {
				if (mobileKey == null)
					getDateKey(dID);
				executeURI = uri + "&key=" + mobileKey;
			}
			URL url = new URL(executeURI);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(SERVER_READ_TIMEOUT); // milliseconds
			conn.setConnectTimeout(SERVER_CONNECT_TIMEOUT); // milliseconds
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();

			final int statusCode = conn.getResponseCode();

			switch (statusCode) {
			case HttpURLConnection.HTTP_OK:
				response = getConnectionResponseBodyAsString(conn);
				break;
			case HttpURLConnection.HTTP_FORBIDDEN:
				Date reExecuteDate = new Date();
				// Retry with a fresh key only when the current one is older
				// than 2000000 ms
				if (dID == null)
					throw new ServerConnectionException(new RuntimeException(
							"Bad Status code returned from server, code = "
									+ statusCode));
				// 2000000 ms is about 33 minutes. A 403 ten minutes after the key was fetched is
				// thrown as is, while one after an hour clears the date key, fetches a new one and
				// repeats the request once.
				if ((reExecuteDate.getTime() - dateKeyDate.getTime()) > 2000000) {
					dateKey = null;
					getDateKey(dID);
					executeURI = uri + "&key=" + mobileKey;

					url = new URL(executeURI);
					conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(SERVER_READ_TIMEOUT); // milliseconds
					conn.setConnectTimeout(SERVER_CONNECT_TIMEOUT); // milliseconds
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					conn.connect();

					final int statusCode2 = conn.getResponseCode();

					// A second 403 with the fresh key is thrown and not retried again.
					switch (statusCode2) {
					case HttpURLConnection.HTTP_OK:
						response = getConnectionResponseBodyAsString(conn);
						break;
					case HttpURLConnection.HTTP_FORBIDDEN:
						throw new HTTPForbiddenAccessException();
					default:
						throw new ServerConnectionException(
								new RuntimeException(
										"Bad Status code returned from server, code = "
												+ statusCode2));
					}
				} else {
					throw new HTTPForbiddenAccessException();
				}

				break;
			default:
				throw new ServerConnectionException(
						"Bad Status code returned from server, code = "
								+ statusCode);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new FatalException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServerConnectionException(e);
		}

		return response;
	}

	/**
	 * Returns null when the body is null or empty. A body that is not JSON becomes
	 * ServerConnectionException, while a missing field makes getString throw JSONException to the
	 * caller.
	 */
	public static RequiredVersion getRequiredVersion(String bundleIdentifier,
			String dID) throws FatalException, ServerConnectionException,
			HTTPForbiddenAccessException, JSONException {
		// The base url already ends in '?', and the bundle identifier is added as an encoded query
		// parameter, which also gives internalExecute the query it joins the key onto.
		Uri.Builder builtUri = Uri.parse(REQUIRED_VERSION_URL).buildUpon();
		builtUri.appendQueryParameter("bundleIdentifier", bundleIdentifier);
		String jsonData = internalExecute(builtUri.toString(), dID);

		RequiredVersion requiredVersion = null;
		if (jsonData != null && !jsonData.equals("")) {
			JSONObject data = null;
			try {
				data = new JSONObject(jsonData);
			} catch (JSONException e) {
				throw new ServerConnectionException(e);
			}
			requiredVersion = new RequiredVersion();
			requiredVersion.setBundleIdentifier(data
					.getString("bundleIdentifier"));
			requiredVersion.setRequiredVersion(data
					.getString("requiredVersion"));
			requiredVersion.setPlatform(data.getString("platform"));
			requiredVersion
					.setRequiredMessage(data.getString("requiredMessage"));
			requiredVersion.setCurrentVersion(data.getString("currentVersion"));
		}
		return requiredVersion;
	}

}
