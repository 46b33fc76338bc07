/*
 * Holds a state name, a city name and a growable array of ScheduledStopOnDay entries, and lets
 * Android pass the whole object through a Parcel. writeToParcel writes state, city and the array
 * in that order, and the Parcel constructor reads them back in the same order, so the two must
 * change together.
 */
package dorlaren.android.publicschedule;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import dorlaren.android.publicschedule.domain.ScheduledStopOnDay;

public class StopInCity implements Parcelable {
  private String state;
  private String city;
  private ScheduledStopOnDay[] scheduledStopOnDays;


  public static final Parcelable.Creator<StopInCity> CREATOR = new Parcelable.Creator<StopInCity>() {
    public StopInCity createFromParcel(Parcel parcel) {
      return new StopInCity(parcel);
    }
    public StopInCity[] newArray(int i) {
      return new StopInCity[i];
    }
  };

  public StopInCity(Parcel parcel) {
    this.state = parcel.readString();
    this.city = parcel.readString();

    // The array stays null when the parcel held none, which is the same state an object built by
    // the two-argument constructor starts in.
    this.scheduledStopOnDays = null;
    Parcelable ps[] = parcel.readParcelableArray(ScheduledStopOnDay.class.getClassLoader());
    if(ps != null) {
      // readParcelableArray yields a Parcelable[]; copying with ScheduledStopOnDay[].class builds
      // an array of the element type so it can be stored in the typed field.
      this.scheduledStopOnDays = Arrays.copyOf(ps, ps.length, ScheduledStopOnDay[].class);
    }
  }

  public StopInCity() {

  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(this.state);
    parcel.writeString(this.city);
    parcel.writeParcelableArray(this.scheduledStopOnDays, i);
  }

  public StopInCity(String state, String city) {
    this.state = state;
    this.city = city;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public ScheduledStopOnDay[] getScheduledStopOnDays() {
    return scheduledStopOnDays;
  }

  public void setScheduledStopOnDays(ScheduledStopOnDay[] scheduledStopOnDays) {
    this.scheduledStopOnDays = scheduledStopOnDays;
  }

  public String getCityStateName() {
    // With city "Austin" and state "TX" this gives "Austin, TX"; a null field prints as "null".
    return this.city + ", " + this.state;
  }

  /**
   * Each call grows the array by one and copies every existing entry, so adding n stops costs
   * O(n²) copies in total; duplicates are kept and entries stay in insertion order.
   */
  public void addScheduledStop(ScheduledStopOnDay scheduledStopOnDay) {
    if(this.scheduledStopOnDays == null) {
      this.scheduledStopOnDays = new ScheduledStopOnDay[1];
      this.scheduledStopOnDays[0] = scheduledStopOnDay;
    } else {
      int offset = this.scheduledStopOnDays.length;
      this.scheduledStopOnDays = Arrays.copyOf(this.scheduledStopOnDays, offset + 1);
      this.scheduledStopOnDays[offset] = scheduledStopOnDay;
    }
  }
}
