/*
 * Holds the choices that pick trips and passes them between Android components as a Parcel: the
 * date, the candidate departure and destination stops, a departure time, a schedule and a
 * destination stop name. Besides the accessors, it reduces either stop array to the set of
 * distinct scheduled stop object ids, for callers that look stops up by id.
 */
package dorlaren.android.publicschedule;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import dorlaren.android.publicschedule.domain.ScheduledStopOnDay;

/**
 * Parcelable trip-selection state. The parcel holds the date, both stop arrays, departure time,
 * schedule and destination stop name, in that order.
 */
public class ScheduledServiceTripFilters implements Parcelable {

	/**
	 * Used by the platform to rebuild instances; it delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<ScheduledServiceTripFilters> CREATOR = new Parcelable.Creator<ScheduledServiceTripFilters>() {
		public ScheduledServiceTripFilters createFromParcel(Parcel in) {
			return new ScheduledServiceTripFilters(in);
		}

		public ScheduledServiceTripFilters[] newArray(int size) {
			return new ScheduledServiceTripFilters[size];
		}
	};

	private ScheduledStopOnDay[] departureStops = null;
	private ScheduledStopOnDay[] destinationStops = null;
	private String departureDate;
	private String departureTime;
	private String departureSchedule;
	private String destinationStopName;

	public ScheduledServiceTripFilters() {
	}

	/**
	 * Must read in the same order as writeToParcel: date, departure stops, destination stops,
	 * time, schedule, destination stop name.
	 */
	public ScheduledServiceTripFilters(Parcel in) {
		departureDate = in.readString();

		departureStops = null;

		Parcelable[] array = in
				.readParcelableArray(ScheduledStopOnDay.class.getClassLoader());
		if (array != null) {
			// The copy is needed because the parcel returns a Parcelable[], which cannot be cast
			// directly to ScheduledStopOnDay[].
			departureStops = Arrays.copyOf(array, array.length,
					ScheduledStopOnDay[].class);
		}

		destinationStops = null;
		array = in.readParcelableArray(ScheduledStopOnDay.class
				.getClassLoader());
		if (array != null) {
			destinationStops = Arrays.copyOf(array, array.length,
					ScheduledStopOnDay[].class);
		}

		departureTime = in.readString();
		departureSchedule = in.readString();
		destinationStopName = in.readString();
	}

	@Override
	public int describeContents() {
		// Nothing here carries file descriptors, so the flag mask is zero.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(departureDate);
		out.writeParcelableArray(departureStops, flags);
		out.writeParcelableArray(destinationStops, flags);
		out.writeString(departureTime);
		out.writeString(departureSchedule);
		out.writeString(destinationStopName);
	}

	public String getDepartureSchedule() {
		return departureSchedule;
	}

	public void setDepartureSchedule(String departureSchedule) {
		this.departureSchedule = departureSchedule;
	}

	public ScheduledStopOnDay[] getDepartureStops() {
		return departureStops;
	}

	public void setDepartureStops(ScheduledStopOnDay[] departureStops) {
		this.departureStops = departureStops;
	}

	public ScheduledStopOnDay[] getDestinationStops() {
		return destinationStops;
	}

	public void setDestinationStops(ScheduledStopOnDay[] destinationStops) {
		this.destinationStops = destinationStops;
	}

	public String getDepartureDate() {
		return departureDate;
	}

	public void setDepartureDate(String departureDate) {
		this.departureDate = departureDate;
	}

	public String getDepartureTime() {
		return departureTime;
	}

	public void setDepartureTime(String departureTime) {
		this.departureTime = departureTime;
	}

	/**
	 * A HashSet drops repeats, so three stops sharing one object id give one entry, and the
	 * iteration order is not the order of the array. A null array gives an empty set rather than
	 * null.
	 */
	private Iterable<Long> getUniqueDestinationStopObjectIds(
			ScheduledStopOnDay[] list) {
		Set<Long> stopObjectIds = new HashSet<Long>();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				// Each element must be non-null, as its object id is read directly.
				stopObjectIds.add(list[i].getScheduledStopObjectid());
			}
		}
		return stopObjectIds;
	}

	public Iterable<Long> getUniqueDestinationStopObjectIds() {
		return getUniqueDestinationStopObjectIds(destinationStops);
	}

	public Iterable<Long> getUniqueDepartureStopObjectIds() {
		// Runs the same id collection over departureStops, so duplicates and null arrays are
		// handled as for the destination ids.
		return getUniqueDestinationStopObjectIds(departureStops);
	}

	public String getDestinationStopName() {
		return destinationStopName;
	}

	public void setDestinationStopName(String destinationStopName) {
		this.destinationStopName = destinationStopName;
	}
}
