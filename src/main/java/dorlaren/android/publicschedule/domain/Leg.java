/*
 * A leg is built in steps. setDepartureInfoFromScheduledTripStop fills the route, color and
 * boarding stop, and setDestinationInfoFromScheduledTripStop fills the alighting stop. Paths, stop
 * pairs, a live status and the trip's departure seconds are then given through setters. The leg
 * reaches screens as a Parcel: writeToParcel and the Parcel constructor list the same twenty
 * fields in the same order with matching read and write kinds. Route name and color come only from
 * the boarding call.
 */
package dorlaren.android.publicschedule.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import dorlaren.android.publicschedule.domain.gtfs.Path;

/**
 * One ride of an itinerary on one trip, from boarding to alighting. Stop ids are the trip stops'
 * ids (one call of one trip); scheduled stop ids are the stops' own. Seconds count from midnight
 * of the itinerary's service day in the stop's time zone.
 */
public class Leg implements Parcelable {
	/**
	 * Only its setter or a Parcel sets this. Neither of the two trip-stop methods below touches
	 * it.
	 */
	private int tripDepartureSeconds;
	private String routeName;
	private String color;
	/**
	 * Ids are boxed Longs, sent through writeValue and readValue so a null id survives.
	 * Coordinates and seconds are primitives and read 0 when never set.
	 */
	private Long departureStopId;
	private Long departureScheduledStopObjectid;
	private String departureStopName;
	private String departureStopTimezone;
	private double departureLatitude;
	private double departureLongitude;
	private int departureStopDepartureSeconds;
	private Long destinationStopId;
	private Long destinationScheduledStopObjectid;
	private String destinationStopName;
	private String destinationStopTimezone;
	private double destinationLatitude;
	private double destinationLongitude;
	private int destinationStopArrivalSeconds;
	/**
	 * Both lists may be null. writeTypedList writes a -1 length for null, and createTypedArrayList
	 * turns that back into null, not an empty list.
	 */
	private List<Path> paths;
	private List<StartStop> startStops;
	private ConfiguredTripStatus configuredTripStatus;

	public static final Parcelable.Creator<Leg> CREATOR = new Parcelable.Creator<Leg>() {
		public Leg createFromParcel(Parcel in) {
			return new Leg(in);
		}

		public Leg[] newArray(int size) {
			return new Leg[size];
		}
	};

	public Leg() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public Leg(Parcel in) {
		// Each read must match the write at the same position in writeToParcel. The ints, strings,
		// values, doubles and typed lists are not self-describing across kinds.
		tripDepartureSeconds = in.readInt();
		routeName = in.readString();
		color = in.readString();
		departureStopId = (Long) in.readValue(Long.class.getClassLoader());
		departureScheduledStopObjectid = (Long) in.readValue(Long.class.getClassLoader());
		departureStopName = in.readString();
		departureStopTimezone = in.readString();
		departureLatitude = in.readDouble();
		departureLongitude = in.readDouble();
		departureStopDepartureSeconds = in.readInt();
		destinationStopId = (Long) in.readValue(Long.class.getClassLoader());
		destinationScheduledStopObjectid = (Long) in.readValue(Long.class.getClassLoader());
		destinationStopName = in.readString();
		destinationStopTimezone = in.readString();
		destinationLatitude = in.readDouble();
		destinationLongitude = in.readDouble();
		destinationStopArrivalSeconds = in.readInt();
		paths = in.createTypedArrayList(Path.CREATOR);
		startStops = in.createTypedArrayList(StartStop.CREATOR);
		// The class loader lets readParcelable find ConfiguredTripStatus's CREATOR. A status
		// written as null comes back null.
		configuredTripStatus = in.readParcelable(ConfiguredTripStatus.class.getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(tripDepartureSeconds);
		out.writeString(routeName);
		out.writeString(color);
		out.writeValue(departureStopId);
		out.writeValue(departureScheduledStopObjectid);
		out.writeString(departureStopName);
		out.writeString(departureStopTimezone);
		out.writeDouble(departureLatitude);
		out.writeDouble(departureLongitude);
		out.writeInt(departureStopDepartureSeconds);
		out.writeValue(destinationStopId);
		out.writeValue(destinationScheduledStopObjectid);
		out.writeString(destinationStopName);
		out.writeString(destinationStopTimezone);
		out.writeDouble(destinationLatitude);
		out.writeDouble(destinationLongitude);
		out.writeInt(destinationStopArrivalSeconds);
		out.writeTypedList(paths);
		out.writeTypedList(startStops);
		// Nests the status and its coach position in this parcel, with the same flags.
		out.writeParcelable(configuredTripStatus, flags);
	}

	public int getTripDepartureSeconds() {
		return tripDepartureSeconds;
	}

	public void setTripDepartureSeconds(int tripDepartureSeconds) {
		this.tripDepartureSeconds = tripDepartureSeconds;
	}

	/**
	 * The route, color and stop fields have no setters. They change only through the two trip-stop
	 * methods below or through the Parcel constructor.
	 */
	public String getRouteName() {
		return routeName;
	}

	public String getColor() {
		return color;
	}

	public Long getDepartureScheduledStopObjectid() {
		return departureScheduledStopObjectid;
	}

	public String getDepartureStopName() {
		return departureStopName;
	}

	public String getDepartureStopTimezone() {
		return departureStopTimezone;
	}

	public double getDepartureLatitude() {
		return departureLatitude;
	}

	public double getDepartureLongitude() {
		return departureLongitude;
	}

	public int getDepartureStopDepartureSeconds() {
		return departureStopDepartureSeconds;
	}

	public Long getDestinationStopId() {
		return destinationStopId;
	}

	public Long getDestinationScheduledStopObjectid() {
		return destinationScheduledStopObjectid;
	}

	public String getDestinationStopName() {
		return destinationStopName;
	}

	public String getDestinationStopTimezone() {
		return destinationStopTimezone;
	}

	public double getDestinationLatitude() {
		return destinationLatitude;
	}

	public double getDestinationLongitude() {
		return destinationLongitude;
	}

	public int getDestinationStopArrivalSeconds() {
		return destinationStopArrivalSeconds;
	}

	public List<Path> getPaths() {
		return paths;
	}

	public void setPaths(List<Path> paths) {
		this.paths = paths;
	}

	public List<StartStop> getStartStops() {
		return startStops;
	}

	public void setStartStops(List<StartStop> startStops) {
		this.startStops = startStops;
	}

	public ConfiguredTripStatus getConfiguredTripStatus() {
		return configuredTripStatus;
	}

	public void setConfiguredTripStatus(ConfiguredTripStatus configuredTripStatus) {
		this.configuredTripStatus = configuredTripStatus;
	}

	/**
	 * Boarding side of the leg: the trip stop's stop and route, and its departure seconds plus the
	 * increment (whole days, in seconds, since the itinerary's service day).
	 */
	public void setDepartureInfoFromScheduledTripStop(ScheduledTripStop tripStop, int increment) {
		// tripStop, its scheduled stop and its scheduled trip must be non-null, or this throws
		// NullPointerException. The route name and color are taken from this boarding call's trip.
		ScheduledStop stop = tripStop.getScheduledStop();
		routeName = tripStop.getScheduledTrip().getRouteName();
		color = tripStop.getScheduledTrip().getColor();
		// The trip stop's own id goes to departureStopId, and the stop's id goes to
		// departureScheduledStopObjectid. The two ids name different things.
		departureStopId = tripStop.getObjectid();
		departureScheduledStopObjectid = stop.getObjectid();
		departureStopName = stop.getName();
		departureStopTimezone = stop.getTimezone();
		// getLat and getLon return Double, and assigning them to these double fields unboxes them.
		// A stop without coordinates therefore throws NullPointerException here.
		departureLatitude = stop.getLat();
		departureLongitude = stop.getLon();
		// For example, a departure at 30600 (08:30) on a leg boarded one service day later, with
		// increment 86400, is stored as 117000.
		departureStopDepartureSeconds = tripStop.getDepartureSeconds() + increment;
	}

	/**
	 * Alighting side of the leg: the trip stop's stop and its arrival seconds plus the increment.
	 */
	public void setDestinationInfoFromScheduledTripStop(ScheduledTripStop tripStop, int increment) {
		// Leaves routeName and color untouched, so a leg keeps the departure trip's route even if
		// this call's trip differs.
		ScheduledStop stop = tripStop.getScheduledStop();
		destinationStopId = tripStop.getObjectid();
		destinationScheduledStopObjectid = stop.getObjectid();
		destinationStopName = stop.getName();
		destinationStopTimezone = stop.getTimezone();
		destinationLatitude = stop.getLat();
		destinationLongitude = stop.getLon();
		// The arrival time is used here and the departure time on the boarding side, so the leg
		// runs from leaving one stop to reaching the other. An arrival of 34200 with increment 0
		// stays 34200.
		destinationStopArrivalSeconds = tripStop.getArrivalSeconds() + increment;
	}
}
