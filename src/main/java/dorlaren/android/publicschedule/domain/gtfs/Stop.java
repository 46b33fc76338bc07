/*
 * Holds a stop's id, names, time zone, coordinates and address parts. Jackson fills it through the
 * no-argument constructor and the setters, skipping unknown properties. The Parcel constructor and
 * writeToParcel copy the same eleven fields in one fixed order. ScheduledStop extends this class
 * without overriding writeToParcel, so parceling a ScheduledStop writes only these eleven fields.
 */
package dorlaren.android.publicschedule.domain.gtfs;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A stop of a public schedule. The service sends stops to the screens, so it is Parcelable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Stop implements Parcelable {
	private Long objectid;
	private String name;
	private String shortName;
	/**
	 * Leg copies this string as its departure or destination time zone. Nothing here parses or
	 * checks it.
	 */
	private String timezone;
	/**
	 * Boxed, so a stop may lack coordinates. writeValue and readValue keep the null, but Leg
	 * unboxes these into doubles and fails on null.
	 */
	private Double lat;
	private Double lon;
	private String address;
	/**
	 * ScheduledStop.getCityState joins city and state with a comma and a space, so a null here
	 * shows there as the text null.
	 */
	private String city;
	private String state;
	private String zipcode;
	private String directions;

	/**
	 * Rebuilds a plain Stop from a parcel. This CREATOR must stay public, static, final and named
	 * CREATOR.
	 */
	public static final Parcelable.Creator<Stop> CREATOR = new Parcelable.Creator<Stop>() {
		public Stop createFromParcel(Parcel in) {
			return new Stop(in);
		}

		public Stop[] newArray(int size) {
			return new Stop[size];
		}
	};

	public Stop() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public Stop(Parcel in) {
		// Each read must match the write at the same position in writeToParcel. Reading the Long
		// and Double fields with readValue keeps nulls.
		objectid = (Long) in.readValue(Long.class.getClassLoader());
		name = in.readString();
		shortName = in.readString();
		timezone = in.readString();
		lat = (Double) in.readValue(Double.class.getClassLoader());
		lon = (Double) in.readValue(Double.class.getClassLoader());
		address = in.readString();
		city = in.readString();
		state = in.readString();
		zipcode = in.readString();
		// The last field in both methods. A new field can go after it in both places without
		// moving the others.
		directions = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeValue(objectid);
		out.writeString(name);
		out.writeString(shortName);
		out.writeString(timezone);
		out.writeValue(lat);
		out.writeValue(lon);
		out.writeString(address);
		out.writeString(city);
		out.writeString(state);
		out.writeString(zipcode);
		out.writeString(directions);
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
}
