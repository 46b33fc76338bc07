/*
 * Describes one scheduled trip whose stops form a chain that starts at firstScheduledTripStop and
 * is linked by getNextScheduledTripStop. getStartStopsFor and getPathFor walk that chain from a
 * start stop to an end stop and split it into consecutive stop-to-stop hops. getPathFor then maps
 * each hop to the path string of the first matching Path in paths.
 */
package dorlaren.android.publicschedule.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dorlaren.android.publicschedule.domain.gtfs.Path;

public class ScheduledTrip {
  private Long companyLocationId;
  private String timezone;
  private String routeName;
  private String name;
  private String color;
  private ScheduledTripStop firstScheduledTripStop;
  /**
   * Eight entries, all false until a schedule is set.
   */
  private boolean[] dayOfWeekSchedule = { false, false, false, false, false, false, false, false };
  private List<Path> paths;


  public Long getCompanyLocationId() {
    return companyLocationId;
  }

  public void setCompanyLocationId(Long companyLocationId) {
    this.companyLocationId = companyLocationId;
  }

  public String getTimezone() {
    return timezone;
  }

  public void setTimezone(String timezone) {
    this.timezone = timezone;
  }

  public String getRouteName() {
    return routeName;
  }

  public void setRouteName(String routeName) {
    this.routeName = routeName;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ScheduledTripStop getFirstScheduledTripStop() {
    return firstScheduledTripStop;
  }

  public void setFirstScheduledTripStop(ScheduledTripStop firstScheduledTripStop) {
    this.firstScheduledTripStop = firstScheduledTripStop;
  }

  public boolean[] getDayOfWeekSchedule() {
    return dayOfWeekSchedule;
  }

  public void setDayOfWeekSchedule(boolean[] dayOfWeekSchedule) {
    this.dayOfWeekSchedule = dayOfWeekSchedule;
  }

  public List<Path> getPaths() {
    return paths;
  }

  public void setPaths(List<Path> paths) {
    this.paths = paths;
  }

  /**
   * Start and end are matched by both stop object id and stop sequence, which tells apart a stop
   * visited twice on the trip. Example: chain A(1), B(2), C(3) with start A/1 and end C/3 gives
   * hops (A,B) and (B,C). The end must appear after the start in the chain, since reaching it is
   * the loop's only exit.
   */
  public List<StartStop> getStartStopsFor(Long scheduledStopObjectidStart, Integer stopSequenceStart,
                                          Long scheduledStopObjectidEnd, Integer stopSequenceEnd) {
    ScheduledTripStop currentTripStop = firstScheduledTripStop;
    boolean finished = false;
    ScheduledTripStop startTripStop = null;
    List<StartStop> ret = new ArrayList<StartStop>();

    while(!finished) {
      if(startTripStop == null) {
        if(currentTripStop.getScheduledStop().getObjectid().equals(scheduledStopObjectidStart) && currentTripStop.getStopSequence().equals(stopSequenceStart)) {
          startTripStop = currentTripStop;
        }
        currentTripStop = currentTripStop.getNextScheduledTripStop();
      } else {
        // Each pass records the hop from the previous stop to the current one before testing
        // whether the current stop is the end, so the last hop into the end stop is included.
        ret.add(new StartStop(startTripStop.getScheduledStop().getObjectid(), currentTripStop.getScheduledStop().getObjectid()));
        if(currentTripStop.getScheduledStop().getObjectid().equals(scheduledStopObjectidEnd) && currentTripStop.getStopSequence().equals(stopSequenceEnd)) {
          finished = true;
        } else {
          startTripStop = currentTripStop;
          currentTripStop = currentTripStop.getNextScheduledTripStop();
        }
      }
    }
    return ret;
  }

  /**
   * Matches stops by object id only, so the first occurrence of the start id begins the walk and
   * the first later occurrence of the end id ends it.
   */
  public List<String> getPathFor(Long scheduledStopObjectidStart, Long scheduledStopObjectidEnd) {
    List<StartStop> startStops = new ArrayList<StartStop>();
    ScheduledTripStop currentTripStop = firstScheduledTripStop;
    boolean finished = false;
    ScheduledTripStop startTripStop = null;

    while(!finished) {
      if(startTripStop == null) {
        if(currentTripStop.getScheduledStop().getObjectid().equals(scheduledStopObjectidStart)) {
          startTripStop = currentTripStop;
        }
        currentTripStop = currentTripStop.getNextScheduledTripStop();
      } else {
        startStops.add(new StartStop(startTripStop.getScheduledStop().getObjectid(), currentTripStop.getScheduledStop().getObjectid()));
        if(currentTripStop.getScheduledStop().getObjectid().equals(scheduledStopObjectidEnd)) {
          finished = true;
        } else {
          startTripStop = currentTripStop;
          currentTripStop = currentTripStop.getNextScheduledTripStop();
        }
      }
    }

    List<String> ret = new ArrayList<String>();
    for(StartStop ss : startStops) {
      boolean firstFound = false;
      Path foundPath = null;
      // Takes the first Path whose start and end ids both match the hop; paths must be non-null.
      for(Iterator<Path> pathIter = this.paths.iterator(); pathIter.hasNext() && !firstFound;) {
        Path path = pathIter.next();
        if(path.getStartStopId().equals(ss.startStopId) && path.getEndStopId().equals(ss.endStopId)) {
          firstFound = true;
          foundPath = path;
        }
      }
      // Hops with no matching Path are skipped, so the result can be shorter than the hop list and
      // does not show which hops were left out.
      if(firstFound) {
        ret.add(foundPath.getPath());
      }
    }
    return ret;
  }

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }
}
