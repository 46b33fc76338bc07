/*
 * A latitude and longitude pair filled from JSON or from a Parcel. The Parcel form is two doubles,
 * latitude first, so both parcel methods must keep that order.
 */
package dorlaren.android.publicschedule.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A point of a vehicle's path.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LatLng2 implements Parcelable {
	/**
	 * Primitive doubles, so a value missing from the JSON leaves 0.0. That is a real coordinate,
	 * not a missing one.
	 */
	private double lat;
	private double lng;

	public static final Parcelable.Creator<LatLng2> CREATOR = new Parcelable.Creator<LatLng2>() {
		public LatLng2 createFromParcel(Parcel in) {
			return new LatLng2(in);
		}

		public LatLng2[] newArray(int size) {
			return new LatLng2[size];
		}
	};

	public LatLng2() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public LatLng2(Parcel in) {
		lat = in.readDouble();
		lng = in.readDouble();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(lat);
		out.writeDouble(lng);
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
