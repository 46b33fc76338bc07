/*
 * Pairs a scheduled stop id with a day-of-week number as a value object that can travel in a
 * Parcel. The id is written as a long before the day as an int, matching the read order in the
 * Parcel constructor. Equality and hashing both use exactly these two fields.
 */
package dorlaren.android.publicschedule.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class ScheduledStopOnDay implements Parcelable {
  private long scheduledStopObjectid;
  private int dayOfWeek;

  public static final Parcelable.Creator<ScheduledStopOnDay> CREATOR = new Parcelable.Creator<ScheduledStopOnDay>() {
    public ScheduledStopOnDay createFromParcel(Parcel parcel) {
      return new ScheduledStopOnDay(parcel);
    }
    public ScheduledStopOnDay[] newArray(int i) {
      return new ScheduledStopOnDay[i];
    }
  };

  public ScheduledStopOnDay(Parcel parcel) {
    this.scheduledStopObjectid = parcel.readLong();
    this.dayOfWeek = parcel.readInt();
  }

  public ScheduledStopOnDay() {

  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeLong(this.scheduledStopObjectid);
    parcel.writeInt(this.dayOfWeek);
  }

  /**
   * A null Long throws NullPointerException when it is unboxed into the primitive field;
   * setScheduledStopObjectid behaves the same way.
   */
  public ScheduledStopOnDay(Long scheduledStopObjectid, int dayOfWeek) {
    this.scheduledStopObjectid = scheduledStopObjectid;
    this.dayOfWeek = dayOfWeek;
  }

  public Long getScheduledStopObjectid() {
    return scheduledStopObjectid;
  }

  public void setScheduledStopObjectid(Long scheduledStopObjectid) {
    this.scheduledStopObjectid = scheduledStopObjectid;
  }

  public int getDayOfWeek() {
    return dayOfWeek;
  }

  public void setDayOfWeek(int dayOfWeek) {
    this.dayOfWeek = dayOfWeek;
  }

  @Override
  public boolean equals(Object o) {
    boolean ret = false;
    if(o instanceof ScheduledStopOnDay) {
      ScheduledStopOnDay scheduledStopOnDay = (ScheduledStopOnDay)o;
      if(scheduledStopOnDay.scheduledStopObjectid == this.scheduledStopObjectid && scheduledStopOnDay.dayOfWeek == this.dayOfWeek) {
        ret = true;
      }
    }
    return ret;
  }

  @Override
  public int hashCode() {
    // Adds the two hashes, so id 5 and day 2 give 5 + 2 = 7; pairs with the same sum collide,
    // which still works because equals compares both fields.
    return Long.hashCode(this.scheduledStopObjectid) + Integer.hashCode(dayOfWeek);
  }
}
