/*
 * Runs the whole WheresMyMegaBus activity under Robolectric against the data AppHost serves with a
 * 09:00 clock, chooses a trip and opens the bus map. It then reads the GoogleMap held by the
 * MapView: its markers, polylines, camera and info windows. The map fragment keeps its own holder
 * while a SwappedFragment fills the main one, and the test checks what the back button and pausing
 * leave behind.
 */
package dorlaren.megabus.mobile.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import dorlaren.megabus.mobile.AppHost;
import dorlaren.megabus.mobile.R;
import dorlaren.megabus.mobile.WheresMyMegaBus;
import dorlaren.megabus.mobile.services.RemoteDataSyncService;

/**
 * The bus map brought to the front for the chosen trip, while its coach runs between Chicago and
 * Milwaukee (09:00 in Chicago).
 */
@RunWith(RobolectricTestRunner.class)
public class BusMapFragmentTest {

	@After
	public void stop() {
		// Stops the server that each test starts through AppHost.serve.
		AppHost.stopServer();
	}

	/** Chooses the trip and brings the map to the front. */
	private static ActivityController<WheresMyMegaBus> showMap() throws Exception {
		// The 09:00 clock puts the chosen trip's coach on the road, so its status reads Departed.
		AppHost.serve(AppHost.DATA, AppHost.todayAt(9, 0));
		ActivityController<WheresMyMegaBus> controller = AppHost.launch();
		AppHost.chooseTrip(controller.get());
		AppHost.click(controller.get(), R.id.mapButton);
		return controller;
	}

	private static GoogleMap mapOf(WheresMyMegaBus activity) {
		// A one-element array, because the lambda can write into a captured array but not into a
		// local. getMapAsync posts its callback to the main looper, so the looper is idled before
		// map[0] is read.
		final GoogleMap[] map = new GoogleMap[1];
		((MapView) activity.findViewById(R.id.mapview)).getMapAsync(googleMap -> map[0] = googleMap);
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	@Test
	public void theMapShowsTheTripAndItsCoachInFrontOfAPlaceholder() throws Exception {
		ActivityController<WheresMyMegaBus> controller = showMap();
		WheresMyMegaBus activity = controller.get();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof SwappedFragment);
		BusMapFragment mapFragment = (BusMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapfragmentHolder);
		assertFalse(mapFragment.isMapInBackground());
		GoogleMap map = mapOf(activity);

		List<String> titles = new ArrayList<String>();
		Marker coach = null;
		// Only visible markers count toward the titles, kept in the order they were added, and the
		// coach is found by its title.
		for (Marker marker : map.getMarkers()) {
			if (marker.isVisible()) {
				titles.add(marker.getTitle());
			}
			if ("Coach 4101".equals(marker.getTitle()) && marker.isVisible()) {
				coach = marker;
			}
		}
		assertEquals("[Chicago Union Station, Minneapolis Downtown, Coach 4101]", titles.toString());
		// heading north-north-west: the down icon, turned by the course less 180
		assertTrue(coach.getRotation() > 150 && coach.getRotation() < 180);
		assertEquals(2, map.getPolylines().size());
		assertEquals(20, map.getPolylines().get(0).getPoints().size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.busMapTripStatusLLTop).getVisibility());
		assertEquals("Departed", ((TextView) activity.findViewById(R.id.busMapTripStatusTvTop)).getText().toString());
		assertEquals(43.4, map.getCameraPosition().target.latitude, 0.1);

		// Clears the broadcasts recorded so far; the refresh must then bring a new trip status
		// load to completion.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		shadowOf(activity).clickMenuItem(R.id.busMapMenuRefresh);
		AppHost.awaitBroadcast(RemoteDataSyncService.CONFIGURED_TRIP_STATUS_LOAD_COMPLETE_INTENT);

		AppHost.click(activity, R.id.swappedBackButton);
		assertTrue(mapFragment.isMapInBackground());
		assertEquals("Chicago, IL", AppHost.text(activity, R.id.departureCityButton));

		// Pausing writes the camera centre latitude, as Double.toString text, into the default
		// shared preferences.
		controller.pause();
		assertEquals(Double.toString(map.getCameraPosition().target.latitude), PreferenceManager
				.getDefaultSharedPreferences(activity).getString(activity.getString(R.string.prefs_google_center_lat), null));
	}

	@Test
	public void aTappedStopMarkerShowsItsStopTimeAndStatus() throws Exception {
		WheresMyMegaBus activity = showMap().get();
		List<Marker> markers = mapOf(activity).getMarkers();

		// Tapping draws the info window adapter's view into the MapView, so its text views can be
		// found by id through the activity.
		markers.get(0).showInfoWindow();
		TextView status = (TextView) activity.findViewById(R.id.stopMarkerStopStatusTv);
		assertEquals("Chicago Union Station", AppHost.text(activity, R.id.stopMarkerStopNameTv));
		assertEquals("08:00 AM", AppHost.text(activity, R.id.stopMarkerStopTimeTv));
		assertEquals("Departed 08:00 AM", status.getText().toString());
		assertEquals(Color.parseColor("#1565C0"), status.getCurrentTextColor());

		markers.get(1).showInfoWindow();
		// The second window replaces the first, leaving one child in the MapView.
		assertEquals(1, ((MapView) activity.findViewById(R.id.mapview)).getChildCount());
		assertEquals("Minneapolis Downtown", AppHost.text(activity, R.id.stopMarkerStopNameTv));
		assertEquals("02:20 PM", AppHost.text(activity, R.id.stopMarkerStopTimeTv));
	}
}
