package dorlaren.android.publicschedule.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dorlaren.android.publicschedule.domain.gtfs.Stop;

/**
 * The timetable engine's copy of a Stop, with which weekdays it is departed from and arrived at, the
 * routes that call at it, and every trip stop made there.
 */
public class ScheduledStop extends Stop implements Comparable<ScheduledStop> {
	private int departureOnWeekDay;
	private int arrivalForDepartureOnWeekDay;
	private Set<String> scheduledRouteNames = new HashSet<String>();
	private List<ScheduledTripStop> scheduledTripStops = new ArrayList<ScheduledTripStop>();

	public int getDepartureOnWeekDay() {
		return departureOnWeekDay;
	}

	public void setDepartureOnWeekDay(int departureOnWeekDay) {
		this.departureOnWeekDay = departureOnWeekDay;
	}

	public int getArrivalForDepartureOnWeekDay() {
		return arrivalForDepartureOnWeekDay;
	}

	public void setArrivalForDepartureOnWeekDay(int arrivalForDepartureOnWeekDay) {
		this.arrivalForDepartureOnWeekDay = arrivalForDepartureOnWeekDay;
	}

	public Set<String> getScheduledRouteNames() {
		return scheduledRouteNames;
	}

	public List<ScheduledTripStop> getScheduledTripStops() {
		return scheduledTripStops;
	}

	public String getCityState() {
		return getCity() + ", " + getState();
	}

	/**
	 * The trip stops are sorted by time and chained once loading finishes; these are the chain's
	 * ends.
	 */
	public ScheduledTripStop getFirstScheduledTripStop() {
		return scheduledTripStops.get(0);
	}

	public ScheduledTripStop getLastScheduledTripStop() {
		return scheduledTripStops.get(scheduledTripStops.size() - 1);
	}

	/**
	 * Bit c of each mask marks weekday c, as in ScheduledTripStop.picksUpOnWeekDay.
	 */
	public boolean departsOnWeekday(int c) {
		int bit = (int) Math.pow(2.0d, c);
		return (departureOnWeekDay & bit) == bit;
	}

	public boolean arrivesForDepartureOnWeekDay(int c) {
		int bit = (int) Math.pow(2.0d, c);
		return (arrivalForDepartureOnWeekDay & bit) == bit;
	}

	public int compareTo(ScheduledStop another) {
		int byName = getName().compareTo(another.getName());
		return byName != 0 ? byName : getObjectid().compareTo(another.getObjectid());
	}
}
