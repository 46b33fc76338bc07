/*
 * Groups stops by state so a picker can list states and then the cities of one state, and travels
 * in a Parcel as a single array. Every lookup is a binary search on the state name, so the
 * StopInState entries must stay sorted by that name. getOrCreateStateStopsFor re-sorts after each
 * insertion, while setStateStops and the Parcel constructor take the array as given.
 */
package dorlaren.android.publicschedule;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Comparator;

public class StateCityMatrix implements Parcelable {
	public static final Parcelable.Creator<StateCityMatrix> CREATOR = new Parcelable.Creator<StateCityMatrix>() {
		public StateCityMatrix createFromParcel(Parcel in) {
			return new StateCityMatrix(in);
		}

		public StateCityMatrix[] newArray(int size) {
			return new StateCityMatrix[size];
		}
	};

	private StopInState[] stateStops = null;

	public StateCityMatrix(Parcel in) {
		stateStops = null;
		Parcelable[] array = in
				.readParcelableArray(StopInState.class.getClassLoader());
		if (array != null) {
			stateStops = Arrays.copyOf(array, array.length, StopInState[].class);
		}
	}

	public StateCityMatrix() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelableArray(stateStops, flags);
	}

	public StopInState[] getStateStops() {
		return stateStops;
	}

	public void setStateStops(StopInState[] stateStops) {
		this.stateStops = stateStops;
	}

	public String[] stateNames() {
		// Names come out in array order, which is sorted by state when entries were added through
		// getOrCreateStateStopsFor.
		String[] names = new String[stateStops.length];
		for (int i = 0; i < stateStops.length; i++) {
			names[i] = stateStops[i].getState();
		}
		return names;
	}

	private int getStateOffsetFor(StopInState key) {
		if (stateStops == null)
			return -1;
		// On a miss binarySearch returns a negative insertion point, e.g. -2 when looking for MA
		// among CA and NY, so callers test for values above -1 rather than equality with -1.
		return Arrays.binarySearch(stateStops, key, new Comparator<StopInState>() {
			@Override
			public int compare(StopInState lhs, StopInState rhs) {
				return lhs.getState().compareTo(rhs.getState());
			}
		});
	}

	public int getStateOffsetFor(String stateKey) {
		return getStateOffsetFor(new StopInState(stateKey));
	}

	public String[] getCityNamesForStateOffset(int offset) {
		// Any negative offset, including the insertion points from a failed search, yields null.
		if (offset > -1) {
			return stateStops[offset].cityNames();
		} else {
			return null;
		}
	}

	public String[] getCityNamesForStateName(String stateKey) {
		return getCityNamesForStateOffset(getStateOffsetFor(stateKey));
	}

	public StopInState getStateStopsFor(String stateKey) {
		int searchFor = getStateOffsetFor(stateKey);
		if (searchFor > -1) {
			return stateStops[searchFor];
		} else {
			return null;
		}
	}

	public StopInState getOrCreateStateStopsFor(String stateKey) {
		int searchFor = getStateOffsetFor(stateKey);
		StopInState rval = null;
		if (searchFor > -1) {
			rval = stateStops[searchFor];
		} else {
			rval = new StopInState(stateKey);
			int length = 0;
			if (stateStops == null) {
				stateStops = new StopInState[1];
			} else {
				length = stateStops.length;
				// Grows the array by one slot per new state; the new entry goes at the end and the
				// sort below moves it into place.
				stateStops = Arrays.copyOf(stateStops, length + 1);
			}
			stateStops[length] = rval;
			// keep the array sorted by state for the binary search
			Arrays.sort(stateStops, new Comparator<StopInState>() {
				@Override
				public int compare(StopInState lhs, StopInState rhs) {
					return lhs.getState().compareTo(rhs.getState());
				}
			});
		}
		return rval;
	}
}
