/*
 * Builds a ScheduledServiceImpl from the stub server's JSON through load, then checks the queries
 * the app makes: city-state matrices, stop and schedule names, completing stop filters from city
 * choices, itineraries with their times and durations, stop lookup, and parceling. Most tests
 * share the service made in the @Before method and take their dates from stopFilters. The later
 * tests write small one-trip schedules to temporary files, using the schedule, stop and stopTime
 * helpers, to pin down the day and time-zone rules. Filters are stateful: completeStopsArrayUpdate
 * fills or clears their fields, and tripFilters relies on it having run.
 */
package dorlaren.android.publicschedule.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorlaren.android.publicschedule.ScheduledService;
import dorlaren.android.publicschedule.ScheduledServiceStopFilters;
import dorlaren.android.publicschedule.ScheduledServiceTripFilters;
import dorlaren.android.publicschedule.StateCityMatrix;
import dorlaren.android.publicschedule.domain.gtfs.PublicSchedule;
import dorlaren.android.publicschedule.domain.gtfs.Stop;

/**
 * The timetable engine over the stub server's schedules, parsed as PublicScheduleRemoteDataService
 * parses them. 12/15/2026 is a Tuesday.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledServiceImplTest {
	/**
	 * Every filter built by stopFilters and tripFilters uses this day unless a test sets another
	 * date.
	 */
	private static final String TUESDAY = "12/15/2026";

	private ScheduledService service;

	@Before
	public void load() throws Exception {
		// The path is relative, so it resolves against the working directory of the test run.
		service = load(new File("stubs/server/data.json"));
	}

	static ScheduledService load(File data) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		List<Object> schedules = new ArrayList<Object>();
		List<Long> ids = new ArrayList<Long>();
		// Each company location node is kept whole, and its objectid is collected in the same
		// order, so ids[i] belongs to publicSchedules[i].
		for (JsonNode company : mapper.readTree(data).get("companyLocations")) {
			schedules.add(company);
			ids.add(company.get("objectid").asLong());
		}
		// Writing the nodes back to one JSON string and reading it as PublicSchedule[] lets
		// Jackson map the whole array in one call.
		PublicSchedule[] publicSchedules = mapper.readValue(mapper.writeValueAsString(schedules), PublicSchedule[].class);
		ScheduledService service = new ScheduledServiceImpl();
		long[] companyLocationIds = new long[ids.size()];
		for (int i = 0; i < companyLocationIds.length; i++) {
			companyLocationIds[i] = ids.get(i);
		}
		service.loadFromPublicSchedules(companyLocationIds, publicSchedules);
		return service;
	}

	/**
	 * Sets only the date and the two city-state strings; the stop arrays come from
	 * completeStopsArrayUpdate.
	 */
	private static ScheduledServiceStopFilters stopFilters(String departure, String destination) {
		ScheduledServiceStopFilters filters = new ScheduledServiceStopFilters();
		filters.setDepartureDate(TUESDAY);
		filters.setDepartureCityState(departure);
		filters.setDestinationCityState(destination);
		return filters;
	}

	/**
	 * Turns city choices into trip filters. The shared service resolves the stops first, then they
	 * are copied along with the date and the departure time. A null time matches every trip, as
	 * the departure-times test shows.
	 */
	private ScheduledServiceTripFilters tripFilters(String departure, String destination, String time) {
		ScheduledServiceStopFilters stops = stopFilters(departure, destination);
		service.completeStopsArrayUpdate(stops);
		ScheduledServiceTripFilters filters = new ScheduledServiceTripFilters();
		filters.setDepartureDate(TUESDAY);
		filters.setDepartureStops(stops.getDepartureStops());
		filters.setDestinationStops(stops.getDestinationStops());
		filters.setDepartureTime(time);
		return filters;
	}

	/**
	 * Flattens a matrix into "City, ST" strings in the matrix's own iteration order, which the
	 * expected lists below depend on.
	 */
	private static List<String> cityStates(StateCityMatrix matrix) {
		List<String> names = new ArrayList<String>();
		for (String state : matrix.stateNames()) {
			for (String city : matrix.getCityNamesForStateName(state)) {
				names.add(city + ", " + state);
			}
		}
		return names;
	}

	@Test
	public void departureMatrixHoldsTheCitiesWithPickupsAndNarrowsToADestination() {
		// With no destination, every city with a pickup on the day appears. Choosing Detroit
		// leaves only the cities whose stops reach it.
		assertEquals(Arrays.asList("Chicago, IL", "Indianapolis, IN", "Detroit, MI", "Kalamazoo, MI", "Minneapolis, MN",
				"Madison, WI", "Milwaukee, WI"), cityStates(service.getStateCityMatrixFor(ScheduledService.DEPARTURE, stopFilters(null, null))));
		assertEquals(Arrays.asList("Chicago, IL", "Kalamazoo, MI"),
				cityStates(service.getStateCityMatrixFor(ScheduledService.DEPARTURE, stopFilters(null, "Detroit, MI"))));
	}

	@Test
	public void destinationMatrixHoldsTheCitiesReachableFromTheDeparture() {
		assertEquals(Arrays.asList("Chicago, IL", "Indianapolis, IN", "Detroit, MI", "Kalamazoo, MI", "Minneapolis, MN",
				"Madison, WI", "Milwaukee, WI"), cityStates(service.getStateCityMatrixFor(ScheduledService.DESTINATION, stopFilters(null, null))));
		// From Indianapolis, only Chicago is reachable.
		assertEquals(Arrays.asList("Chicago, IL"),
				cityStates(service.getStateCityMatrixFor(ScheduledService.DESTINATION, stopFilters("Indianapolis, IN", null))));
	}

	@Test
	public void stopNamesOfTheDestinationsFromADeparture() {
		// These are stop names, not city names, so Minneapolis appears twice, once per stop.
		assertArrayEquals(new String[] { "Detroit Rosa Parks Transit Center", "Indianapolis Union Station", "Kalamazoo Transit Center",
				"Madison Capitol Square",
				"Milwaukee Intermodal Station", "Minneapolis Downtown", "Minneapolis University" },
				service.getStopNamesFor(ScheduledService.DESTINATION, stopFilters("Chicago, IL", null)));
	}

	@Test
	public void scheduleNamesOfTheDayOrOfTheChosenStops() {
		assertArrayEquals(new String[] { "M1 Chicago - Minneapolis", "M1 Minneapolis - Chicago", "M2 Chicago - Detroit",
				"M2 Detroit - Chicago", "M3 Chicago - Indianapolis", "M3 Indianapolis - Chicago" },
				service.getScheduleNamesFor(stopFilters(null, null)));
		// Once Kalamazoo's stops are filled in, only the schedules that serve them remain.
		ScheduledServiceStopFilters filters = stopFilters("Kalamazoo, MI", null);
		service.completeStopsArrayUpdate(filters);
		assertArrayEquals(new String[] { "M2 Chicago - Detroit", "M2 Detroit - Chicago" }, service.getScheduleNamesFor(filters));
	}

	@Test
	public void completeStopsArrayUpdateFillsBothSidesOrDropsAnUnreachableDestination() {
		ScheduledServiceStopFilters filters = stopFilters("Chicago, IL", "Minneapolis, MN");
		service.completeStopsArrayUpdate(filters);
		// Chicago resolves to one stop, and Minneapolis to two: 1004 and 1005.
		assertEquals(Arrays.asList(1001L), ids(filters.getDepartureStops()));
		assertEquals(Arrays.asList(1004L, 1005L), ids(filters.getDestinationStops()));

		filters = stopFilters("Indianapolis, IN", "Detroit, MI");
		service.completeStopsArrayUpdate(filters);
		// Detroit cannot be reached from Indianapolis, so the destination is cleared while the
		// departure stays.
		assertNull(filters.getDestinationCityState());
		assertEquals("Indianapolis, IN", filters.getDepartureCityState());

		// Detroit's stops from an earlier choice do not keep it when Indianapolis reaches none of them
		filters = stopFilters(null, "Detroit, MI");
		service.completeStopsArrayUpdate(filters);
		// This is a second call on the same filters. Detroit's stops are already present, yet the
		// destination is still cleared, and the departure resolves to Indianapolis's single stop.
		filters.setDepartureCityState("Indianapolis, IN");
		service.completeStopsArrayUpdate(filters);
		assertNull(filters.getDestinationCityState());
		assertEquals(Arrays.asList(2001L), ids(filters.getDepartureStops()));
	}

	@Test
	public void updateStopsArrayNarrowsTheOtherSide() {
		ScheduledServiceStopFilters filters = stopFilters(null, "Detroit, MI");
		service.completeStopsArrayUpdate(filters);
		filters.setDepartureCityState("Kalamazoo, MI");
		// Recomputes only the departure stops from the new city while the destination stops from
		// the earlier call stay, which leaves Kalamazoo's stop 1006.
		service.updateStopsArray(ScheduledService.DEPARTURE, filters);
		assertEquals(Arrays.asList(1006L), ids(filters.getDepartureStops()));
	}

	private static List<Long> ids(ScheduledStopOnDay[] stops) {
		// A TreeSet sorts and removes duplicate ids, so the assertions do not depend on array
		// order.
		java.util.TreeSet<Long> ids = new java.util.TreeSet<Long>();
		for (ScheduledStopOnDay stop : stops) {
			ids.add(stop.getScheduledStopObjectid());
		}
		return new ArrayList<Long>(ids);
	}

	@Test
	public void departureTimesAreEveryTripInTimeOrder() {
		// With no time filter, every trip between the pair is returned, and the times come back
		// sorted.
		assertArrayEquals(new String[] { "08:00 AM", "02:00 PM", "10:25 PM" }, service.getDepartureTimesFor(
				service.getItinerariesFor(tripFilters("Chicago, IL", "Milwaukee, WI", null))));
		// Empty filters yield a null time array, not an empty one.
		assertNull(service.getDepartureTimesFor(service.getItinerariesFor(new ScheduledServiceTripFilters())));
	}

	@Test
	public void itineraryOfATripPastMidnightArrivesTheNextDay() {
		Itinerary[] itineraries = service.getItinerariesFor(tripFilters("Chicago, IL", "Minneapolis, MN", "10:25 PM"));
		assertEquals(2, itineraries.length);
		// The two itineraries, one per Minneapolis stop, are not assumed to come in a fixed order.
		Itinerary toUniversity = itineraries[0].getLastLeg().getDestinationStopName().equals("Minneapolis University")
				? itineraries[0] : itineraries[1];
		Leg leg = toUniversity.getFirstLeg();
		assertEquals("M1 Chicago - Minneapolis", leg.getRouteName());
		// 80700 is 22:25 as seconds after midnight (22*3600 + 25*60). The arrival, 86400 + 4*3600
		// + 25*60, is 04:25 the next day, so arrival seconds run past 86400 instead of wrapping,
		// and the 6-hour duration is their plain difference.
		assertEquals(80700, leg.getDepartureStopDepartureSeconds());
		assertEquals(86400 + 4 * 3600 + 25 * 60, leg.getDestinationStopArrivalSeconds());
		assertEquals("04:25 AM", toUniversity.getFirstLegScheduledArrivalTime());
		assertEquals(6 * 3600, toUniversity.getDuration());
		assertEquals(Arrays.asList(1001L, 1002L, 1003L), startIds(leg));
	}

	private static List<Long> startIds(Leg leg) {
		List<Long> ids = new ArrayList<Long>();
		for (StartStop startStop : leg.getStartStops()) {
			ids.add(startStop.getStartStopId());
		}
		return ids;
	}

	@Test
	public void itineraryAcrossTwoTimeZonesShowsEachStopsOwnClock() {
		Itinerary itinerary = service.getItinerary(tripFilters("Chicago, IL", "Detroit, MI", "09:00 AM"));
		// Departure shows Chicago's clock and arrival shows Detroit's. 14:45 Eastern is 13:45
		// Central, which after the 09:00 start gives the 4 h 45 min duration.
		assertEquals("09:00 AM", itinerary.getFirstLegScheduledDepartureTime());
		assertEquals("02:45 PM", itinerary.getFirstLegScheduledArrivalTime());
		assertEquals(4 * 3600 + 45 * 60, itinerary.getDuration());

		itinerary = service.getItinerary(tripFilters("Indianapolis, IN", "Chicago, IL", "07:00 AM"));
		assertEquals("09:30 AM", itinerary.getFirstLegScheduledArrivalTime());
	}

	@Test
	public void getItineraryMatchesTheDepartureTimeOrGivesNull() {
		assertEquals(14 * 3600, service.getItinerary(tripFilters("Chicago, IL", "Milwaukee, WI", "02:00 PM"))
				.getFirstLegDepartureSeconds());
		// Departure times must match exactly, so one minute after the 2 PM trip finds nothing.
		assertNull(service.getItinerary(tripFilters("Chicago, IL", "Milwaukee, WI", "02:01 PM")));
	}

	@Test
	public void stopsByObjectIdSkipsUnknownIds() {
		// 99 is not a stop in the data, so only 1007 comes back.
		Stop[] stops = service.getStopsByObjectId(new long[] { 1007, 99 });
		assertEquals(1, stops.length);
		assertEquals("Detroit Rosa Parks Transit Center", stops[0].getName());
		assertEquals("Michigan Avenue side, bay 10.", stops[0].getDirections());
		assertEquals("America/Detroit", stops[0].getTimezone());
	}

	@Test
	public void itinerarySurvivesAParcelRoundTrip() {
		Itinerary itinerary = service.getItinerary(tripFilters("Chicago, IL", "Detroit, MI", "09:00 AM"));
		ConfiguredTripStatus status = new ConfiguredTripStatus();
		status.setGlobalStatusText("Departed");
		CoachPosition coach = new CoachPosition();
		coach.setObjectid(4201L);
		coach.setCourse(95f);
		LatLng2 point = new LatLng2();
		point.setLat(42.1);
		coach.setVehiclePath(Arrays.asList(point));
		status.setCoachPosition(coach);
		// Attaching a status with a coach position covers the nested parcelable types as well as
		// the schedule data.
		itinerary.getFirstLeg().setConfiguredTripStatus(status);

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(itinerary, 0);
		// The parcel must be rewound to the start before reading back what was written.
		parcel.setDataPosition(0);
		Itinerary copy = parcel.readParcelable(Itinerary.class.getClassLoader());
		parcel.recycle();

		// Beyond equals, the checks reach nested values such as the destination timezone, the
		// coach course and the first vehicle path point.
		assertEquals(itinerary, copy);
		Leg leg = copy.getFirstLeg();
		assertEquals("America/Detroit", leg.getDestinationStopTimezone());
		assertEquals(42.3314, leg.getDestinationLatitude(), 1e-9);
		assertEquals(2, leg.getStartStops().size());
		assertEquals(2, leg.getPaths().size());
		assertEquals("Departed", leg.getConfiguredTripStatus().getGlobalStatusText());
		assertEquals(95f, leg.getConfiguredTripStatus().getCoachPosition().getCourse(), 0f);
		assertEquals(42.1, leg.getConfiguredTripStatus().getCoachPosition().getVehiclePath().get(0).getLat(), 1e-9);
		assertTrue(copy.hasConfiguredTripStatusWithCoachPosition());
	}

	@Test
	public void filtersAndMatricesTravelInBundlesWithEveryField() {
		ScheduledServiceTripFilters filters = tripFilters("Chicago, IL", "Minneapolis, MN", "08:00 AM");
		filters.setDestinationStopName("Minneapolis Downtown");
		Parcel parcel = Parcel.obtain();
		// The filters are written and rebuilt through CREATOR directly, without a Bundle.
		filters.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		ScheduledServiceTripFilters copy = ScheduledServiceTripFilters.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals("Minneapolis Downtown", copy.getDestinationStopName());
		assertEquals("08:00 AM", copy.getDepartureTime());

		// none of them holds a file descriptor, whatever its hash
		Bundle bundle = new Bundle();
		// Sixteen rounds under distinct keys put many parcelables of each kind into one Bundle
		// before the check.
		for (int i = 0; i < 16; i++) {
			StateCityMatrix matrix = service.getStateCityMatrixFor(ScheduledService.DEPARTURE, stopFilters(null, null));
			bundle.putParcelable("matrix" + i, matrix);
			bundle.putParcelable("state" + i, matrix.getStateStops()[0]);
			bundle.putParcelable("city" + i, matrix.getStateStops()[0].getCityStopsFor("Chicago"));
			bundle.putParcelable("stopFilters" + i, stopFilters(null, null));
			bundle.putParcelable("tripFilters" + i, new ScheduledServiceTripFilters());
			bundle.putParcelable("stop" + i, new ScheduledStopOnDay((long) i, 3));
		}
		bundle.putParcelable("itinerary", service.getItinerary(filters));
		// Bundle.hasFileDescriptors inspects the stored values, so any type here that reported a
		// descriptor would fail the test.
		assertFalse(bundle.hasFileDescriptors());
	}

	@Test
	public void aCallPastMidnightCountsOnTheNextWeekdayAndTheTypesDecideWhereToBoardAndLeave() throws Exception {
		// One trip on Mondays (2) only: A at 23:00, with no drop-off, to B at 00:30, with no pickup.
		File data = File.createTempFile("monday", ".json");
		// 82800 is 23:00, and 88200 is 00:30 of the next day (86400 + 1800). The types 0 and 1
		// allow boarding only at A and leaving only at B.
		java.nio.file.Files.write(data.toPath(), ("{\"companyLocations\":[{\"objectid\":1,\"timezone\":\"America/Chicago\","
				+ "\"stops\":[" + stop(1, "A") + "," + stop(2, "B") + "],\"routes\":[{\"name\":\"R\",\"paths\":[],\"trips\":[{\"name\":\"T\","
				+ "\"schedules\":[{\"dayOfWeek\":2}],\"stopTimes\":[" + stopTime(1, 1, 82800, 0, 1) + "," + stopTime(2, 2, 88200, 1, 0)
				+ "]}]}]}]}").getBytes("UTF-8"));
		ScheduledService monday = load(data);
		ScheduledServiceStopFilters filters = stopFilters(null, null);
		filters.setDepartureDate("12/14/2026");
		// Because of those types, A appears only as a departure and B only as a destination.
		assertEquals(Arrays.asList("A, ST"), cityStates(monday.getStateCityMatrixFor(ScheduledService.DEPARTURE, filters)));
		assertEquals(Arrays.asList("B, ST"), cityStates(monday.getStateCityMatrixFor(ScheduledService.DESTINATION, filters)));
		filters.setDepartureCityState("A, ST");
		monday.completeStopsArrayUpdate(filters);
		ScheduledServiceTripFilters trip = new ScheduledServiceTripFilters();
		trip.setDepartureDate("12/14/2026");
		trip.setDepartureStops(filters.getDepartureStops());
		trip.setDestinationStops(new ScheduledStopOnDay[] { new ScheduledStopOnDay(2L, 3) });
		Itinerary[] itineraries = monday.getItinerariesFor(trip);
		assertEquals(1, itineraries.length);
		// The arrival keeps the day offset, 86400 + 1800, while the time string shows only the
		// clock.
		assertEquals(86400 + 1800, itineraries[0].getFirstLeg().getDestinationStopArrivalSeconds());
		assertEquals("12:30 AM", itineraries[0].getFirstLegScheduledArrivalTime());

		// On Tuesday (3) B is still reached by Monday's trip; on Wednesday nothing is.
		filters = stopFilters(null, null);
		filters.setDepartureDate("12/15/2026");
		assertEquals(Arrays.asList("B, ST"), cityStates(monday.getStateCityMatrixFor(ScheduledService.DESTINATION, filters)));
		filters.setDepartureDate("12/16/2026");
		// A day with no service yields empty name arrays and a matrix whose state stops are null,
		// not empty.
		assertArrayEquals(new String[0], monday.getScheduleNamesFor(filters));
		assertNull(monday.getStateCityMatrixFor(ScheduledService.DEPARTURE, filters).getStateStops());
		assertArrayEquals(new String[0], monday.getStopNamesFor(ScheduledService.DESTINATION, filters));
	}

	private static ScheduledService schedule(String timezone, String stops, String schedules, String stopTimes) throws Exception {
		File data = File.createTempFile("schedule", ".json");
		// One company (objectid 1) with one route R that holds one trip T, so each test controls
		// all the data.
		java.nio.file.Files.write(data.toPath(), ("{\"companyLocations\":[{\"objectid\":1,\"timezone\":\"" + timezone + "\",\"stops\":["
				+ stops + "],\"routes\":[{\"name\":\"R\",\"paths\":[],\"trips\":[{\"name\":\"T\",\"schedules\":[" + schedules
				+ "],\"stopTimes\":[" + stopTimes + "]}]}]}]}").getBytes("UTF-8"));
		return load(data);
	}

	/**
	 * Like tripFilters, but for any service and date and with no departure time, so every trip
	 * between the pair matches.
	 */
	private static ScheduledServiceTripFilters tripFrom(ScheduledService service, String date, String departure, String destination) {
		ScheduledServiceStopFilters stops = stopFilters(departure, destination);
		stops.setDepartureDate(date);
		service.completeStopsArrayUpdate(stops);
		ScheduledServiceTripFilters trip = new ScheduledServiceTripFilters();
		trip.setDepartureDate(date);
		trip.setDepartureStops(stops.getDepartureStops());
		trip.setDestinationStops(stops.getDestinationStops());
		return trip;
	}

	@Test
	public void aTripAcrossTwoMidnightsArrivesTwoDaysLaterAndShowsThatDate() throws Exception {
		// Mondays: A at 22:00, B at 01:00 the next day, C at 01:00 the day after that
		ScheduledService twoNights = schedule("America/Chicago", stop(1, "A") + "," + stop(2, "B") + "," + stop(3, "C"),
				"{\"dayOfWeek\":2}", stopTime(1, 1, 79200, 0, 0) + "," + stopTime(2, 2, 90000, 0, 0) + "," + stopTime(3, 3, 176400, 0, 0));
		Itinerary itinerary = twoNights.getItinerariesFor(tripFrom(twoNights, "12/14/2026", "A, ST", "C, ST"))[0];
		// 176400 - 79200 = 97200 seconds, which is 27 hours. The arrival counts two whole days
		// plus one hour from the departure day's midnight.
		assertEquals(2 * 86400 + 3600, itinerary.getFirstLeg().getDestinationStopArrivalSeconds());
		assertEquals(27 * 3600, itinerary.getDuration());
		// Passing true adds the month and day after the clock, because the arrival falls on a
		// later date.
		assertEquals("01:00 AM 12/16", itinerary.formatSecondsAsTimeString("America/Chicago",
				itinerary.getFirstLeg().getDestinationStopArrivalSeconds(), true));
	}

	@Test
	public void aStopWestOfTheScheduleZoneDepartsOnTheEveningBefore() throws Exception {
		// Mondays on New York time: A, on Chicago time, at 00:30 (Sunday 23:30 there), to B at 03:00
		ScheduledService east = schedule("America/New_York", stop(1, "A") + "," + stop(2, "B").replace("Chicago", "New_York"),
				"{\"dayOfWeek\":2}", stopTime(1, 1, 1800, 0, 0) + "," + stopTime(2, 2, 10800, 0, 0));
		// The replace above switches only B's stop to New York time, so A alone shows the one-hour
		// difference from the schedule zone.
		ScheduledServiceStopFilters filters = stopFilters(null, null);
		filters.setDepartureDate("12/13/2026");
		// A departs on the evening before the schedule's Monday, so it is listed for that earlier
		// date. B, whose clock matches the schedule zone, is listed for Monday.
		assertEquals(Arrays.asList("A, ST"), cityStates(east.getStateCityMatrixFor(ScheduledService.DEPARTURE, filters)));
		filters.setDepartureDate("12/14/2026");
		assertEquals(Arrays.asList("B, ST"), cityStates(east.getStateCityMatrixFor(ScheduledService.DEPARTURE, filters)));

		Itinerary itinerary = east.getItinerariesFor(tripFrom(east, "12/13/2026", "A, ST", "B, ST"))[0];
		assertEquals("11:30 PM", itinerary.getFirstLegScheduledDepartureTime());
		// Departure seconds count on the departure stop's clock: 23*3600 + 1800 = 84600. The
		// duration is 10800 - 1800 = 9000 seconds, 2.5 hours.
		assertEquals(23 * 3600 + 1800, itinerary.getFirstLegDepartureSeconds());
		assertEquals(2 * 3600 + 1800, itinerary.getDuration());
	}

	private static String stop(int id, String city) {
		// Every stop uses its city as its name, with state ST, Chicago time and the same
		// coordinates, so cityStates yields names like "A, ST".
		return "{\"objectid\":" + id + ",\"name\":\"" + city + "\",\"timezone\":\"America/Chicago\",\"lat\":1,\"lon\":1,\"city\":\"" + city
				+ "\",\"state\":\"ST\"}";
	}

	private static String stopTime(int id, int stopId, int seconds, int pickupType, int dropoffType) {
		// sequence equals objectid, and arrival equals departure, so each call is a single
		// instant.
		return "{\"objectid\":" + id + ",\"stopId\":" + stopId + ",\"sequence\":" + id + ",\"arrivalSeconds\":" + seconds
				+ ",\"departureSeconds\":" + seconds + ",\"pickupType\":" + pickupType + ",\"dropoffType\":" + dropoffType + "}";
	}
}
