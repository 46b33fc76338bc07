/*
 * A pair of ids parceled as two nullable Longs, start first. It has no no-argument constructor, so
 * it is built only from two ids or from a Parcel. Only endStopId has a setter, so a pair's start
 * is fixed once it is built.
 */
package dorlaren.android.publicschedule.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pair of neighbouring stops that a leg rides between.
 */
public class StartStop implements Parcelable {
	Long startStopId;
	Long endStopId;

	public static final Parcelable.Creator<StartStop> CREATOR = new Parcelable.Creator<StartStop>() {
		public StartStop createFromParcel(Parcel in) {
			return new StartStop(in);
		}

		public StartStop[] newArray(int size) {
			return new StartStop[size];
		}
	};

	public StartStop(Long startStopId, Long endStopId) {
		this.startStopId = startStopId;
		this.endStopId = endStopId;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public StartStop(Parcel in) {
		startStopId = (Long) in.readValue(Long.class.getClassLoader());
		endStopId = (Long) in.readValue(Long.class.getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeValue(startStopId);
		out.writeValue(endStopId);
	}

	public Long getStartStopId() {
		return startStopId;
	}

	public Long getEndStopId() {
		return endStopId;
	}

	public void setEndStopId(Long endStopId) {
		this.endStopId = endStopId;
	}
}
