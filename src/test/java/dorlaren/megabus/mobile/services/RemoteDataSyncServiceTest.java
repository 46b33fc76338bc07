/*
 * Creates RemoteDataSyncService with Robolectric and sends it requests through its Messenger. Each
 * request is a Message whose what is a request code and whose data Bundle holds the arguments; the
 * test then waits through AppHost for the answering broadcast. Before each test the server serves
 * AppHost.DATA with a 09:00 clock, and after it the server is stopped. The tests cover locations,
 * schedules, stops, trip status and saved trips, then key renewal, error codes and the version
 * check.
 */
package dorlaren.megabus.mobile.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.Date;

import dorlaren.android.apptrack.RequiredVersion;
import dorlaren.android.apptrack.VersionCheckAsyncLoader;
import dorlaren.android.apptrack.VersionData;
import dorlaren.android.backend.remote.HTTPForbiddenAccessException;
import dorlaren.android.publicschedule.domain.ConfiguredTripStatus;
import dorlaren.android.publicschedule.domain.gtfs.Stop;
import dorlaren.megabus.mobile.AppHost;
import dorlaren.megabus.mobile.domain.remote.ClientLocation;
import dorlaren.megabus.mobile.domain.remote.UserDefinedTrip;

/**
 * Each request code through RemoteDataSyncService, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDataSyncServiceTest {
	/**
	 * Prefix of the broadcast actions awaited here; each action is this prefix plus a name such as
	 * SAVE_TRIP_COMPLETE_INTENT.
	 */
	private static final String SERVICES = "dorlaren.megabus.mobile.tds.backend.services.";

	private Messenger messenger;

	@Before
	public void bind() throws Exception {
		AppHost.serve(AppHost.DATA, AppHost.todayAt(9, 0));
		RemoteDataSyncService service = Robolectric.buildService(RemoteDataSyncService.class).create().get();
		// onBind is called directly with a null intent, and the binder it returns is a LocalBinder
		// that hands out the service's Messenger.
		messenger = ((RemoteDataSyncService.LocalBinder) service.onBind(null)).getMessenger();
	}

	@After
	public void stop() {
		AppHost.stopServer();
	}

	/**
	 * Sends one request and returns the intent AppHost.awaitBroadcast gives back for the listed
	 * actions. Listing an error action too lets a failure come back as an intent whose action or
	 * errorCode the test can check.
	 */
	private Intent request(int what, Bundle data, String... actions) throws Exception {
		Message msg = Message.obtain();
		msg.what = what;
		msg.setData(data);
		messenger.send(msg);
		return AppHost.awaitBroadcast(actions);
	}

	private static Bundle user() {
		Bundle data = new Bundle();
		// The served data knows "mobileapp". When that name is replaced in the data, the same
		// request gets errorCode 55.
		data.putString("tdsUser", "mobileapp");
		return data;
	}

	private Intent loadCompanyLocations() throws Exception {
		return request(15, user(), SERVICES + "MEGA_BUS_COMPANY_LOCATIONS_LOAD_COMPLETE_INTENT",
				SERVICES + "MEGA_BUS_COMPANY_LOCATIONS_LOAD_ERROR_INTENT");
	}

	@Test
	public void companyLocations() throws Exception {
		assertArrayEquals(new long[] { 10, 20 }, loadCompanyLocations().getLongArrayExtra("megaBusCompanyLocations"));
	}

	@Test
	public void clientLocationsOfACompany() throws Exception {
		Bundle data = user();
		data.putLong("companyId", 10);
		data.putString("applicationID", "mobile");
		Parcelable[] locations = request(11, data, SERVICES + "CLIENT_LOCATIONS_LOAD_COMPLETE_INTENT")
				.getParcelableArrayExtra("clientLocations");
		assertEquals(2, locations.length);
		assertEquals("Milwaukee office", ((ClientLocation) locations[1]).getName());
	}

	@Test
	public void publicSchedulesLoadThenAnswerScheduleNamesAndStops() throws Exception {
		Bundle data = user();
		data.putLongArray("companyLocationId", new long[] { 10, 20 });
		// Code 1 loads the schedules of both company locations. The error action is listed too, so
		// a failed load shows up in the action assertion.
		Intent loaded = request(1, data, SERVICES + "PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT", SERVICES + "PUBLIC_SCHEDULE_LOAD_ERROR_INTENT");
		assertEquals(SERVICES + "PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT", loaded.getAction());

		Bundle names = new Bundle();
		dorlaren.android.publicschedule.ScheduledServiceStopFilters filters = new dorlaren.android.publicschedule.ScheduledServiceStopFilters();
		// Code 8 takes a ScheduledServiceStopFilters holding today's date as MM/dd/yyyy. It
		// answers on the same load-complete action with six schedule names.
		filters.setDepartureDate(new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
		names.putParcelable("scheduledServiceStopFilters", filters);
		assertEquals(6, request(8, names, SERVICES + "PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT").getStringArrayExtra("scheduleNames").length);

		Bundle stops = new Bundle();
		// Code 16 loads stops by id, and the cityState sent is handed back in the answer.
		stops.putLongArray("stopIds", new long[] { 2001 });
		stops.putString("cityState", "Indianapolis, IN");
		Intent stopsLoaded = request(16, stops, SERVICES + "STOP_LOAD_COMPLETE_INTENT");
		assertEquals("Indianapolis, IN", stopsLoaded.getStringExtra("cityState"));
		assertEquals("Illinois Street entrance, under the train shed.",
				((Stop) stopsLoaded.getParcelableArrayExtra("stops")[0]).getDirections());
	}

	/**
	 * Code 2 asks for a trip's status by departure and destination stop, time and today's ISO
	 * date. uniqueId 3 comes back unchanged, and a time with no trip gives a null status.
	 */
	private ConfiguredTripStatus tripStatus(long from, long to, String time) throws Exception {
		Bundle data = user();
		data.putInt("uniqueId", 3);
		data.putLong("departureStopExternalId", from);
		data.putLong("destinationStopExternalId", to);
		data.putString("departureTime", time);
		data.putString("departureDate", java.time.LocalDate.now().toString());
		Intent intent = request(2, data, SERVICES + "CONFIGURED_TRIP_STATUS_LOAD_COMPLETE_INTENT");
		assertEquals(3, intent.getIntExtra("uniqueId", -1));
		return intent.getParcelableExtra("configuredTripStatus");
	}

	@Test
	public void tripStatusOfARunningTripHasItsCoach() throws Exception {
		ConfiguredTripStatus status = tripStatus(1001, 1002, "08:00");
		assertEquals("Departed", status.getGlobalStatusText());
		assertEquals("#1565C0", status.getGlobalStatusTextColor());
		assertEquals("Arrives 09:30 AM", status.getDestinationDisplayStatus());
		// 60 of the 90 minutes to Milwaukee, heading north-north-west
		assertEquals(41.8786 + (43.0345 - 41.8786) * 2 / 3, status.getCoachPosition().getLatitude(), 1e-4);
		assertTrue(status.getCoachPosition().getCourse() > 330);
		assertEquals("Coach 4101", status.getCoachPosition().getName());
		assertEquals(41.8786, status.getCoachPosition().getVehiclePath().get(0).getLat(), 1e-4);
	}

	@Test
	public void tripStatusFollowsTheServerClockTheDelayAndTheAlerts() throws Exception {
		// At 09:00 the 15:00 trip has not left, so it carries the delay and the alert but no coach
		// position.
		ConfiguredTripStatus status = tripStatus(1001, 1007, "15:00");
		assertEquals("Delayed 15 min", status.getGlobalStatusText());
		assertEquals("Road work on I-94 near Kalamazoo: expect delays.", status.getGlobalServiceAlertText());
		assertEquals("Departs 03:15 PM", status.getDepartureDisplayStatus());
		assertNull(status.getCoachPosition());

		status = tripStatus(2001, 1001, "07:00");
		assertEquals("Departed", status.getGlobalStatusText());
		assertEquals("Arrives 09:30 AM", status.getDestinationDisplayStatus());
		assertEquals("Arrived", tripStatus(1005, 1004, "07:00").getGlobalStatusText());
		// A 14:00 trip is still ahead of the 09:00 clock, so it reads On time.
		assertEquals("On time", tripStatus(1001, 1002, "14:00").getGlobalStatusText());
		// the overnight trip leaves Madison at 01:30 the next day: asked for today, it started yesterday
		assertEquals("Arrived", tripStatus(1003, 1004, "01:30").getGlobalStatusText());
		// No trip leaves stop 1001 at 08:01, so no status comes back.
		assertNull(tripStatus(1001, 1002, "08:01"));
	}

	/**
	 * Copies element by element because the extra is a Parcelable[], which cannot be cast to
	 * UserDefinedTrip[]. arraycopy checks each element's type and throws ArrayStoreException on a
	 * mismatch.
	 */
	private UserDefinedTrip[] trips(Intent intent) {
		Parcelable[] parcelables = intent.getParcelableArrayExtra("savedTrips");
		UserDefinedTrip[] trips = new UserDefinedTrip[parcelables.length];
		System.arraycopy(parcelables, 0, trips, 0, parcelables.length);
		return trips;
	}

	/**
	 * Code 13 saves a trip for a client and answers with its offset in that client's list.
	 */
	private Intent save(long clientId, String departureCityState) throws Exception {
		Bundle data = new Bundle();
		data.putLong("clientId", clientId);
		data.putParcelable("userDefinedTrip", new UserDefinedTrip("12/15/2026", departureCityState, null, "Milwaukee, WI", null, null, "08:00 AM"));
		return request(13, data, SERVICES + "SAVE_TRIP_COMPLETE_INTENT");
	}

	@Test
	public void savedTripsAreKeptPerClientSavedOnceAndDeletedByOffset() throws Exception {
		assertEquals(0, save(7, "Chicago, IL").getIntExtra("savedTripOffset", -1));
		// Saving an equal trip again keeps offset 0 and a single trip.
		Intent again = save(7, "Chicago, IL");
		assertEquals(0, again.getIntExtra("savedTripOffset", -1));
		assertEquals(1, trips(again).length);
		// the trip's hash is odd, which is no file descriptor
		assertFalse(again.hasFileDescriptors());
		assertEquals(1, save(7, "Madison, WI").getIntExtra("savedTripOffset", -1));

		Bundle delete = new Bundle();
		delete.putLong("clientId", 7);
		delete.putInt("offset", 0);
		// Code 14 deletes by offset: removing 0 from [Chicago, Madison] leaves Madison alone.
		UserDefinedTrip[] left = trips(request(14, delete, SERVICES + "DELETE_TRIP_COMPLETE_INTENT"));
		assertEquals(1, left.length);
		assertEquals("Madison, WI", left[0].getDepartureCityState());

		Bundle load = new Bundle();
		load.putLong("clientId", 7);
		// Code 12 loads a client's trips. Client 8 has none, and deleting from its empty list
		// gives errorCode 58.
		assertEquals("Madison, WI", trips(request(12, load, SERVICES + "SAVED_TRIPS_LOAD_COMPLETE_INTENT"))[0].getDepartureCityState());
		load.putLong("clientId", 8);
		assertEquals(0, trips(request(12, load, SERVICES + "SAVED_TRIPS_LOAD_COMPLETE_INTENT")).length);
		delete.putLong("clientId", 8);
		assertEquals(58, request(14, delete, SERVICES + "DELETE_TRIP_ERROR_INTENT").getIntExtra("errorCode", 0));
	}

	@Test
	public void aStaleKeyIsRenewedOnceAndFailuresMapToTheirCodes() throws Exception {
		loadCompanyLocations();
		// a restarted server no longer knows the app's key: the request is repeated with a new one
		AppHost.restartServer(AppHost.DATA, Clock.systemDefaultZone());
		assertNotNull(loadCompanyLocations().getLongArrayExtra("megaBusCompanyLocations"));

		File strangers = File.createTempFile("strangers", ".json");
		Files.write(strangers.toPath(), new String(Files.readAllBytes(AppHost.DATA.toPath()), StandardCharsets.UTF_8)
				.replace("\"mobileapp\"", "\"someoneelse\"").getBytes(StandardCharsets.UTF_8));
		AppHost.restartServer(strangers, Clock.systemDefaultZone());
		Intent forbidden = loadCompanyLocations();
		assertEquals(55, forbidden.getIntExtra("errorCode", 0));

		// With the server stopped, the schedule load fails with errorCode 57 and names the remote
		// service class that failed.
		AppHost.stopServer();
		Bundle data = user();
		data.putLongArray("companyLocationId", new long[] { 10 });
		Intent failed = request(1, data, SERVICES + "PUBLIC_SCHEDULE_LOAD_ERROR_INTENT");
		assertEquals(57, failed.getIntExtra("errorCode", 0));
		assertEquals("dorlaren.megabus.mobile.services.PublicScheduleRemoteDataService", failed.getStringExtra("remoteService"));

		Context app = RuntimeEnvironment.getApplication();
		// A null active network stands for no connection and gives errorCode 56.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(56, loadCompanyLocations().getIntExtra("errorCode", 0));
	}

	@Test
	public void versionLoaderDeliversTheRequiredVersion() {
		// loadInBackground runs on the test thread, and a package the data does not know gives
		// null.
		RequiredVersion version = (RequiredVersion) new VersionCheckAsyncLoader(RuntimeEnvironment.getApplication(),
				"dorlaren.megabus.mobile", "mobileapp").loadInBackground();
		assertEquals("20", version.getRequiredVersion());
		assertEquals("android", version.getPlatform());
		assertNull(new VersionCheckAsyncLoader(RuntimeEnvironment.getApplication(), "other.app", "mobileapp").loadInBackground());
	}

	@Test
	public void versionDataRenewsOnlyAKeyOlderThanItsLimit() throws Exception {
		// After the restart the server refuses the key fetched here, and a key still under its age
		// limit is not renewed, so the forbidden exception comes out.
		VersionData.getRequiredVersion("dorlaren.megabus.mobile", "mobileapp");
		AppHost.restartServer(AppHost.DATA, Clock.systemDefaultZone());
		try {
			VersionData.getRequiredVersion("dorlaren.megabus.mobile", "mobileapp");
			throw new AssertionError("a young key is not renewed");
		} catch (HTTPForbiddenAccessException expected) {
		}
		// dateKeyDate is a private static field, so it is set by reflection with a null target.
		// Moving it 2,000,001 ms back makes the key old enough to be renewed.
		Field dateKeyDate = VersionData.class.getDeclaredField("dateKeyDate");
		dateKeyDate.setAccessible(true);
		dateKeyDate.set(null, new Date(System.currentTimeMillis() - 2000001));
		assertEquals("20", VersionData.getRequiredVersion("dorlaren.megabus.mobile", "mobileapp").getRequiredVersion());
	}
}
