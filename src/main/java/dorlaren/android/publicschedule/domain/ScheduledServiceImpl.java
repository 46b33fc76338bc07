/*
 * Builds an in-memory timetable from one or more GTFS-style public schedules and answers stop,
 * route and itinerary queries against it. Loading turns each stop time into a trip stop that is
 * chained two ways. One chain runs along its trip (prev/next trip stop). The other, built after
 * sorting, runs through all trip stops at the same physical stop (prev/next stop stop), and the
 * transfer searches scan it. Weekdays are tracked as bit masks keyed by Calendar day numbers and
 * shifted when a time runs past midnight. Stop queries walk trips forward from departures or
 * backward from destinations; itineraries come from a depth-first search that pushes and pops
 * legs. loadFromPublicSchedules must run before any query, because every query reads
 * scheduledStops.
 */
package dorlaren.android.publicschedule.domain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import dorlaren.android.publicschedule.ScheduledService;
import dorlaren.android.publicschedule.ScheduledServiceStopFilters;
import dorlaren.android.publicschedule.ScheduledServiceTripFilters;
import dorlaren.android.publicschedule.StateCityMatrix;
import dorlaren.android.publicschedule.StopInCity;
import dorlaren.android.publicschedule.StopInState;
import dorlaren.android.publicschedule.domain.gtfs.PublicSchedule;
import dorlaren.android.publicschedule.domain.gtfs.Route;
import dorlaren.android.publicschedule.domain.gtfs.Schedule;
import dorlaren.android.publicschedule.domain.gtfs.Stop;
import dorlaren.android.publicschedule.domain.gtfs.StopTime;
import dorlaren.android.publicschedule.domain.gtfs.Trip;

public class ScheduledServiceImpl implements ScheduledService {
	/**
	 * Every merged stop, sorted by its natural order. Each load replaces it, and every lookup by
	 * objectid scans it linearly.
	 */
	private List<ScheduledStop> scheduledStops;	
	/**
	 * Caps how deeply transfer searches may nest; at 0 each stop walk and each itinerary follows a
	 * single trip.
	 */
	private static int NUMBER_OF_TRANSFERS = 0;
	/**
	 * Together with the maximum below, this forms an inclusive layover window for transfers: 5
	 * minutes up to 420 minutes (7 hours).
	 */
	private static int MINIMUM_LAYOVER_MINUTES = 5;
	private static int MAXIMUM_LAYOVER_MINUTES = 7*60;
	/**
	 * Used to split schedule times into whole days plus a time of day, and to shift layovers
	 * across midnight.
	 */
	private static int SECONDS_IN_A_DAY = 86400;
	
	public ScheduledServiceImpl() {
		super();
	}

	/**
	 * Adds one schedule's stops and trips to the shared lookups. Stops merge by objectid across
	 * calls, so a stop seen earlier gains more trip stops instead of a second ScheduledStop. Each
	 * stop time becomes a ScheduledTripStop linked to the previous one of the same trip, in the
	 * order getStopTimes returns them, and the first becomes the trip's first trip stop. Every
	 * stop time's stop id must be present among the stops loaded so far.
	 */
	private void internalLoadFromPublicSchedule(Map<Long, Stop> stopLookup, Map<Long, ScheduledStop> scheduledStopLookup, Long companyLocationId, PublicSchedule publicSchedule) {
		// Stops are indexed before any trip is read, because each stop time looks up its stop here
		// when it first creates the ScheduledStop.
		for (Stop stop : publicSchedule.getStops()) {
			stopLookup.put(stop.getObjectid(), stop);
		}
		for (Route route : publicSchedule.getRoutes()) {
			for (Trip trip : route.getTrips()) {
				ScheduledTrip scheduledTrip = new ScheduledTrip();
				scheduledTrip.setTimezone(publicSchedule.getTimezone());
				scheduledTrip.setCompanyLocationId(companyLocationId);
				scheduledTrip.setRouteName(route.getName());
				scheduledTrip.setColor(route.getColor());
				scheduledTrip.setName(trip.getName());
				scheduledTrip.setPaths(route.getPaths());
				int i;
				for (Schedule schedule : trip.getSchedules()) {
					// The schedule's day number is used directly as an index, so the trip's
					// weekday array must be long enough to hold every day number the schedules
					// use.
					scheduledTrip.getDayOfWeekSchedule()[schedule.getDayOfWeek()] = true;
				}
				// One bit per flagged index, so a trip running on days 2 and 6 gives 4 + 64 = 68.
				// Each drop-off starts its arrival mask from these bits.
				int daysOfWeekBits = 0;
				for (i = 0; i < scheduledTrip.getDayOfWeekSchedule().length; i++) {
					if (scheduledTrip.getDayOfWeekSchedule()[i]) {
						daysOfWeekBits |= (int)Math.pow(2, i);
					}
				}
				ScheduledTripStop currentScheduledTripStop, prevScheduledTripStop = null;
				for (StopTime stopTime : trip.getStopTimes()) {
					// ScheduledStops are created only on first use, so a stop that no trip visits
					// never enters scheduledStops.
					ScheduledStop scheduledStop = scheduledStopLookup.get(stopTime.getStopId());
					if (scheduledStop == null) {
						scheduledStop = new ScheduledStop();
						Stop stop = stopLookup.get(stopTime.getStopId());
						scheduledStop.setObjectid(stop.getObjectid());
						scheduledStop.setName(stop.getName());
						scheduledStop.setTimezone(stop.getTimezone());
						scheduledStop.setLat(stop.getLat());
						scheduledStop.setLon(stop.getLon());
						scheduledStop.setAddress(stop.getAddress());
						scheduledStop.setCity(stop.getCity());
						scheduledStop.setState(stop.getState());
						scheduledStop.setDirections(stop.getDirections());
						scheduledStop.setShortName(stop.getShortName());
						scheduledStop.setZipcode(stop.getZipcode());
						scheduledStopLookup.put(scheduledStop.getObjectid(), scheduledStop);
					}
					currentScheduledTripStop = new ScheduledTripStop(); 
					currentScheduledTripStop.setScheduledTrip(scheduledTrip);
					currentScheduledTripStop.setScheduledService(this);
					currentScheduledTripStop.setScheduledStop(scheduledStop);
					currentScheduledTripStop.setObjectid(stopTime.getObjectid());
					currentScheduledTripStop.setStopSequence(stopTime.getSequence());
					// A trip stop with no pickup keeps departure 0 and a pickup increment of 0.
					Integer departureSeconds = 0;
					int pickupIncrementTotal = 0;
					if (stopTime.getPickupType() != ScheduledTripStop.NO_PICKUP_AVAILABLE) {
						departureSeconds = stopTime.getDepartureSeconds();
						// A zero departure counts as missing and falls back to the arrival, so a
						// departure at exactly midnight takes the arrival value instead.
						if (departureSeconds == null || departureSeconds == 0) {
							departureSeconds = stopTime.getArrivalSeconds();
						}				
						// Times are moved from the schedule's zone to the stop's own zone using
						// raw offsets. With the schedule at UTC-5 and the stop at UTC-6, offset is
						// 3600000 ms, so a 10:00 time (36000) becomes 32400 (09:00).
						if (!scheduledStop.getTimezone().equals(publicSchedule.getTimezone())) {
							int offset = TimeZone.getTimeZone(publicSchedule.getTimezone()).getRawOffset() - TimeZone.getTimeZone(scheduledStop.getTimezone()).getRawOffset();
							departureSeconds -= offset/1000;
						}
						// Times past midnight are split into whole days plus a remainder: 90000
						// (25:00) gives increment 1 and leaves 3600 (01:00), and -1800 (23:30 the
						// day before) gives increment -1 and leaves 84600.
						int increment = Math.floorDiv(departureSeconds, SECONDS_IN_A_DAY);
						pickupIncrementTotal += increment;
						departureSeconds -= (increment * SECONDS_IN_A_DAY);
						// Each weekday the trip runs is shifted by the day increment and set in
						// both the stop's departure mask and this trip stop's pickup mask. A 25:00
						// pickup on a trip running Monday (2) therefore marks Tuesday (3).
						for (i = 0; i < scheduledTrip.getDayOfWeekSchedule().length; i++) {
							int day = dayOfWeekIncrement(i, increment);
							if (scheduledTrip.getDayOfWeekSchedule()[i]) {
								scheduledStop.setDepartureOnWeekDay(scheduledStop.getDepartureOnWeekDay() | ((int)Math.pow(2, day)));
								currentScheduledTripStop.setPickupOnWeekDay(currentScheduledTripStop.getPickupOnWeekDay() | ((int)Math.pow(2, day)));
							}
						}
					}
					Integer arrivalSeconds = 0;
					int dropoffIncrementTotal = 0;
					if (stopTime.getDropoffType() != ScheduledTripStop.NO_DROPOFF_AVAILABLE) {
						int arrivalDaysOfWeekBits = daysOfWeekBits;
						arrivalSeconds = stopTime.getArrivalSeconds();
						// As with pickups, an arrival of 0 is treated as missing and the departure
						// is used.
						if (arrivalSeconds == null || arrivalSeconds == 0) {
							arrivalSeconds = stopTime.getDepartureSeconds();
						}				
						if (!scheduledStop.getTimezone().equals(publicSchedule.getTimezone())) {
							int offset = TimeZone.getTimeZone(publicSchedule.getTimezone()).getRawOffset() - TimeZone.getTimeZone(scheduledStop.getTimezone()).getRawOffset();
							arrivalSeconds -= offset/1000;
						}
						// The same day split as for pickups: the whole days go into the drop-off
						// increment and the remainder stays as the time of day.
						int increment = Math.floorDiv(arrivalSeconds, SECONDS_IN_A_DAY);
						dropoffIncrementTotal += increment;
						arrivalSeconds -= (increment * SECONDS_IN_A_DAY);
						for (i = 0; i < scheduledTrip.getDayOfWeekSchedule().length; i++) {
							int day = dayOfWeekIncrement(i, increment);
							if (scheduledTrip.getDayOfWeekSchedule()[i]) {
								// The trip's own days are ORed together with this stop's shifted
								// drop-off days, and the result goes into the stop's arrival mask
								// below.
								arrivalDaysOfWeekBits |= ((int)Math.pow(2, day));
								currentScheduledTripStop.setDropoffOnWeekDay(currentScheduledTripStop.getDropoffOnWeekDay() | ((int)Math.pow(2, day)));
							}
						}
						scheduledStop.setArrivalForDepartureOnWeekDay(scheduledStop.getArrivalForDepartureOnWeekDay() | arrivalDaysOfWeekBits);
					}
					// Route names are recorded whether or not this trip stop allows pickup or
					// drop-off.
					scheduledStop.getScheduledRouteNames().add(route.getName());
					// Stored times are already reduced to a time of day after the split. The day
					// offset lives only in the two increment fields.
					currentScheduledTripStop.setArrivalSeconds(arrivalSeconds);
					currentScheduledTripStop.setDepartureSeconds(departureSeconds);
					currentScheduledTripStop.setDropoffType(stopTime.getDropoffType());
					currentScheduledTripStop.setPickupType(stopTime.getPickupType());
					currentScheduledTripStop.setPickupDayIncrement(pickupIncrementTotal);
					currentScheduledTripStop.setDropoffDayIncrement(dropoffIncrementTotal);
					// The first stop time of a trip has no predecessor and becomes the trip's
					// entry point; every later one is linked both ways to the one before it.
					if (prevScheduledTripStop == null) {
						scheduledTrip.setFirstScheduledTripStop(currentScheduledTripStop);
					} else {
						prevScheduledTripStop.setNextScheduledTripStop(currentScheduledTripStop);
						currentScheduledTripStop.setPrevScheduledTripStop(prevScheduledTripStop);
					}
					// Trip stops are added unsorted; internalLoadFinish sorts each stop's list
					// before chaining it.
					scheduledStop.getScheduledTripStops().add(currentScheduledTripStop);
					prevScheduledTripStop = currentScheduledTripStop;
				}
			}
		}
	}

	/**
	 * Snapshots the merged stops into scheduledStops, sorts them, then sorts each stop's trip
	 * stops by their natural order and links neighbours with prev/next stop-stop references. The
	 * two ends of each chain stay null. The transfer searches treat running off either end as
	 * crossing midnight and wrap to the stop's first or last trip stop.
	 */
	private void internalLoadFinish(Map<Long, ScheduledStop> scheduledStopLookup) {
		scheduledStops = new ArrayList<ScheduledStop>(scheduledStopLookup.values());
		Collections.sort(scheduledStops);
		ScheduledTripStop prevScheduledTripStop;
		for (ScheduledStop scheduledStop : scheduledStops) {
			Collections.sort(scheduledStop.getScheduledTripStops());
			prevScheduledTripStop = null;
			for (ScheduledTripStop currentScheduledTripStop : scheduledStop.getScheduledTripStops()) {
				if (prevScheduledTripStop != null) {
					prevScheduledTripStop.setNextScheduledStopStop(currentScheduledTripStop);
					currentScheduledTripStop.setPrevScheduledStopStop(prevScheduledTripStop);
				}
				prevScheduledTripStop = currentScheduledTripStop;
			}
		}
	}
	
	/**
	 * Reads schedules as parallel arrays: publicSchedules[i] belongs to companyLocationIds[i], and
	 * the id array's length sets how many are read. Both lookups are shared across entries so
	 * stops merge by objectid. The finish step then replaces any stops loaded before.
	 */
	public void loadFromPublicSchedules(long[] companyLocationIds, PublicSchedule[] publicSchedules) {
		Map<Long, ScheduledStop> scheduledStopLookup = new HashMap<Long, ScheduledStop>();
		Map<Long, Stop> stopLookup = new HashMap<Long, Stop>();		
		for (int i = 0; i < companyLocationIds.length; i++) {
			internalLoadFromPublicSchedule(stopLookup, scheduledStopLookup, companyLocationIds[i], publicSchedules[i]);
		}
		internalLoadFinish(scheduledStopLookup);
	}

	/**
	 * Parses an MM/dd/yyyy date in the default time zone and returns its Calendar weekday, 1 for
	 * Sunday through 7 for Saturday. These numbers index the trip weekday arrays and the weekday
	 * bit masks throughout the class.
	 */
	protected int getDayOfWeek(String dateString) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		Date date = null;
		try {
			date = sdf.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Lists the stops a rider can depart from on the date's weekday. With no destination filter it
	 * takes every stop, on the chosen route if one is set, whose departure mask holds that day.
	 * With a destination filter it walks backward from each trip stop at the matching destination
	 * stops, once for each weekday 1 to 7 as the drop-off day. It keeps stops that pick up both on
	 * the walked day and on the requested weekday. Returns null rather than an empty array when
	 * nothing matches.
	 */
	private ScheduledStopOnDay[] loadDepartureStops(ScheduledServiceStopFilters filters) {
		List<ScheduledStopOnDay> scheduledStopOnDayList = new ArrayList<ScheduledStopOnDay>();
		int dayOfWeek = getDayOfWeek(filters.getDepartureDate());
		if (filters.getDestinationCityState() == null && filters.getDestinationStopName() == null) {
			for (ScheduledStop scheduledStop : scheduledStops) {
				if (filters.getDepartureSchedule() == null || scheduledStop.getScheduledRouteNames().contains(filters.getDepartureSchedule())) {
					if (scheduledStop.departsOnWeekday(dayOfWeek)) {
						ScheduledStopOnDay sosod = new ScheduledStopOnDay(scheduledStop.getObjectid(), dayOfWeek);
						// contains relies on ScheduledStopOnDay equality, so each stop and day
						// pair is kept once; the check is linear per add.
						if (!scheduledStopOnDayList.contains(sosod)) {
							scheduledStopOnDayList.add(sosod);
						}
					}
				}
			}
		} else {
			for (ScheduledStop scheduledStop : scheduledStops) {
				if (filters.getDepartureSchedule() == null || scheduledStop.getScheduledRouteNames().contains(filters.getDepartureSchedule())) {
					if (filters.getDestinationCityState() == null || scheduledStop.getCityState().equals(filters.getDestinationCityState())) {
						if (filters.getDestinationStopName() == null || scheduledStop.getName().equals(filters.getDestinationStopName())) {
							if (scheduledStop.arrivesForDepartureOnWeekDay(dayOfWeek)) {
								for (ScheduledTripStop tripStop : scheduledStop.getScheduledTripStops()) {
									if (filters.getDepartureSchedule() == null || tripStop.getScheduledTrip().getRouteName().equals(filters.getDepartureSchedule())) {
										// Trying every drop-off weekday lets a trip that is picked
										// up on the requested day but drops off after midnight be
										// reached through the later weekday.
										for (int i = 1; i < 8; i++) {
											walkTripStopsBackwards(filters, scheduledStopOnDayList, tripStop, scheduledStop, 0, i, 0, dayOfWeek);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		ScheduledStopOnDay[] scheduledStopOnDays = null;
		if (!scheduledStopOnDayList.isEmpty()) {
			scheduledStopOnDays = scheduledStopOnDayList.toArray(new ScheduledStopOnDay[scheduledStopOnDayList.size()]);
		}
		return scheduledStopOnDays;
	}

	/**
	 * Linear scan of scheduledStops by objectid that returns null when no stop has the id. Callers
	 * use the result directly, so the ids they pass come from this service's own stops.
	 */
	private ScheduledStop getInternalScheduledStopForFilterScheduledStop(Long scheduledStopObjectid) {
		Iterator<ScheduledStop> iter = scheduledStops.iterator();
		ScheduledStop internalStop = null;
		while (iter.hasNext() && internalStop == null) {
			ScheduledStop stop = iter.next();
			if (stop.getObjectid().equals(scheduledStopObjectid)) {
				internalStop = stop;
			}
		}
		return internalStop;
	}
	
	/**
	 * Walks from a drop-off trip stop back toward the start of its trip, adding each earlier stop
	 * where a rider could have boarded. The walk ends at the trip's start, at another visit to the
	 * destination stop, or at a trip stop whose sequence equals the origin's. processingDayOfWeek
	 * starts as the drop-off weekday and steps back as pickup increments change between
	 * neighbours. A stop is kept only if it picks up on that shifted day and on originalDayOfWeek
	 * and passes the departure city and stop-name filters.
	 */
	private void walkTripStopsBackwards(ScheduledServiceStopFilters filters, List<ScheduledStopOnDay> scheduledStopOnDayList, ScheduledTripStop originTripStop, ScheduledStop destinationStop, 
			int processedTransfers, int processingDayOfWeek, int increment, int originalDayOfWeek) {
		if (filters.getDepartureSchedule() == null || originTripStop.getScheduledTrip().getRouteName().contains(filters.getDepartureSchedule())) {
			if (originTripStop.dropsOffOnWeekDay(processingDayOfWeek)) {
				Integer pickupIncrementTotal = originTripStop.getPickupDayIncrement();
				ScheduledTripStop prevScheduledTripStop = originTripStop.getPrevScheduledTripStop();
				while (
					prevScheduledTripStop != null &&
					prevScheduledTripStop.getScheduledStop() != destinationStop &&
					!prevScheduledTripStop.getStopSequence().equals(originTripStop.getStopSequence())
				) {
					if (prevScheduledTripStop.getPickupType() != ScheduledTripStop.NO_PICKUP_AVAILABLE) {
						// pickupIncrementTotal holds the later neighbour's increment. With that
						// neighbour at 1 (after midnight) and this stop at 0, the day moves back
						// one, for example Tuesday (3) to Monday (2). Any difference moves the day
						// by exactly one.
						if (!prevScheduledTripStop.getPickupDayIncrement().equals(pickupIncrementTotal)) {
							increment -= SECONDS_IN_A_DAY;
							processingDayOfWeek = dayOfWeekDecrement(processingDayOfWeek, 1);
						}
						if (prevScheduledTripStop.picksUpOnWeekDay(processingDayOfWeek)) {
							if (prevScheduledTripStop.picksUpOnWeekDay(originalDayOfWeek)) {
								if (
									(
										filters.getDepartureCityState() == null ||
										prevScheduledTripStop.getScheduledStop().getCityState().equals(filters.getDepartureCityState())
									) &&
									(
										filters.getDepartureStopName() == null ||
										prevScheduledTripStop.getScheduledStop().getName().equals(filters.getDepartureStopName())
									)
								) {
									ScheduledStopOnDay sosod = new ScheduledStopOnDay(prevScheduledTripStop.getScheduledStop().getObjectid(), processingDayOfWeek);
									if (!scheduledStopOnDayList.contains(sosod)) {
										scheduledStopOnDayList.add(sosod);
									}
								}
							}
						}
					} 
					// Transfer search: scans the other trip stops at this stop backward along the
					// stop-stop chain for drop-offs on other routes whose layover falls in the
					// window, and recurses from each one as a new drop-off point.
					if (processedTransfers < NUMBER_OF_TRANSFERS) {
						processedTransfers += 1;
						int localIncrement = 0;
						ScheduledTripStop nextScheduledStopStop = prevScheduledTripStop.getPrevScheduledStopStop();
						// Running off the start of the chain wraps to the stop's last trip stop,
						// which counts as one day earlier.
						if (nextScheduledStopStop == null) { 
							localIncrement -= SECONDS_IN_A_DAY;
							processingDayOfWeek = dayOfWeekDecrement(processingDayOfWeek, 1);
							nextScheduledStopStop = prevScheduledTripStop.getScheduledStop().getLastScheduledTripStop();
						}
						// The scan ends when it comes around again to the trip stop it started
						// from.
						while (nextScheduledStopStop != prevScheduledTripStop) {
							if (nextScheduledStopStop.getDropoffType() != ScheduledTripStop.NO_DROPOFF_AVAILABLE) {
								if (!nextScheduledStopStop.getScheduledTrip().getRouteName().equals(prevScheduledTripStop.getScheduledTrip().getRouteName())) {
									// localIncrement is 0 or a negative multiple of 86400, so
									// subtracting it adds a day per wrap. An arrival of 85800
									// (23:50) on the wrapped side and a departure of 600 (00:10)
									// give (600 + 86400 - 85800) / 60 = 20 minutes.
									int layoverMinutes = (prevScheduledTripStop.getDepartureSeconds() - localIncrement - nextScheduledStopStop.getArrivalSeconds())/60;
									if (layoverMinutes >= MINIMUM_LAYOVER_MINUTES && layoverMinutes <= MAXIMUM_LAYOVER_MINUTES) {
										int localIncrementAndIncrement = increment - localIncrement;
										walkTripStopsBackwards(filters, scheduledStopOnDayList, nextScheduledStopStop, prevScheduledTripStop.getScheduledStop(), processedTransfers, processingDayOfWeek, localIncrementAndIncrement, originalDayOfWeek);
										increment = localIncrementAndIncrement + localIncrement;
									}
								}
							}
							nextScheduledStopStop = nextScheduledStopStop.getPrevScheduledStopStop();
							if (nextScheduledStopStop == null) { 
								localIncrement -= SECONDS_IN_A_DAY;
								processingDayOfWeek = dayOfWeekDecrement(processingDayOfWeek, 1);
								nextScheduledStopStop = prevScheduledTripStop.getScheduledStop().getLastScheduledTripStop();
							}
						}
						processedTransfers -= 1;
						// After a wrap the weekday is stepped forward one day before the walk
						// continues along the trip.
						if (localIncrement != 0) {
							processingDayOfWeek = dayOfWeekIncrement(processingDayOfWeek, 1);
						}
					}
					// The current stop's increment becomes the reference for comparing with the
					// stop before it.
					pickupIncrementTotal = prevScheduledTripStop.getPickupDayIncrement();
					prevScheduledTripStop = prevScheduledTripStop.getPrevScheduledTripStop();
				}
			}
		}
	}

	/**
	 * Mirror of loadDepartureStops. Without departure filters it takes stops whose arrival mask
	 * holds the date's weekday. With them it walks forward from every trip stop at matching
	 * departure stops that depart that day. Returns null when nothing matches.
	 */
	private ScheduledStopOnDay[] loadDestinationStops(ScheduledServiceStopFilters filters) {
		int dayOfWeek = getDayOfWeek(filters.getDepartureDate());
		List<ScheduledStopOnDay> scheduledStopOnDayList = new ArrayList<ScheduledStopOnDay>();
		if (filters.getDepartureCityState() == null && filters.getDepartureStopName() == null) {
			for (ScheduledStop scheduledStop : scheduledStops) {
				if (filters.getDepartureSchedule() == null || scheduledStop.getScheduledRouteNames().contains(filters.getDepartureSchedule())) {
					if (scheduledStop.arrivesForDepartureOnWeekDay(dayOfWeek)) {
						ScheduledStopOnDay sosod = new ScheduledStopOnDay(scheduledStop.getObjectid(), dayOfWeek);
						if (!scheduledStopOnDayList.contains(sosod)) {
							scheduledStopOnDayList.add(sosod);
						}
					}
				}
			}
		} else {
			for (ScheduledStop scheduledStop : scheduledStops) {
				if (filters.getDepartureSchedule() == null || scheduledStop.getScheduledRouteNames().contains(filters.getDepartureSchedule())) {
					if (filters.getDepartureCityState() == null || scheduledStop.getCityState().equals(filters.getDepartureCityState())) {
						if (filters.getDepartureStopName() == null || scheduledStop.getName().equals(filters.getDepartureStopName())) {
							if (scheduledStop.departsOnWeekday(dayOfWeek)) {
								for (ScheduledTripStop tripStop : scheduledStop.getScheduledTripStops()) {
									// Every trip stop at the stop is tried; walkTripStops itself
									// skips those that do not pick up on the day.
									walkTripStops(filters, scheduledStopOnDayList, tripStop, scheduledStop, 0, dayOfWeek, 0);
								}
							}
						}
					}
				}
			}
		}
		ScheduledStopOnDay[] scheduledStopOnDays = null;
		if (!scheduledStopOnDayList.isEmpty()) {
			scheduledStopOnDays = scheduledStopOnDayList.toArray(new ScheduledStopOnDay[scheduledStopOnDayList.size()]);
		}
		return scheduledStopOnDays;
	}
	
	private boolean walkTripStopsBackwardsLookingForDepartureOn(ScheduledServiceStopFilters filters, ScheduledTripStop originTripStop, ScheduledStop destinationStop, 
			int processedTransfers, int processingDayOfWeek, int increment, int originalDayOfWeek) {
		boolean foundJourneysEnd = false;
		if (filters.getDepartureSchedule() == null || originTripStop.getScheduledTrip().getRouteName().equals(filters.getDepartureSchedule())) {
			if (originTripStop.dropsOffOnWeekDay(processingDayOfWeek)) {
				Integer pickupIncrementTotal = originTripStop.getPickupDayIncrement();
				ScheduledTripStop prevScheduledTripStop = originTripStop.getPrevScheduledTripStop();
				while (
					!foundJourneysEnd &&
					prevScheduledTripStop != null &&
					prevScheduledTripStop.getScheduledStop() != destinationStop &&
					!prevScheduledTripStop.getStopSequence().equals(originTripStop.getStopSequence())
				) {
					if (prevScheduledTripStop.picksUpOnWeekDay(originalDayOfWeek) && originalDayOfWeek == processingDayOfWeek) {
						foundJourneysEnd = true;
					} else {
						foundJourneysEnd = false;
					}
					if (!foundJourneysEnd) {
						if (!prevScheduledTripStop.getPickupDayIncrement().equals(pickupIncrementTotal)) {
							increment -= SECONDS_IN_A_DAY;
							processingDayOfWeek = dayOfWeekDecrement(processingDayOfWeek, 1);
						}
						if (processedTransfers < NUMBER_OF_TRANSFERS) {
							processedTransfers += 1;
							int localIncrement = 0;
							ScheduledTripStop nextScheduledStopStop = prevScheduledTripStop.getPrevScheduledStopStop();
							if (nextScheduledStopStop == null) { 
								localIncrement -= SECONDS_IN_A_DAY;
								processingDayOfWeek = dayOfWeekDecrement(processingDayOfWeek, 1);
								nextScheduledStopStop = prevScheduledTripStop.getScheduledStop().getLastScheduledTripStop();
							}
							while (!foundJourneysEnd && nextScheduledStopStop != prevScheduledTripStop) {
								if (nextScheduledStopStop.getDropoffType() != ScheduledTripStop.NO_DROPOFF_AVAILABLE) {
									if (!nextScheduledStopStop.getScheduledTrip().getRouteName().equals(prevScheduledTripStop.getScheduledTrip().getRouteName())) {
										int layoverMinutes = (prevScheduledTripStop.getDepartureSeconds() - localIncrement - nextScheduledStopStop.getArrivalSeconds())/60;
										if (layoverMinutes >= MINIMUM_LAYOVER_MINUTES && layoverMinutes <= MAXIMUM_LAYOVER_MINUTES) {
											int localIncrementAndIncrement = increment - localIncrement;
											foundJourneysEnd = walkTripStopsBackwardsLookingForDepartureOn(filters, nextScheduledStopStop, prevScheduledTripStop.getScheduledStop(), processedTransfers, processingDayOfWeek, localIncrementAndIncrement, originalDayOfWeek);
											increment = localIncrementAndIncrement + localIncrement;
										}
									}
								}
								if (!foundJourneysEnd) {
									nextScheduledStopStop = nextScheduledStopStop.getPrevScheduledStopStop();
									if (nextScheduledStopStop == null) { 
										localIncrement -= SECONDS_IN_A_DAY;
										processingDayOfWeek = dayOfWeekDecrement(processingDayOfWeek, 1);
										nextScheduledStopStop = prevScheduledTripStop.getScheduledStop().getLastScheduledTripStop();
									}
								}
							}
							processedTransfers -= 1;
							if (localIncrement != 0) {
								processingDayOfWeek = dayOfWeekIncrement(processingDayOfWeek, 1);
							}
						}
					}
					if (!foundJourneysEnd) {
						pickupIncrementTotal = prevScheduledTripStop.getPickupDayIncrement();
						prevScheduledTripStop = prevScheduledTripStop.getPrevScheduledTripStop();
					}
				}
			}
		}
		return foundJourneysEnd;
	}	

	/**
	 * Walks forward along a trip from a boarding trip stop, adding each later stop where the rider
	 * can get off and that passes the destination city and stop-name filters. The walk ends at the
	 * trip's end, at a return to the stop passed as destinationStop (callers pass the boarding
	 * stop itself), or at the origin's sequence number. processingDayOfWeek advances as drop-off
	 * increments change between neighbours. Each stop is recorded with the weekday on which it is
	 * reached, not the boarding weekday.
	 */
	private void walkTripStops(ScheduledServiceStopFilters filters, List<ScheduledStopOnDay> scheduledStopOnDayList, ScheduledTripStop originTripStop, ScheduledStop destinationStop, int processedTransfers, int processingDayOfWeek, int increment) {
		if (filters.getDepartureSchedule() == null || originTripStop.getScheduledTrip().getRouteName().equals(filters.getDepartureSchedule())) {
			if (originTripStop.picksUpOnWeekDay(processingDayOfWeek)) {
				Integer dropoffIncrementTotal = originTripStop.getDropoffDayIncrement();
				ScheduledTripStop nextScheduledTripStop = originTripStop.getNextScheduledTripStop();
				while (
					nextScheduledTripStop != null &&
					nextScheduledTripStop.getScheduledStop() != destinationStop &&
					!nextScheduledTripStop.getStopSequence().equals(originTripStop.getStopSequence())
				) {
					if (nextScheduledTripStop.getDropoffType() != ScheduledTripStop.NO_DROPOFF_AVAILABLE) {
						// With the boarding stop at increment 0 and this stop at 1, the day moves
						// forward one, for example Saturday (7) to Sunday (1).
						if (!nextScheduledTripStop.getDropoffDayIncrement().equals(dropoffIncrementTotal)) {
							increment += SECONDS_IN_A_DAY;
							processingDayOfWeek = dayOfWeekIncrement(processingDayOfWeek, 1);
						}
						if (nextScheduledTripStop.dropsOffOnWeekDay(processingDayOfWeek)) {
							if (
								(
									filters.getDestinationCityState() == null ||
									nextScheduledTripStop.getScheduledStop().getCityState().equals(filters.getDestinationCityState())
								) &&
								(
									filters.getDestinationStopName() == null ||
									nextScheduledTripStop.getScheduledStop().getName().equals(filters.getDestinationStopName())
								)
							) {
								ScheduledStopOnDay sosod = new ScheduledStopOnDay(nextScheduledTripStop.getScheduledStop().getObjectid(), processingDayOfWeek);
								if (!scheduledStopOnDayList.contains(sosod)) {
									scheduledStopOnDayList.add(sosod);
								}
							}
						}
					} 
					// Transfer search: scans the other trip stops at this stop forward along the
					// stop-stop chain for pickups on other routes that leave within the layover
					// window, and recurses from each as a new boarding point.
					if (processedTransfers < NUMBER_OF_TRANSFERS) {
						processedTransfers += 1;
						int localIncrement = 0;
						ScheduledTripStop nextScheduledStopStop = nextScheduledTripStop.getNextScheduledStopStop();
						// Running off the end of the chain wraps to the stop's first trip stop,
						// which counts as the next day.
						if (nextScheduledStopStop == null) { 
							localIncrement += SECONDS_IN_A_DAY;
							processingDayOfWeek = dayOfWeekIncrement(processingDayOfWeek, 1);
							nextScheduledStopStop = nextScheduledTripStop.getScheduledStop().getFirstScheduledTripStop();
						}
						while (nextScheduledStopStop != nextScheduledTripStop) {
							if (nextScheduledStopStop.getPickupType() != ScheduledTripStop.NO_PICKUP_AVAILABLE) {
								if (!nextScheduledStopStop.getScheduledTrip().getRouteName().equals(nextScheduledTripStop.getScheduledTrip().getRouteName())) {
									// Example: an arrival of 36000 (10:00) and a departure of
									// 36900 (10:15) give 15 minutes, which is inside the window;
									// after a wrap, localIncrement adds 86400 to the departure.
									int layoverMinutes = (nextScheduledStopStop.getDepartureSeconds() + localIncrement - nextScheduledTripStop.getArrivalSeconds())/60;
									if (layoverMinutes >= MINIMUM_LAYOVER_MINUTES && layoverMinutes <= MAXIMUM_LAYOVER_MINUTES) {
										int localIncrementAndIncrement = increment + localIncrement;
										walkTripStops(filters, scheduledStopOnDayList, nextScheduledStopStop, nextScheduledTripStop.getScheduledStop(), processedTransfers, processingDayOfWeek, localIncrementAndIncrement);
										increment = localIncrementAndIncrement - localIncrement;
									}
								}
							}
							nextScheduledStopStop = nextScheduledStopStop.getNextScheduledStopStop();
							if (nextScheduledStopStop == null) { 
								localIncrement += SECONDS_IN_A_DAY;
								processingDayOfWeek = dayOfWeekIncrement(processingDayOfWeek, 1);
								nextScheduledStopStop = nextScheduledTripStop.getScheduledStop().getFirstScheduledTripStop();
							}
						}
						processedTransfers -= 1;
						// After a wrap the weekday is stepped back one day before the walk
						// continues along the trip.
						if (localIncrement > 0) {
							processingDayOfWeek = dayOfWeekDecrement(processingDayOfWeek, 1);
						}
					}
					dropoffIncrementTotal = nextScheduledTripStop.getDropoffDayIncrement();
					nextScheduledTripStop = nextScheduledTripStop.getNextScheduledTripStop();
				}
			}
		}
	}

	/**
	 * Stops with a null or empty city or state are left out of the matrix. No stops (null) give
	 * an empty matrix.
	 */
	private StateCityMatrix buildStateCityMatrixFrom(ScheduledStopOnDay[] scheduledStopOnDays) {
		StateCityMatrix stateCityMatrix = new StateCityMatrix();
		for (int i = 0; scheduledStopOnDays != null && i < scheduledStopOnDays.length; i++) {
			// Entries are built from scheduledStops, so each id resolves here; the lookup is a
			// linear scan per entry.
			ScheduledStop scheduledStop = this.getInternalScheduledStopForFilterScheduledStop(scheduledStopOnDays[i].getScheduledStopObjectid());
	 		if (
	 			scheduledStop.getCity() != null && scheduledStop.getState() != null &&
	 			!scheduledStop.getState().equals("") && !scheduledStop.getCity().equals("")
	 		) {
		 		// Stops are grouped by state, then by city within that state, creating each group
		 		// on first use.
		 		StopInState stopInState = stateCityMatrix.getOrCreateStateStopsFor(scheduledStop.getState());
		 		StopInCity stopInCity = stopInState.getOrCreateCityStopsFor(scheduledStop.getCity());
		 		stopInCity.addScheduledStop(scheduledStopOnDays[i]);
	 		}
		}
		return stateCityMatrix;
	}
	
	// DEPARTURE gives departure stops; any other direction gives destination stops
	public StateCityMatrix getStateCityMatrixFor(int direction, ScheduledServiceStopFilters filters) {
		return 
			(direction == DEPARTURE) ?
				buildStateCityMatrixFrom(loadDepartureStops(filters)) :
			buildStateCityMatrixFrom(loadDestinationStops(filters));			
	}

	/**
	 * DEPARTURE rebuilds departure stops from the current destination stops. Any other value
	 * rebuilds destination stops from the current departure stops. The source array must be
	 * non-null.
	 */
	public void updateStopsArray(int direction, ScheduledServiceStopFilters filters) {
		if (direction == DEPARTURE) {
			resetDepartureStopsArray(filters);
		} else {
			resetDestinationStopsArray(filters);
		}
	}
	
	/**
	 * Turns a chosen city into concrete stop arrays. A departure matrix is built for the date with
	 * the date as its only filter, and the chosen departure city is looked up in it; if no
	 * departure city is set, the destination city is used. That city's stops fill the matching
	 * array. If the other side is also set, it is recomputed from those stops and then used to
	 * narrow the first side, or its filters are cleared when nothing connects. A city missing from
	 * the matrix clears every city, stop-name and route filter, while an unknown state leaves the
	 * filters as they were.
	 */
	public void completeStopsArrayUpdate(ScheduledServiceStopFilters filters) {
		ScheduledServiceStopFilters tempFilters = new ScheduledServiceStopFilters();
		tempFilters.setDepartureDate(filters.getDepartureDate());
		StateCityMatrix stateCityMatrix = this.getStateCityMatrixFor(DEPARTURE, tempFilters);
		if (stateCityMatrix != null) {
			if (filters.getDepartureCityState() != null) {
				String cityState = filters.getDepartureCityState();
				// City and state are split at the last comma, skipping the comma and one space.
				// "Springfield, IL" gives idx 11, city "Springfield" and state "IL", so the value
				// must contain a comma followed by a space.
				int idx = cityState.lastIndexOf(',');
				String city = cityState.substring(0, idx);
				String state = cityState.substring(idx+2);
				StopInState stopInState= stateCityMatrix.getStateStopsFor(state);
				if (stopInState != null) {
					StopInCity stopInCity = stopInState.getCityStopsFor(city);
					if (stopInCity != null) {
						filters.setDepartureStops(stopInCity.getScheduledStopOnDays());
						if (filters.getDestinationCityState() != null) {
							// The destination array is cleared first because
							// resetDestinationStopsArray sets it only when stops are found, so
							// null afterwards means no destination is reachable.
							filters.setDestinationStops(null);
							resetDestinationStopsArray(filters);
							if (filters.getDestinationStops() == null) {
								filters.setDestinationCityState(null);
								filters.setDestinationStopName(null);
							} else {
								// Narrows the departures to those that reach the recomputed
								// destinations.
								resetDepartureStopsArray(filters);
							}
						}
					} else {
						// The city is not served on this date, so every selection that depends on
						// it is dropped.
						filters.setDepartureCityState(null);
						filters.setDestinationCityState(null);
						filters.setDepartureStopName(null);
						filters.setDestinationStopName(null);
						filters.setDepartureSchedule(null);
					}
				}
			} else if (filters.getDestinationCityState() != null) {
				String cityState = filters.getDestinationCityState();
				int idx = cityState.lastIndexOf(',');
				String city = cityState.substring(0, idx);
				String state = cityState.substring(idx+2);
				StopInState stopInState = stateCityMatrix.getStateStopsFor(state);
				if (stopInState != null) {
					StopInCity stopInCity = stopInState.getCityStopsFor(city);
					if (stopInCity != null) {
						// Same pattern from the destination side: the city's stops become the
						// destination array before the other side is considered.
						filters.setDestinationStops(stopInCity.getScheduledStopOnDays());
						if (filters.getDepartureCityState() != null) {
							resetDepartureStopsArray(filters);
							if (filters.getDepartureStops() == null) {
								filters.setDepartureCityState(null);
								filters.setDepartureStopName(null);
							} else {
								resetDestinationStopsArray(filters);
							}
						}
					} else {
						filters.setDepartureCityState(null);
						filters.setDestinationCityState(null);
						filters.setDepartureStopName(null);
						filters.setDestinationStopName(null);
						filters.setDepartureSchedule(null);
					}
				}				
			}
		} else {
			filters.setDepartureCityState(null);
			filters.setDestinationCityState(null);
			filters.setDepartureStopName(null);
			filters.setDestinationStopName(null);
			filters.setDepartureSchedule(null);
		}
	}
	
	/**
	 * Returns plain Stop copies of loaded stop data in the order of the ids. Ids with no loaded
	 * stop are skipped, so the result can be shorter than the input.
	 */
	public Stop[] getStopsByObjectId(long[] objectids) {
		List<Stop> stops = new ArrayList<Stop>();
		ScheduledStop scheduledStop;
		Stop stop;
		for (int i = 0; i < objectids.length; i++) {
			scheduledStop = getInternalScheduledStopForFilterScheduledStop(objectids[i]);
			if (scheduledStop != null) {
				stop = new Stop();
				stop.setObjectid(scheduledStop.getObjectid());
				stop.setName(scheduledStop.getName());
				stop.setTimezone(scheduledStop.getTimezone());
				stop.setLat(scheduledStop.getLat());
				stop.setLon(scheduledStop.getLon());
				stop.setShortName(scheduledStop.getShortName());
				stop.setAddress(scheduledStop.getAddress());
				stop.setCity(scheduledStop.getCity());
				stop.setState(scheduledStop.getState());
				stop.setZipcode(scheduledStop.getZipcode());
				stop.setDirections(scheduledStop.getDirections());
				stops.add(stop);
			}
		}
		return stops.toArray(new Stop[stops.size()]);
	}
		
	/**
	 * Recomputes destination stops by walking forward from every trip stop at each current
	 * departure stop, starting on the date's weekday. filters.getDepartureStops() must be
	 * non-null. When nothing is found the existing destination array is left as it was, not
	 * cleared.
	 */
	private void resetDestinationStopsArray(ScheduledServiceStopFilters filters) {
		List<ScheduledStopOnDay> scheduledStopOnDayList = new ArrayList<ScheduledStopOnDay>();
		ScheduledStop scheduledStop;
		for (ScheduledStopOnDay scheduledStopOnDay : filters.getDepartureStops()) {
			scheduledStop = getInternalScheduledStopForFilterScheduledStop(scheduledStopOnDay.getScheduledStopObjectid());
			for (ScheduledTripStop tripStop : scheduledStop.getScheduledTripStops()) {
				walkTripStops(filters, scheduledStopOnDayList, tripStop, scheduledStop, 0, getDayOfWeek(filters.getDepartureDate()), 0);
			}
		}
		if (!scheduledStopOnDayList.isEmpty()) {
			filters.setDestinationStops(scheduledStopOnDayList.toArray(new ScheduledStopOnDay[scheduledStopOnDayList.size()]));
		} 		
	}

	/**
	 * Backward counterpart: each destination entry's stored weekday is the drop-off day to walk
	 * back from, and the date's weekday is the day the boarding stop must also serve. The
	 * departure array is left unchanged when no stops are found.
	 */
	private void resetDepartureStopsArray(ScheduledServiceStopFilters filters) {
		List<ScheduledStopOnDay> scheduledStopOnDayList = new ArrayList<ScheduledStopOnDay>();
		ScheduledStop scheduledStop;
		int dayOfWeek;
		for (ScheduledStopOnDay scheduledStopOnDay : filters.getDestinationStops()) {
			scheduledStop = getInternalScheduledStopForFilterScheduledStop(scheduledStopOnDay.getScheduledStopObjectid());
			dayOfWeek = scheduledStopOnDay.getDayOfWeek();
			for (ScheduledTripStop tripStop : scheduledStop.getScheduledTripStops()) {
				walkTripStopsBackwards(filters, scheduledStopOnDayList, tripStop, scheduledStop, 0, dayOfWeek, 0, getDayOfWeek(filters.getDepartureDate()));
			}
		}
		if (!scheduledStopOnDayList.isEmpty()) {
			filters.setDepartureStops(scheduledStopOnDayList.toArray(new ScheduledStopOnDay[scheduledStopOnDayList.size()]));
		} 		
	}
	
	/**
	 * DEPARTURE lists the names of departure stops; any other value lists the names of destination
	 * stops.
	 */
	public String[] getStopNamesFor(int direction, ScheduledServiceStopFilters filters) {
		return 
			(direction == DEPARTURE) ?
				buildStopNamesFrom(loadDepartureStops(filters)) :
			buildStopNamesFrom(loadDestinationStops(filters));			
	}

	/**
	 * Several stop-day entries can share a name, so names are de-duplicated and then sorted
	 * alphabetically. No stops (null) give no names.
	 */
	private String[] buildStopNamesFrom(ScheduledStopOnDay[] scheduledStopOnDays) {
		Set<String> stopNames = new HashSet<String>();
		for (int i = 0; scheduledStopOnDays != null && i < scheduledStopOnDays.length; i++) {
			ScheduledStop scheduledStop = this.getInternalScheduledStopForFilterScheduledStop(scheduledStopOnDays[i].getScheduledStopObjectid());
			stopNames.add(scheduledStop.getName());
		}
		List<String> list = new ArrayList<String>(stopNames);
		Collections.sort(list);
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Depth-first search for itineraries from one boarding trip stop. The first leg must match the
	 * route and departure-time filters, but transfer legs need not. Each later drop-off stop of
	 * the trip is pushed onto currentItinerary as a leg. Reaching destinationStop snapshots the
	 * legs into a new Itinerary; otherwise a transfer search may recurse. The leg is popped before
	 * moving on, so one currentItinerary serves the whole recursion. increment is the boarding
	 * stop's offset in seconds from the service date.
	 */
	private void buildItineraries(ScheduledServiceTripFilters filters, List<Itinerary> itineraries, Itinerary currentItinerary, ScheduledTripStop originTripStop, ScheduledStop originStop, ScheduledStop destinationStop, int processedTransfers, int processingDayOfWeek, int increment) {
		if (
			processedTransfers > 0 ||
			(
				processedTransfers == 0 &&
				(filters.getDepartureSchedule() == null || originTripStop.getScheduledTrip().getRouteName().equals(filters.getDepartureSchedule())) &&
				(processedTransfers == 0) &&
				(filters.getDepartureTime() == null || originTripStop.getFormattedDepartureTime().equals(filters.getDepartureTime()))
			)
		) {
			if (originTripStop.picksUpOnWeekDay(processingDayOfWeek)) {
				ScheduledTripStop nextScheduledTripStop = originTripStop.getNextScheduledTripStop();
				Integer prevDropoffIncrementTotal = originTripStop.getDropoffDayIncrement();
				// localIncrement is the current stop's offset, growing by 86400 per day step,
				// while increment stays fixed at the boarding offset.
				int localIncrement = increment;
				ScheduledTripStop prevScheduledTripStop = originTripStop;
				// The walk ends at the trip's end or on a return to the origin stop.
				while (nextScheduledTripStop != null && nextScheduledTripStop.getScheduledStop() != originStop) {
					if (nextScheduledTripStop.getDropoffDayIncrement() != prevScheduledTripStop.getDropoffDayIncrement()) {
						// The day difference is measured from the previous stop. With that stop's
						// increment 0 and this stop at 1, the leg arrives 86400 seconds later on
						// the next weekday.
						int dayDiff = nextScheduledTripStop.getDropoffDayIncrement() - prevScheduledTripStop.getDropoffDayIncrement();
						prevDropoffIncrementTotal += dayDiff;
						localIncrement += (SECONDS_IN_A_DAY*dayDiff);
						processingDayOfWeek = dayOfWeekIncrement(processingDayOfWeek, dayDiff);
					}
					if (nextScheduledTripStop.getDropoffType() != ScheduledTripStop.NO_DROPOFF_AVAILABLE) {
						Leg leg = new Leg();
						//determine the departure time of this leg's trip

						ScheduledTrip scheduledTrip = originTripStop.getScheduledTrip();
						// The trip's departure is taken from the first stop's arrival, or from its
						// departure when the arrival is 0.
						Integer tripDepartureSeconds = scheduledTrip.getFirstScheduledTripStop().getArrivalSeconds();
						if (tripDepartureSeconds == 0) {
							tripDepartureSeconds = scheduledTrip.getFirstScheduledTripStop().getDepartureSeconds();
						}
						leg.setTripDepartureSeconds(tripDepartureSeconds+increment);
						leg.setDepartureInfoFromScheduledTripStop(originTripStop, increment);
						leg.setDestinationInfoFromScheduledTripStop(nextScheduledTripStop, localIncrement);
						leg.setPaths(scheduledTrip.getPaths());
						leg.setStartStops(scheduledTrip.getStartStopsFor(originTripStop.getScheduledStop().getObjectid(), originTripStop.getStopSequence(), nextScheduledTripStop.getScheduledStop().getObjectid(), nextScheduledTripStop.getStopSequence()));
						currentItinerary.getLegs().add(leg);
						//base case - we have arrived at the predetermined destination
						if (nextScheduledTripStop.getScheduledStop() == destinationStop) {
							Itinerary itinerary = new Itinerary();
							itinerary.setServiceDate(filters.getDepartureDate());
							itinerary.setTimezone(originTripStop.getScheduledTrip().getTimezone());
							// The legs are copied because currentItinerary keeps changing as the
							// search backtracks.
							itinerary.setLegs(new ArrayList<Leg>(currentItinerary.getLegs()));
							addItinerary(itineraries, itinerary);
						} else {
							if (processedTransfers < NUMBER_OF_TRANSFERS) {
								processedTransfers += 1;
								int localIncrement2 = 0;
								ScheduledTripStop nextScheduledStopStop = nextScheduledTripStop.getNextScheduledStopStop();
								if (nextScheduledStopStop == null) { 
									localIncrement2 += SECONDS_IN_A_DAY;
									processingDayOfWeek = dayOfWeekIncrement(processingDayOfWeek, 1);
									nextScheduledStopStop = nextScheduledTripStop.getScheduledStop().getFirstScheduledTripStop();
								}
								// Unlike the stop walks, this scan stops at the first trip stop on
								// the same route instead of skipping over it.
								while (
									nextScheduledStopStop != nextScheduledTripStop &&
									!nextScheduledStopStop.getScheduledTrip().getRouteName().equals(nextScheduledTripStop.getScheduledTrip().getRouteName())
								) {
									if (nextScheduledStopStop.getPickupType() != ScheduledTripStop.NO_PICKUP_AVAILABLE) {
										// Layover in minutes from arriving here to the candidate's
										// departure, with localIncrement2 adding 86400 for each
										// wrap past the stop's last trip stop.
										int layoverMinutes = (nextScheduledStopStop.getDepartureSeconds() + localIncrement2 - nextScheduledTripStop.getArrivalSeconds())/60;
										if (layoverMinutes >= MINIMUM_LAYOVER_MINUTES && layoverMinutes <= MAXIMUM_LAYOVER_MINUTES) {
											int localIncrementAndIncrement2 = localIncrement + localIncrement2;
											buildItineraries(filters, itineraries, currentItinerary, nextScheduledStopStop, originStop, destinationStop, processedTransfers, processingDayOfWeek, localIncrementAndIncrement2);
											localIncrement = localIncrementAndIncrement2 - localIncrement2;
										}
									}
									nextScheduledStopStop = nextScheduledStopStop.getNextScheduledStopStop();
									if (nextScheduledStopStop == null) { 
										localIncrement2 += SECONDS_IN_A_DAY;
										processingDayOfWeek = dayOfWeekIncrement(processingDayOfWeek, 1);
										nextScheduledStopStop = nextScheduledTripStop.getScheduledStop().getFirstScheduledTripStop();
									}
								}
								processedTransfers -= 1;
								if (localIncrement2 > 0) {
									processingDayOfWeek = dayOfWeekDecrement(processingDayOfWeek, 1);
								}
							}
						}
						// Pops the leg so the next candidate stop starts from the same prefix of
						// legs.
						currentItinerary.getLegs().remove(leg);
					}
					prevScheduledTripStop = nextScheduledTripStop;
					nextScheduledTripStop = nextScheduledTripStop.getNextScheduledTripStop();
				}
				if (prevDropoffIncrementTotal > 0) {
					processingDayOfWeek = dayOfWeekDecrement(processingDayOfWeek, prevDropoffIncrementTotal);
				}
			}
		}
	}

	/**
	 * Adds an itinerary unless one for the same overall trip is already kept. Only the first match
	 * is compared. The new itinerary replaces it when it has fewer legs, or the same number of
	 * legs and a shorter duration, or the same duration and a shorter travel time. A tie on all
	 * three keeps the old one.
	 */
	private void addItinerary(List<Itinerary> itineraries, Itinerary itinerary) {
		Iterator<Itinerary> iter = itineraries.iterator();
		Itinerary itineraryFromIterator;
		boolean alreadyHave = false;
		boolean add = false;
		while (iter.hasNext() && !alreadyHave) {
			itineraryFromIterator = iter.next();
			if (itinerary.sameOverallTrip(itineraryFromIterator)) {
				alreadyHave = true;
				if (itinerary.getLegs().size() < itineraryFromIterator.getLegs().size()) {
					iter.remove();
					add = true;
				} else if (itinerary.getLegs().size() == itineraryFromIterator.getLegs().size()) {
					//more difficult comparison here, ultimately we want to add if we're faster.
					//compute time for each
					if (itinerary.getDuration() < itineraryFromIterator.getDuration()) {
						iter.remove();
						add = true;
					} else if (itinerary.getDuration() == itineraryFromIterator.getDuration()) {
						if (itinerary.getTravelTime() < itineraryFromIterator.getTravelTime()) {
							iter.remove();
							add = true;
						}
					}
				}
			}
		}
		if (!alreadyHave || add) {
			itineraries.add(itinerary);
		}
	}
	
	//collect the distinct departure times of the itineraries
	public String[] getDepartureTimesFor(Itinerary[] itineraries) {
		// Times are formatted in the zone of each first leg's departure stop and kept in itinerary
		// order. A null array gives null.
		String[] strings = null;
		if (itineraries != null) {
			List<String> temp = new ArrayList<String>();
			String s;
			for (int i = 0; i < itineraries.length; i++) {
				Itinerary itin = itineraries[i];
				
				s = itin.formatSecondsAsTimeString(itineraries[i].getFirstLeg().getDepartureStopTimezone(), itineraries[i].getFirstLeg().getDepartureStopDepartureSeconds());
				if (!temp.contains(s)) {
					temp.add(s);
				}
			}
			strings = temp.toArray(new String[temp.size()]);
		}
		return strings;
	}	


	/**
	 * Picks the first itinerary from getItinerariesFor whose first leg departs at
	 * filters.getDepartureTime(), formatted the same way as in getDepartureTimesFor. Returns null
	 * if none match or if either stop array is unset.
	 */
	public Itinerary getItinerary(ScheduledServiceTripFilters filters) {
		Itinerary[] itineraries = getItinerariesFor(filters);
		Itinerary itinerary = null;
		if (itineraries != null) {
			for (int i = 0; i < itineraries.length && itinerary == null; i++) {
				Itinerary itin = itineraries[i];
				String s = 
					itin.formatSecondsAsTimeString(itineraries[i].getFirstLeg().getDepartureStopTimezone(), itineraries[i].getFirstLeg().getDepartureStopDepartureSeconds());
				if (s.equals(filters.getDepartureTime())) {
					itinerary = itineraries[i];
				}
			}
		}
		return itinerary;
	}
	
	//only the itineraries with the fewest legs are kept, sorted
	public Itinerary[] getItinerariesFor(ScheduledServiceTripFilters filters) {
		// Returns null unless both stop arrays are set; otherwise it returns an array, which may
		// be empty.
		Itinerary[] itineraries = null;
		if (filters.getDepartureStops() != null && filters.getDestinationStops() != null) {
			int dayOfWeek = getDayOfWeek(filters.getDepartureDate());
			List<Itinerary> temp = new ArrayList<Itinerary>();
			ScheduledStop originStop, destinationScheduledStop;
			// Every departure and destination pair is searched from every trip stop at the origin,
			// starting on the date's weekday with no day offset.
			for (Long fromStopLong : filters.getUniqueDepartureStopObjectIds()) {
				for (Long toStopLong : filters.getUniqueDestinationStopObjectIds()) {
					originStop = this.getInternalScheduledStopForFilterScheduledStop(fromStopLong);
					destinationScheduledStop = this.getInternalScheduledStopForFilterScheduledStop(toStopLong);
					if (filters.getDestinationStopName() != null) {
						if (!destinationScheduledStop.getName().equals(filters.getDestinationStopName())) {
							continue;
						}
					}
					for (ScheduledTripStop scheduledTripStop : originStop.getScheduledTripStops()) {
						Itinerary newItinerary = new Itinerary();
						newItinerary.setServiceDate(filters.getDepartureDate());
						newItinerary.setTimezone(scheduledTripStop.getScheduledTrip().getTimezone());
						buildItineraries(filters, temp, newItinerary, scheduledTripStop, originStop, destinationScheduledStop, 0, dayOfWeek, 0);
					}
				}
			}
			// With results of 1, 2 and 1 legs, lowestLegCount becomes 1 and only the two 1-leg
			// itineraries are kept. With no results it stays at Integer.MAX_VALUE and nothing is
			// kept.
			int lowestLegCount = Integer.MAX_VALUE;
			for (Itinerary itinerary : temp) {
				if (itinerary.getLegs().size() < lowestLegCount) {
					lowestLegCount = itinerary.getLegs().size();
				}
			}
			List<Itinerary> temp2 = new ArrayList<Itinerary>();
			for (Itinerary itinerary : temp) {
				if (itinerary.getLegs().size() <= lowestLegCount) {
					temp2.add(itinerary);
				}
			}
			// The order comes from Itinerary's own comparison.
			Collections.sort(temp2);
			itineraries = temp2.toArray(new Itinerary[temp2.size()]);
		}		
		return itineraries;
	}	

	/**
	 * Adds the names of routes whose trips run on the date's weekday and allow pickup at any
	 * current departure stop.
	 */
	private void getDepartureStopSchedules(ScheduledServiceStopFilters filters, Set<String> scheduleNames) {
		int dayOfWeek = getDayOfWeek(filters.getDepartureDate());
		if (filters.getDepartureStops() != null) {
			ScheduledStop scheduledStop;
			for (int i = 0; i < filters.getDepartureStops().length; i++) {
				scheduledStop = this.getInternalScheduledStopForFilterScheduledStop(filters.getDepartureStops()[i].getScheduledStopObjectid());
				for (ScheduledTripStop scheduledTripStop : scheduledStop.getScheduledTripStops()) {
					//does the scheduled trip run on the departure day of the week?
					if (
						scheduledTripStop.getScheduledTrip().getDayOfWeekSchedule()[dayOfWeek] &&
						//is there pickup available?
						   scheduledTripStop.getPickupType() != ScheduledTripStop.NO_PICKUP_AVAILABLE   
					) {
						scheduleNames.add(scheduledTripStop.getScheduledTrip().getRouteName());
					}
				}
			}
		}
	}

	/**
	 * Adds the names of routes that allow drop-off at the destination stops, checking each entry's
	 * stored weekday rather than the date's weekday.
	 */
	private void getDestinationStopSchedules(ScheduledServiceStopFilters filters, Set<String> scheduleNames) {
		if (filters.getDestinationStops() != null) {
			ScheduledStop scheduledStop;
			int scheduledStopOnDayDayOfWeek;
			for (int i = 0; i < filters.getDestinationStops().length; i++) {
				scheduledStop = getInternalScheduledStopForFilterScheduledStop(filters.getDestinationStops()[i].getScheduledStopObjectid());
				scheduledStopOnDayDayOfWeek = filters.getDestinationStops()[i].getDayOfWeek();
				for (ScheduledTripStop scheduledTripStop : scheduledStop.getScheduledTripStops()) {
					//does the scheduled trip run on the specific day of the week?
					if (
						scheduledTripStop.getScheduledTrip().getDayOfWeekSchedule()[scheduledStopOnDayDayOfWeek] &&
						//is there dropoff available?
						   scheduledTripStop.getDropoffType() != ScheduledTripStop.NO_DROPOFF_AVAILABLE   
					) {
						scheduleNames.add(scheduledTripStop.getScheduledTrip().getRouteName());
					}
				}
			}
		}
	}	

	/**
	 * With no stop arrays set, lists every route that picks up anywhere on the date's weekday.
	 * Otherwise it takes the union of routes serving the chosen departure and destination stops.
	 * Names are unique and sorted.
	 */
	public String[] getScheduleNamesFor(ScheduledServiceStopFilters filters) {
		Set<String> scheduleNames = new HashSet<String>();
		if (filters.getDepartureStops() == null && filters.getDestinationStops() == null) {
			int dayOfWeek = getDayOfWeek(filters.getDepartureDate());
			for (ScheduledStop scheduledStop : scheduledStops) {
				for (ScheduledTripStop scheduledTripStop : scheduledStop.getScheduledTripStops()) {
					//does the scheduled trip run on the specific day of the week?
					if (
						scheduledTripStop.getScheduledTrip().getDayOfWeekSchedule()[dayOfWeek] &&
						//is there pickup available?
						   scheduledTripStop.getPickupType() != ScheduledTripStop.NO_PICKUP_AVAILABLE   
					) {
						scheduleNames.add(scheduledTripStop.getScheduledTrip().getRouteName());
					}
				}
			}
		} else {
			getDepartureStopSchedules(filters, scheduleNames);
			getDestinationStopSchedules(filters, scheduleNames);
		}
		List<String> list = new ArrayList<String>(scheduleNames);
		Collections.sort(list);
		return list.toArray(new String[list.size()]);
	}
	

	/**
	 * Steps a Calendar weekday back by i and wraps at most once into 1..7. Sunday (1) minus 1
	 * gives 0, which becomes 7 (Saturday), so a correct result needs the raw difference to land
	 * within one week of that range.
	 */
	private int dayOfWeekDecrement(int input, int i) {
		int answer = input - i;
		if (answer < Calendar.SUNDAY) {
			answer += 7;
		} else if (answer > Calendar.SATURDAY) {
			answer -= 7;
		}
		return answer;
	}

	/**
	 * Saturday (7) plus 1 gives 8, which wraps to 1 (Sunday). A negative i wraps the other way, as
	 * when a time before midnight gives an increment of -1.
	 */
	private int dayOfWeekIncrement(int input, int i) {
		int answer = input + i;
		if (answer > Calendar.SATURDAY) {
			answer -= 7;
		} else if (answer < Calendar.SUNDAY) {
			answer += 7;
		}
		return answer;
	}

}
