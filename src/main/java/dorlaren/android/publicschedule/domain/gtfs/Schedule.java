package dorlaren.android.publicschedule.domain.gtfs;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A weekday a trip runs on, Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schedule {
	private int dayOfWeek;

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}
}
