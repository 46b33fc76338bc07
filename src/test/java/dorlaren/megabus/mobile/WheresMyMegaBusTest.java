/*
 * Drives the trip-picking activity end to end under Robolectric against the stub server, with the
 * server clock fixed at 09:00 Chicago time today. Each test serves data through AppHost, launches
 * the activity with the sync service bound, then clicks buttons and dialogs and checks texts,
 * enabled states, started intents and broadcasts. Tests that need a failure copy the default data
 * with one string replaced, such as the required version, the app key or a stop id. The server is
 * stopped after every test, and some tests serve, restart or rebind again to start the app anew
 * within one test.
 */
package dorlaren.megabus.mobile;

import static dorlaren.megabus.mobile.AppHost.chooseCity;
import static dorlaren.megabus.mobile.AppHost.chooseItem;
import static dorlaren.megabus.mobile.AppHost.chooseTrip;
import static dorlaren.megabus.mobile.AppHost.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.Calendar;
import java.util.Date;

import dorlaren.megabus.mobile.fragment.TripPickerFragment;
import dorlaren.megabus.mobile.services.RemoteDataSyncService;

/**
 * The jobs with a screen, through WheresMyMegaBus as the launcher joins it, against the stub
 * server with its clock at 09:00 in Chicago today.
 */
@RunWith(RobolectricTestRunner.class)
public class WheresMyMegaBusTest {
	/**
	 * Formatted from the JVM's local date in the month/day/four-digit-year form that the departure
	 * date button is expected to show on start and after Clear.
	 */
	private static final String TODAY = new SimpleDateFormat("MM/dd/yyyy").format(new Date());

	/**
	 * Kept so tests can pause, stop, recreate or save the state of the same activity; activity is
	 * refetched whenever the controller is rebuilt or recreated.
	 */
	private ActivityController<WheresMyMegaBus> controller;
	private WheresMyMegaBus activity;

	/**
	 * The order matters: serve restarts the server and drops the app's cached request keys before
	 * launch binds the service and sets up the activity. Because launch settles, the first
	 * requests have finished before any assertion runs.
	 */
	private void start(File data) throws Exception {
		AppHost.serve(data, AppHost.todayAt(9, 0));
		controller = AppHost.launch();
		activity = controller.get();
	}

	/**
	 * Stopping here lets the next test's serve start the server afresh; serve also stops any
	 * server it finds first.
	 */
	@After
	public void stop() {
		AppHost.stopServer();
	}

	/**
	 * Unlike a bare performClick, AppHost.click settles afterwards, so dialogs and texts that
	 * depend on requests are in place when the test reads them.
	 */
	private void click(int id) {
		AppHost.click(activity, id);
	}

	private String text(int id) {
		return AppHost.text(activity, id);
	}

	/**
	 * Reads the view's current state without settling, so callers rely on an earlier click or
	 * start having settled.
	 */
	private boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}

	/**
	 * String.replace changes every occurrence of from, not just the first, and the copy goes to a
	 * new temp file so the default data stays untouched. If from does not occur, the copy equals
	 * the default data and the test sees normal behaviour.
	 */
	private static File dataWith(String from, String to) throws Exception {
		File data = File.createTempFile("data", ".json");
		Files.write(data.toPath(), new String(Files.readAllBytes(AppHost.DATA.toPath()), StandardCharsets.UTF_8)
				.replace(from, to).getBytes(StandardCharsets.UTF_8));
		return data;
	}

	/**
	 * The app is expected to leave by starting FinActivity and finishing itself, so the test
	 * checks both the started component and isFinishing.
	 */
	private void assertLeftForFinActivity() {
		assertEquals(FinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	/**
	 * With no city chosen, the time and Go buttons stay disabled, and the null latest dialog shows
	 * that no error or update dialog came up on start.
	 */
	@Test
	public void startShowsTheTripPickerFilledFromTheServer() throws Exception {
		start(AppHost.DATA);
		assertEquals(TODAY, text(R.id.departureDateButton));
		assertEquals("Departure city", text(R.id.departureCityButton));
		assertEquals("Destination city", text(R.id.destinationCityButton));
		assertFalse(enabled(R.id.departureTimeButton));
		assertFalse(enabled(R.id.goButton));
		assertNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * Raising the required version from 20 to 21 above the app's own makes the update dialog
	 * appear. The positive button opens the store page and finishes; the negative button only
	 * finishes.
	 */
	@Test
	public void aRequiredVersionAboveTheAppsAsksForTheUpdate() throws Exception {
		File data = dataWith("\"requiredVersion\": \"20\"", "\"requiredVersion\": \"21\"");
		start(data);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This version is no longer supported. Please update the app.", shadowOf(update).getMessage().toString());
		press(update, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=dorlaren.megabus.mobile", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());

		// The same temp data is served again; serve clears the cached keys, so the version check
		// runs as on a fresh start.
		start(data);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	/**
	 * The Calendar moves one day ahead in the default zone, and the expected button text is
	 * formatted from it the same way TODAY is.
	 */
	@Test
	public void aNewDepartureDateClearsTheCitiesAndTheTime() throws Exception {
		start(AppHost.DATA);
		chooseTrip(activity);
		click(R.id.departureDateButton);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		press(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(tomorrow.getTime()), text(R.id.departureDateButton));
		assertEquals("Departure city", text(R.id.departureCityButton));
		assertEquals("Destination city", text(R.id.destinationCityButton));
		assertEquals("Departure time", text(R.id.departureTimeButton));
		assertFalse(enabled(R.id.departureTimeButton));
	}

	@Test
	public void departureCityIsChosenFromTheMatrixAndResetClearsAll() throws Exception {
		start(AppHost.DATA);
		chooseCity(activity, R.id.departureCityButton, "Chicago, IL");
		assertEquals("Chicago, IL", text(R.id.departureCityButton));
		assertFalse(enabled(R.id.departureTimeButton));

		click(R.id.departureCityButton);
		// Reopening the dialog and pressing the neutral button resets the departure city to its
		// placeholder.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Departure city", text(R.id.departureCityButton));
	}

	@Test
	public void destinationCitiesAreThoseFromTheDepartureAndOpenInOneDialog() throws Exception {
		start(AppHost.DATA);
		chooseCity(activity, R.id.departureCityButton, "Indianapolis, IN");
		// Counting the shown dialogs before and after the click checks that exactly one dialog
		// opens for the destination, not two.
		int shown = ShadowDialog.getShownDialogs().size();
		click(R.id.destinationCityButton);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Indianapolis, IN", ((TextView) dialog.findViewById(R.id.state_city_dialog_heading_value)).getText().toString());
		// From Indianapolis the state spinner offers a single state, so OK without any selection
		// takes its first city, which the button then shows as Chicago, IL.
		assertEquals(1, ((android.widget.Spinner) dialog.findViewById(R.id.spinner_state)).getAdapter().getCount());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Chicago, IL", text(R.id.destinationCityButton));
		assertTrue(enabled(R.id.departureTimeButton));
	}

	@Test
	public void aDepartureTimeLoadsTheItineraryAfterTheDestinationStopIsChosen() throws Exception {
		start(AppHost.DATA);
		chooseCity(activity, R.id.departureCityButton, "Chicago, IL");
		// Asking for a time with only a departure city shows a message in the picker instead of a
		// list.
		click(R.id.departureTimeButton);
		assertEquals("Choose a departure and a destination city first.", text(R.id.tripPickerMessage));
		chooseCity(activity, R.id.destinationCityButton, "Minneapolis, MN");
		click(R.id.departureTimeButton);
		assertEquals("[08:00 AM, 02:00 PM, 10:25 PM]",
				java.util.Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		// Picking a time brings up the stop list for the destination; Go is enabled only after a
		// stop is chosen.
		chooseItem("08:00 AM");
		assertEquals("[Minneapolis University, Minneapolis Downtown]",
				java.util.Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		assertFalse(enabled(R.id.goButton));
		chooseItem("Minneapolis Downtown");
		assertEquals("08:00 AM", text(R.id.departureTimeButton));
		assertTrue(enabled(R.id.goButton));
	}

	@Test
	public void goShowsTheLegsWithTheirStatusThenRefreshAndBack() throws Exception {
		start(AppHost.DATA);
		// This Go click comes before any trip is chosen; the picker must stay usable afterwards,
		// since chooseTrip runs right after it.
		click(R.id.goButton);
		chooseTrip(activity);
		click(R.id.goButton);
		// The first child of the legs layout is the first leg. With the server clock at 09:00, the
		// 08:00 departure shows as Departed.
		LinearLayout leg = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.busInfoLegs)).getChildAt(0);
		assertEquals("M1 Chicago - Minneapolis", ((TextView) leg.findViewById(R.id.busInfoRouteName)).getText().toString());
		assertEquals("Chicago Union Station  08:00 AM", ((TextView) leg.findViewById(R.id.busInfoDeparture)).getText().toString());
		assertEquals("Minneapolis Downtown  02:20 PM", ((TextView) leg.findViewById(R.id.busInfoDestination)).getText().toString());
		assertEquals("Departed", ((TextView) leg.findViewById(R.id.busInfoTripStatus)).getText().toString());
		assertTrue(enabled(R.id.busInfoMapButton));

		// awaitBroadcast scans every recorded intent, so the list is cleared first to make sure
		// only a broadcast from this refresh can match.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		click(R.id.busInfoRefreshButton);
		AppHost.awaitBroadcast(RemoteDataSyncService.CONFIGURED_TRIP_STATUS_LOAD_COMPLETE_INTENT);

		// Going back restores the trip picker fragment with the earlier selection still in place.
		click(R.id.busInfoBackButton);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof TripPickerFragment);
		assertEquals("Chicago, IL", text(R.id.departureCityButton));
	}

	@Test
	public void saveTripTogglesToDeleteAndBack() throws Exception {
		start(AppHost.DATA);
		chooseTrip(activity);
		click(R.id.saveTripButton);
		assertEquals("Delete Trip", text(R.id.saveTripButton));
		click(R.id.goButton);
		assertEquals("Delete Trip", text(R.id.busInfoSaveButton));
		// On the bus info screen the save button also reads Delete Trip for the saved trip.
		click(R.id.busInfoSaveButton);
		// deleting the trip shown returns to the trip picker
		assertEquals("Save Trip", text(R.id.saveTripButton));
	}

	@Test
	public void aSavedTripRestoresItsSelectionAndItinerary() throws Exception {
		start(AppHost.DATA);
		chooseTrip(activity);
		click(R.id.saveTripButton);
		// Clear resets the selection but keeps the saved trip, which the trips dialog then lists.
		click(R.id.clearButton);
		assertEquals("Departure city", text(R.id.departureCityButton));
		assertFalse(enabled(R.id.goButton));

		click(R.id.tripsButton);
		Dialog trips = ShadowDialog.getLatestDialog();
		android.widget.ListView list = (android.widget.ListView) trips.findViewById(R.id.trip_list);
		// populateItems makes the ListView create its item views, without which getChildAt(0)
		// would have no row to read.
		shadowOf(list).populateItems();
		assertEquals("Chicago, IL", ((TextView) list.getChildAt(0).findViewById(R.id.savedTripDepartureStopName)).getText().toString());
		shadowOf(list).performItemClick(0);
		// performItemClick bypasses AppHost.click, so the looper is settled by hand before the
		// restored selection is read.
		AppHost.settle();
		assertEquals("Chicago, IL", text(R.id.departureCityButton));
		assertEquals("Minneapolis, MN", text(R.id.destinationCityButton));
		assertEquals("08:00 AM", text(R.id.departureTimeButton));
		assertEquals("Delete Trip", text(R.id.saveTripButton));
		assertTrue(enabled(R.id.goButton));
	}

	@Test
	public void theSavedTripsListComesBackAfterTheProcessIsKilled() throws Exception {
		start(AppHost.DATA);
		chooseTrip(activity);
		click(R.id.saveTripButton);
		click(R.id.tripsButton);
		// This stands for a process kill: the state is saved while the trips dialog is open, then
		// written to a Parcel and read back so only parcelable content survives.
		// setDataPosition(0) rewinds the parcel before it is read.
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle parcelled = parcel.readBundle(getClass().getClassLoader());
		parcel.recycle();
		controller.pause().stop().destroy();

		// A fresh service must be bound, because the new activity's bindService is handed the
		// binder registered last.
		AppHost.bindService();
		controller = Robolectric.buildActivity(WheresMyMegaBus.class).setup(parcelled);
		AppHost.settle();
		android.widget.ListView list = (android.widget.ListView) ShadowDialog.getLatestDialog().findViewById(R.id.trip_list);
		// The restored trips dialog still lists the one trip saved before the kill.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void aCityListThatArrivesAfterTheAppIsLeftShowsOnReturn() throws Exception {
		start(AppHost.DATA);
		// The click is not settled, so the city list request is still in flight when the activity
		// stops. Settling while stopped lets it arrive, and on resume the dialog must show the
		// full state list with five entries.
		activity.findViewById(R.id.departureCityButton).performClick();
		controller.pause().stop();
		AppHost.settle();
		controller.start().resume();
		AppHost.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(5, ((android.widget.Spinner) dialog.findViewById(R.id.spinner_state)).getAdapter().getCount());
	}

	@Test
	public void stopInfoShowsTheStopsOfTheCityWithDirections() throws Exception {
		start(AppHost.DATA);
		chooseCity(activity, R.id.departureCityButton, "Minneapolis, MN");
		click(R.id.departureStopInfoButton);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Minneapolis, MN", ((TextView) info.findViewById(R.id.stop_info_city_dialog_heading_value)).getText().toString());
		LinearLayout stops = (LinearLayout) info.findViewById(R.id.stop_info_stop_directions_layout);
		// Minneapolis has two stops in the data. screen writes one line per visible text view in
		// tree order, so a stop's name is followed by its directions.
		assertEquals(2, stops.getChildCount());
		String shown = AppHost.screen(activity);
		assertTrue(shown, shown.contains("Minneapolis Downtown\nHawthorne Transportation Center, gate 3."));
	}

	@Test
	public void websiteOpensTheConfiguredLink() throws Exception {
		start(AppHost.DATA);
		click(R.id.websiteButton);
		// The Website button starts a view intent whose data is the website_link string resource.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(activity.getString(R.string.website_link), intent.getDataString());
	}

	@Test
	public void clearResetsTheSelectionToToday() throws Exception {
		start(AppHost.DATA);
		chooseTrip(activity);
		click(R.id.clearButton);
		assertEquals(TODAY, text(R.id.departureDateButton));
		assertEquals("Departure city", text(R.id.departureCityButton));
		assertEquals("Destination city", text(R.id.destinationCityButton));
		assertEquals("Departure time", text(R.id.departureTimeButton));
		assertFalse(enabled(R.id.goButton));
	}

	/**
	 * recreate restores the selection through saved instance state. The later full destroy and
	 * launch pass no bundle, so the selection there can only come from what the app persisted.
	 */
	@Test
	public void theSelectionComesBackFromSavedStateAndFromPreferences() throws Exception {
		start(AppHost.DATA);
		chooseTrip(activity);
		controller.recreate();
		activity = controller.get();
		AppHost.settle();
		assertEquals("Minneapolis, MN", text(R.id.destinationCityButton));
		assertEquals("08:00 AM", text(R.id.departureTimeButton));
		assertTrue(enabled(R.id.goButton));

		controller.pause().stop().destroy();
		controller = AppHost.launch();
		activity = controller.get();
		assertEquals("Chicago, IL", text(R.id.departureCityButton));
		assertEquals("Minneapolis, MN", text(R.id.destinationCityButton));
		assertEquals("08:00 AM", text(R.id.departureTimeButton));
		assertTrue(enabled(R.id.goButton));
	}

	@Test
	public void noNetworkLeavesThroughItsDialog() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Clearing the active network before start makes the app find no connection on its first
		// check.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(AppHost.DATA);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No network connection", shadowOf(dialog).getTitle().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertLeftForFinActivity();
	}

	@Test
	public void aKeyTheServerRefusesLeavesThroughTheAuthenticationDialog() throws Exception {
		// Replacing mobileapp in the data makes the server refuse the app's key, which leads to
		// the authentication dialog.
		start(dataWith("\"mobileapp\"", "\"someoneelse\""));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Authentication failed", shadowOf(dialog).getTitle().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertLeftForFinActivity();
	}

	/** Starts with the server going down right after it has sent the company locations. */
	private void startWithFailingScheduleDownload() throws Exception {
		// Avoids launch, which would settle until every request is done. Instead it idles once and
		// polls for up to 10 s for the first broadcast, then stops the server so the next download
		// fails. If no broadcast comes in time, it goes on anyway, and the final settle lets the
		// failure dialog appear.
		AppHost.serve(AppHost.DATA, AppHost.todayAt(9, 0));
		AppHost.bindService();
		controller = Robolectric.buildActivity(WheresMyMegaBus.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		AppHost.stopServer();
		AppHost.settle();
	}

	@Test
	public void aFailedScheduleDownloadIsTriedAgain() throws Exception {
		startWithFailingScheduleDownload();
		AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Server not responding", shadowOf(failure).getTitle().toString());
		// The server is restarted on the same port before the retry, and broadcasts are cleared so
		// awaitBroadcast waits only for the new schedule load.
		AppHost.restartServer(AppHost.DATA, Clock.systemDefaultZone());
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		press(failure, DialogInterface.BUTTON_NEGATIVE);
		AppHost.awaitBroadcast(RemoteDataSyncService.PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT);
		AppHost.settle();
		chooseCity(activity, R.id.departureCityButton, "Chicago, IL");
		assertEquals("Chicago, IL", text(R.id.departureCityButton));
	}

	@Test
	public void aScheduleThatCannotBeBuiltIsReportedAndFetchedAgain() throws Exception {
		// Changing one stopId gives a schedule the app cannot build, which is reported with the
		// same Server not responding dialog. After a restart with the default data, the negative
		// button fetches again.
		start(dataWith("\"stopId\": 2001", "\"stopId\": 2999"));
		AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Server not responding", shadowOf(failure).getTitle().toString());
		AppHost.restartServer(AppHost.DATA, Clock.systemDefaultZone());
		press(failure, DialogInterface.BUTTON_NEGATIVE);
		chooseCity(activity, R.id.departureCityButton, "Indianapolis, IN");
		assertEquals("Indianapolis, IN", text(R.id.departureCityButton));
	}

	@Test
	public void aFailedScheduleDownloadCanceledLeavesForFinActivity() throws Exception {
		startWithFailingScheduleDownload();
		// The positive button on the failure dialog gives up and leaves for FinActivity instead of
		// retrying.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertLeftForFinActivity();
	}
}
