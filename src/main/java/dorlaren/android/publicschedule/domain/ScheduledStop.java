package dorlaren.android.publicschedule.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The timetable engine's copy of a Stop: which weekdays it is departed from and arrived at, the
 * routes that call at it, and every trip stop made there.
 */
public class ScheduledStop implements Comparable<ScheduledStop> {
	private Long objectid;
	private String name;
	private String shortName;
	private String timezone;
	private Double lat;
	private Double lon;
	private String address;
	private String city;
	private String state;
	private String zipcode;
	private String directions;
	private int departureOnWeekDay;
	private int arrivalForDepartureOnWeekDay;
	private Set<String> scheduledRouteNames = new HashSet<String>();
	private List<ScheduledTripStop> scheduledTripStops = new ArrayList<ScheduledTripStop>();

	public Long getObjectid() {
		return objectid;
	}

	public void setObjectid(Long objectid) {
		this.objectid = objectid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLon() {
		return lon;
	}

	public void setLon(Double lon) {
		this.lon = lon;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getDirections() {
		return directions;
	}

	public void setDirections(String directions) {
		this.directions = directions;
	}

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

	public void setScheduledRouteNames(Set<String> scheduledRouteNames) {
		this.scheduledRouteNames = scheduledRouteNames;
	}

	public List<ScheduledTripStop> getScheduledTripStops() {
		return scheduledTripStops;
	}

	public void setScheduledTripStops(List<ScheduledTripStop> scheduledTripStops) {
		this.scheduledTripStops = scheduledTripStops;
	}

	public String getCityState() {
		return city + ", " + state;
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
		int bit = (int) Math.pow(2.0d, (double) c);
		return (departureOnWeekDay & bit) == bit;
	}

	public boolean arrivesForDepartureOnWeekDay(int c) {
		int bit = (int) Math.pow(2.0d, (double) c);
		return (arrivalForDepartureOnWeekDay & bit) == bit;
	}

	public int compareTo(ScheduledStop another) {
		int byName = name.compareTo(another.name);
		return byName != 0 ? byName : objectid.compareTo(another.objectid);
	}
}
