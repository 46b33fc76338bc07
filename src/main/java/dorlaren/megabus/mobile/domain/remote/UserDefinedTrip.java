/*
 * Carries one saved trip as seven strings, filled from JSON by Jackson through the setters or from
 * a Parcel when passed between Android components. writeToParcel and the Parcel constructor must
 * use the same field order. equals and hashCode compare the same six fields and leave
 * departureDate out, so two trips that differ only in date count as equal.
 */
package dorlaren.megabus.mobile.domain.remote;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so extra fields in the
 * input are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class UserDefinedTrip implements Parcelable {

	private String departureStopName;
	private String destinationStopName;
	private String departureDate;
	private String departureCityState;
	private String destinationCityState;
	private String departureSchedule;
	private String departureTime;

	/**
	 * Android reads this static field to rebuild instances, and arrays of them, from a Parcel.
	 */
	public static final Parcelable.Creator<UserDefinedTrip> CREATOR = new Parcelable.Creator<UserDefinedTrip>() {
		public UserDefinedTrip createFromParcel(Parcel in) {
			return new UserDefinedTrip(in);
		}

		public UserDefinedTrip[] newArray(int size) {
			return new UserDefinedTrip[size];
		}
	};

	/**
	 * Reads strings in exactly the order writeToParcel writes them; swapping one line on either
	 * side silently shifts values into the wrong fields.
	 */
	public UserDefinedTrip(Parcel in) {
		departureDate = in.readString();
		departureCityState = in.readString();
		departureStopName = in.readString();
		destinationCityState = in.readString();
		destinationStopName = in.readString();
		departureSchedule = in.readString();
		departureTime = in.readString();
	}

	/**
	 * Arguments come in the same order as the parcel fields, not the order of the field
	 * declarations.
	 */
	public UserDefinedTrip(String departureDate,
			String departureCityState, String departureStopName,
			String destinationCityState, String destinationStopName,
			String departureSchedule, String departureTime) {
		super();
		this.departureDate = departureDate;
		this.departureCityState = departureCityState;
		this.departureStopName = departureStopName;
		this.destinationCityState = destinationCityState;
		this.destinationStopName = destinationStopName;
		this.departureSchedule = departureSchedule;
		this.departureTime = departureTime;
	}

	/**
	 * Jackson needs this no-argument constructor to create an instance before it applies
	 * properties.
	 */
	public UserDefinedTrip() {

	}

	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(departureDate);
		dest.writeString(departureCityState);
		dest.writeString(departureStopName);
		dest.writeString(destinationCityState);
		dest.writeString(destinationStopName);
		dest.writeString(departureSchedule);
		dest.writeString(departureTime);
	}

	public String getDepartureStopName() {
		return departureStopName;
	}

	public void setDepartureStopName(String departureStopName) {
		this.departureStopName = departureStopName;
	}

	public String getDestinationStopName() {
		return destinationStopName;
	}

	public void setDestinationStopName(String destinationStopName) {
		this.destinationStopName = destinationStopName;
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

	public String getDestinationCityState() {
		return destinationCityState;
	}

	public void setDestinationCityState(String destinationCityState) {
		this.destinationCityState = destinationCityState;
	}

	public String getDepartureSchedule() {
		return departureSchedule;
	}

	public void setDepartureSchedule(String departureSchedule) {
		this.departureSchedule = departureSchedule;
	}

	public String getDepartureTime() {
		return departureTime;
	}

	public void setDepartureTime(String departureTime) {
		this.departureTime = departureTime;
	}

	/**
	 * Compares the six fields other than departureDate. Each field matches when both values are
	 * null or both are equal strings, so null and an empty string differ. Any object that is not a
	 * UserDefinedTrip, including null, gives false.
	 */
	public boolean equals(Object o) {
		if (o instanceof UserDefinedTrip) {
			UserDefinedTrip t = (UserDefinedTrip) o;
			if (((t.getDepartureCityState() == null)
					&& (this.departureCityState == null) || t.getDepartureCityState() != null && t
					.getDepartureCityState().equals(this.departureCityState))
					&& ((t.getDepartureStopName() == null)
							&& (this.departureStopName == null) || t.getDepartureStopName() != null && t
							.getDepartureStopName().equals(
									this.departureStopName))
					&& ((t.getDestinationCityState() == null)
							&& (this.destinationCityState == null) || t.getDestinationCityState() != null && t
							.getDestinationCityState().equals(
									this.destinationCityState))
					&& ((t.getDestinationStopName() == null)
							&& (this.destinationStopName == null) || t.getDestinationStopName() != null && t
							.getDestinationStopName().equals(
									this.destinationStopName))
					&& ((t.getDepartureSchedule() == null)
							&& (this.departureSchedule == null) || t.getDepartureSchedule() != null && t
							.getDepartureSchedule().equals(
									this.departureSchedule))
					&& ((t.getDepartureTime() == null)
							&& (this.departureTime == null) || t.getDepartureTime() != null && t
							.getDepartureTime().equals(this.departureTime))) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Sums the hashes of the same six fields, with null adding 0, so objects equal under equals
	 * always share a hash. Because addition ignores order, a trip and its reverse with departure
	 * and destination swapped also collide.
	 */
	@Override
	public int hashCode() {
		int code = 0;
		if (departureCityState != null)
			code += departureCityState.hashCode();
		if (departureStopName != null)
			code += departureStopName.hashCode();
		if (destinationCityState != null)
			code += destinationCityState.hashCode();
		if (destinationStopName != null)
			code += destinationStopName.hashCode();
		if (departureSchedule != null)
			code += departureSchedule.hashCode();
		if (departureTime != null)
			code += departureTime.hashCode();
		return code;
	}

}
