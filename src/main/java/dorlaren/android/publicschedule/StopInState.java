/*
 * Groups StopInCity entries for one state in an array kept sorted by city name, so lookups can use
 * binary search. getOrCreateCityStopsFor appends and re-sorts when a city is missing, which keeps
 * that order, and getCityOffsetFor and getCityStopsFor rely on it. The Parcel form writes state
 * and then the city array, in the order the Parcel constructor reads them.
 */
package dorlaren.android.publicschedule;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Comparator;

public class StopInState implements Parcelable {
  private String state;
  private StopInCity[] cityStops;

  public static final Parcelable.Creator<StopInState> CREATOR = new Parcelable.Creator<StopInState>() {
    public StopInState createFromParcel(Parcel parcel) {
      return new StopInState(parcel);
    }
    public StopInState[] newArray(int i) {
      return new StopInState[i];
    }
  };

  public StopInState(Parcel parcel) {
    this.state = parcel.readString();

    this.cityStops = null;
    Parcelable ps[] = parcel.readParcelableArray(StopInCity.class.getClassLoader());
    if(ps != null) {
      this.cityStops = Arrays.copyOf(ps, ps.length, StopInCity[].class);
    }
  }

  public StopInState() {

  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(this.state);
    parcel.writeParcelableArray(this.cityStops, i);
  }

  public StopInState(String state) {
    this.state = state;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public StopInCity[] getCityStops() {
    return cityStops;
  }

  /**
   * Lookups assume the array given here is already sorted by city name; with an unsorted array
   * getCityOffsetFor can miss cities that are present.
   */
  public void setCityStops(StopInCity[] cityStops) {
    this.cityStops = cityStops;
  }

  /**
   * cityStops must be non-null here; an empty array gives an empty result. Names come out in the
   * array's sorted order.
   */
  public String[] cityNames() {
    String[] ret = new String[this.cityStops.length];
    for(int i = 0; i < cityStops.length; i++) {
      ret[i] = this.cityStops[i].getCity();
    }
    return ret;
  }

  /**
   * Returns the index of the matching city, or a negative value (minus the insertion point, minus
   * one) when it is absent, so callers test offset > -1. The probe StopInCity is compared only by
   * city name, and a null city in any compared entry throws in compareTo.
   */
  public int getCityOffsetFor(String city) {
    if(this.cityStops == null) return -1;
    return Arrays.binarySearch(this.cityStops, new StopInCity(state, city), new Comparator<StopInCity>() {
      public int compare(StopInCity stopInCity, StopInCity stopInCity1) {
        return stopInCity.getCity().compareTo(stopInCity1.getCity());
      }
    });
  }

  public StopInCity getCityStopsFor(String city) {
    int offset = getCityOffsetFor(city);
    if(offset > -1) {
      return cityStops[offset];
    } else {
      return null;
    }
  }

  public StopInCity getOrCreateCityStopsFor(String city) {
    StopInCity ret;
    int offset = getCityOffsetFor(city);
    if(offset > -1) {
      ret = cityStops[offset];
    } else {
      ret = new StopInCity(state, city);
      // A one-element array is already sorted, so only the branch that grows an existing array
      // re-sorts.
      if(this.cityStops == null) {
        this.cityStops = new StopInCity[1];
        this.cityStops[0] = ret;
      } else {
        offset = this.cityStops.length;
        this.cityStops = Arrays.copyOf(this.cityStops, offset + 1);
        this.cityStops[offset] = ret;
        // Re-sorting after the append restores the order binary search needs; for example
        // ["Austin","Dallas"] plus "Boston" becomes ["Austin","Boston","Dallas"].
        Arrays.sort(this.cityStops, new Comparator<StopInCity>() {
          public int compare(StopInCity stopInCity, StopInCity stopInCity1) {
            return stopInCity.getCity().compareTo(stopInCity1.getCity());
          }
        });
      }
    }
    return ret;
  }
}
