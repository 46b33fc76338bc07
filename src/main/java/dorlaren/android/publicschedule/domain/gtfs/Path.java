/*
 * Holds a stop pair's ids and an encoded polyline string. Jackson fills it through the setters,
 * ignoring unknown properties, and it is parceled as two nullable Longs followed by the string.
 * The Parcel constructor and writeToParcel must keep that order.
 */
package dorlaren.android.publicschedule.domain.gtfs;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The road between two neighbouring stops of a route, as an encoded polyline (see
 * PolyLineEncoder).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Path implements Parcelable {
	private Long startStopId;
	private Long endStopId;
	/**
	 * Kept as encoded text. Nothing here decodes it, so a null or empty path passes through
	 * unchanged.
	 */
	private String path;

	public static final Parcelable.Creator<Path> CREATOR = new Parcelable.Creator<Path>() {
		public Path createFromParcel(Parcel in) {
			return new Path(in);
		}

		public Path[] newArray(int size) {
			return new Path[size];
		}
	};

	public Path() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public Path(Parcel in) {
		// readValue with Long's class loader returns a Long, or null where writeValue wrote null.
		startStopId = (Long) in.readValue(Long.class.getClassLoader());
		endStopId = (Long) in.readValue(Long.class.getClassLoader());
		path = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeValue(startStopId);
		out.writeValue(endStopId);
		out.writeString(path);
	}

	public Long getStartStopId() {
		return startStopId;
	}

	public void setStartStopId(Long startStopId) {
		this.startStopId = startStopId;
	}

	public Long getEndStopId() {
		return endStopId;
	}

	public void setEndStopId(Long endStopId) {
		this.endStopId = endStopId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
