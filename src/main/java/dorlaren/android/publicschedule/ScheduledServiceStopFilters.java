/*
 * Carries the stop-selection state so it can cross Android component boundaries as a Parcel: the
 * departure date, the stops scheduled for departure and for destination, the chosen city-state and
 * stop name at each end, and the departure schedule. The Parcel constructor and writeToParcel must
 * agree field by field: the date goes first, then the two stop arrays, then the five strings.
 * CREATOR is what the platform uses to rebuild instances from a parcel.
 */
package dorlaren.android.publicschedule;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import dorlaren.android.publicschedule.domain.ScheduledStopOnDay;

public class ScheduledServiceStopFilters implements Parcelable {

	/**
	 * Required by Parcelable; newArray only allocates, and its slots stay null.
	 */
	public static final Parcelable.Creator<ScheduledServiceStopFilters> CREATOR = new Parcelable.Creator<ScheduledServiceStopFilters>() {
		public ScheduledServiceStopFilters createFromParcel(Parcel in) {
			return new ScheduledServiceStopFilters(in);
		}

		public ScheduledServiceStopFilters[] newArray(int size) {
			return new ScheduledServiceStopFilters[size];
		}
	};

	private ScheduledStopOnDay[] departureStops = null;
	private ScheduledStopOnDay[] destinationStops = null;
	private String departureDate;
	private String departureCityState;
	private String departureStopName;
	private String destinationCityState;
	private String destinationStopName;
	private String departureSchedule;

	public ScheduledServiceStopFilters() {
	}

	public ScheduledServiceStopFilters(Parcel in) {
		departureDate = in.readString();

		// A null array written by writeToParcel reads back as null, so the field stays null
		// instead of becoming an empty array.
		departureStops = null;

		Parcelable[] array = in
				.readParcelableArray(ScheduledStopOnDay.class.getClassLoader());
		if (array != null) {
			// readParcelableArray yields a Parcelable[], which cannot be cast to
			// ScheduledStopOnDay[]; Arrays.copyOf with the target class builds a correctly typed
			// array of the same length.
			departureStops = Arrays.copyOf(array, array.length, ScheduledStopOnDay[].class);
		}

		destinationStops = null;
		array = in.readParcelableArray(ScheduledStopOnDay.class.getClassLoader());
		if (array != null) {
			destinationStops = Arrays.copyOf(array, array.length, ScheduledStopOnDay[].class);
		}

		// These five reads follow the string order of writeToParcel; swapping any two would
		// silently exchange the values.
		departureCityState = in.readString();
		departureStopName = in.readString();
		destinationCityState = in.readString();
		destinationStopName = in.readString();
		departureSchedule = in.readString();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(departureDate);
		out.writeParcelableArray(departureStops, flags);
		out.writeParcelableArray(destinationStops, flags);
		out.writeString(departureCityState);
		out.writeString(departureStopName);
		out.writeString(destinationCityState);
		out.writeString(destinationStopName);
		out.writeString(departureSchedule);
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

	public String getDepartureCityState() {
		return departureCityState;
	}

	public void setDepartureCityState(String departureCityState) {
		this.departureCityState = departureCityState;
	}

	public String getDepartureStopName() {
		return departureStopName;
	}

	public void setDepartureStopName(String departureStopName) {
		this.departureStopName = departureStopName;
	}

	public String getDestinationCityState() {
		return destinationCityState;
	}

	public void setDestinationCityState(String destinationCityState) {
		this.destinationCityState = destinationCityState;
	}

	public String getDestinationStopName() {
		return destinationStopName;
	}

	public void setDestinationStopName(String destinationStopName) {
		this.destinationStopName = destinationStopName;
	}

	public String getDepartureSchedule() {
		return departureSchedule;
	}

	public void setDepartureSchedule(String departureSchedule) {
		this.departureSchedule = departureSchedule;
	}

}
