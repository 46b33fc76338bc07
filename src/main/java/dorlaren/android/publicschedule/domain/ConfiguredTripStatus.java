/*
 * Holds a trip's status texts, their color strings and a nested CoachPosition. Jackson fills it
 * from JSON through the setters, ignoring unknown properties, and it is passed between Android
 * components as a Parcel. writeToParcel writes the eight strings and then the position, and the
 * Parcel constructor reads them back in that exact order. A new field must be added at the same
 * place in both methods, or later fields are read from the wrong bytes.
 */
package dorlaren.android.publicschedule.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The live status of one leg's trip as the server reports it: texts with their colors, and the
 * vehicle's position when it is running.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfiguredTripStatus implements Parcelable {
	/**
	 * Each text field is followed by its color field. Both are plain strings that nothing here
	 * parses or checks, and either may be null, which writeString and readString carry through
	 * unchanged.
	 */
	private String globalStatusText;
	private String globalStatusTextColor;
	private String globalServiceAlertText;
	private String globalServiceAlertTextColor;
	private String departureDisplayStatus;
	private String departureDisplayStatusColor;
	private String destinationDisplayStatus;
	private String destinationDisplayStatusColor;
	/**
	 * May be null when no vehicle position is reported. writeParcelable writes a null marker, and
	 * readParcelable then returns null, so such a status still round-trips.
	 */
	private CoachPosition coachPosition;

	public static final Parcelable.Creator<ConfiguredTripStatus> CREATOR = new Parcelable.Creator<ConfiguredTripStatus>() {
		public ConfiguredTripStatus createFromParcel(Parcel in) {
			return new ConfiguredTripStatus(in);
		}

		public ConfiguredTripStatus[] newArray(int size) {
			return new ConfiguredTripStatus[size];
		}
	};

	public ConfiguredTripStatus() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public ConfiguredTripStatus(Parcel in) {
		globalStatusText = in.readString();
		globalStatusTextColor = in.readString();
		globalServiceAlertText = in.readString();
		globalServiceAlertTextColor = in.readString();
		departureDisplayStatus = in.readString();
		departureDisplayStatusColor = in.readString();
		destinationDisplayStatus = in.readString();
		destinationDisplayStatusColor = in.readString();
		// The class loader lets readParcelable resolve the class name written with the object and
		// use CoachPosition's CREATOR to rebuild it.
		coachPosition = in.readParcelable(CoachPosition.class.getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(globalStatusText);
		out.writeString(globalStatusTextColor);
		out.writeString(globalServiceAlertText);
		out.writeString(globalServiceAlertTextColor);
		out.writeString(departureDisplayStatus);
		out.writeString(departureDisplayStatusColor);
		out.writeString(destinationDisplayStatus);
		out.writeString(destinationDisplayStatusColor);
		// writeParcelable writes the class name and then calls CoachPosition.writeToParcel with
		// the same flags. This nests the position's fields, including its vehicle path list,
		// inside this parcel.
		out.writeParcelable(coachPosition, flags);
	}

	public String getGlobalStatusText() {
		return globalStatusText;
	}

	public void setGlobalStatusText(String globalStatusText) {
		this.globalStatusText = globalStatusText;
	}

	public String getGlobalStatusTextColor() {
		return globalStatusTextColor;
	}

	public void setGlobalStatusTextColor(String globalStatusTextColor) {
		this.globalStatusTextColor = globalStatusTextColor;
	}

	public String getGlobalServiceAlertText() {
		return globalServiceAlertText;
	}

	public void setGlobalServiceAlertText(String globalServiceAlertText) {
		this.globalServiceAlertText = globalServiceAlertText;
	}

	public String getGlobalServiceAlertTextColor() {
		return globalServiceAlertTextColor;
	}

	public void setGlobalServiceAlertTextColor(String globalServiceAlertTextColor) {
		this.globalServiceAlertTextColor = globalServiceAlertTextColor;
	}

	public String getDepartureDisplayStatus() {
		return departureDisplayStatus;
	}

	public void setDepartureDisplayStatus(String departureDisplayStatus) {
		this.departureDisplayStatus = departureDisplayStatus;
	}

	public String getDepartureDisplayStatusColor() {
		return departureDisplayStatusColor;
	}

	public void setDepartureDisplayStatusColor(String departureDisplayStatusColor) {
		this.departureDisplayStatusColor = departureDisplayStatusColor;
	}

	public String getDestinationDisplayStatus() {
		return destinationDisplayStatus;
	}

	public void setDestinationDisplayStatus(String destinationDisplayStatus) {
		this.destinationDisplayStatus = destinationDisplayStatus;
	}

	public String getDestinationDisplayStatusColor() {
		return destinationDisplayStatusColor;
	}

	public void setDestinationDisplayStatusColor(String destinationDisplayStatusColor) {
		this.destinationDisplayStatusColor = destinationDisplayStatusColor;
	}

	public CoachPosition getCoachPosition() {
		return coachPosition;
	}

	public void setCoachPosition(CoachPosition coachPosition) {
		this.coachPosition = coachPosition;
	}
}
