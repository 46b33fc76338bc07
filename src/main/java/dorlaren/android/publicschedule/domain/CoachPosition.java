/*
 * Carries a vehicle's position between JSON and Android parcels. Jackson fills it through the
 * no-argument constructor and the setters, skipping unknown properties. The Parcel constructor and
 * writeToParcel copy it between components, and both must keep the same field order and the same
 * read and write kinds, or every field after a mismatch is read wrong.
 */
package dorlaren.android.publicschedule.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Where a trip's vehicle is: position, course in degrees and the path it has driven.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoachPosition implements Parcelable {
	private Long objectid;
	private String name;
	private Double latitude;
	private Double longitude;
	/**
	 * A primitive float, so when the JSON has no course it stays 0 rather than null, and a reader
	 * cannot tell "no course" from due north.
	 */
	private float course;
	private List<LatLng2> vehiclePath;

	/**
	 * Android finds this by name to rebuild parceled objects, so it must stay a public static
	 * final field called CREATOR.
	 */
	public static final Parcelable.Creator<CoachPosition> CREATOR = new Parcelable.Creator<CoachPosition>() {
		public CoachPosition createFromParcel(Parcel in) {
			return new CoachPosition(in);
		}

		public CoachPosition[] newArray(int size) {
			return new CoachPosition[size];
		}
	};

	public CoachPosition() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public CoachPosition(Parcel in) {
		// readValue pairs with writeValue, which records a type tag, so a null Long or Double
		// survives the round trip as null.
		objectid = (Long) in.readValue(Long.class.getClassLoader());
		name = in.readString();
		latitude = (Double) in.readValue(Double.class.getClassLoader());
		longitude = (Double) in.readValue(Double.class.getClassLoader());
		course = in.readFloat();
		// writeTypedList writes a length of -1 for a null list, and createTypedArrayList then
		// returns null, so a missing path stays null rather than empty.
		vehiclePath = in.createTypedArrayList(LatLng2.CREATOR);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeValue(objectid);
		out.writeString(name);
		out.writeValue(latitude);
		out.writeValue(longitude);
		out.writeFloat(course);
		out.writeTypedList(vehiclePath);
	}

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

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public float getCourse() {
		return course;
	}

	public void setCourse(float course) {
		this.course = course;
	}

	public List<LatLng2> getVehiclePath() {
		return vehiclePath;
	}

	public void setVehiclePath(List<LatLng2> vehiclePath) {
		this.vehiclePath = vehiclePath;
	}
}
