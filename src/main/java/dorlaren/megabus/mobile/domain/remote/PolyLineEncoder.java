/*
 * Converts between LatLng lists and the encoded polyline string format. Each coordinate is scaled
 * by 100000, stored as the difference from the previous point, and written as 5-bit chunks in
 * printable characters; decode reverses this with running totals.
 */
package dorlaren.megabus.mobile.domain.remote;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolyLineEncoder
{
  /**
   * Doubles v and inverts it when negative, so the sign lands in the lowest bit. Each chunk but
   * the last carries the 0x20 continuation flag, and all get 63 added, so 1 is written as 'A' and
   * -1 as '@'.
   */
  private static void encode(long v, StringBuffer result)
  {
    boolean negative = v < 0L;
    v <<= 1;
    if (negative) {
      v = (v ^ 0xFFFFFFFFFFFFFFFFL);
    }
    while (v >= 32L)
    {
      result.append(Character.toChars((int)((v & 0x1F | 0x20) + 63)));
      
      v >>= 5;
    }
    result.append(Character.toChars((int)(v + 63)));
  }
  
  public static String encode(List<LatLng> points)
  {
    StringBuffer result = new StringBuffer();
    long previousLatitude = 0L, previousLongitude = 0L;
    for (LatLng point : points)
    {
      // Differences are taken from the rounded running totals, so rounding error does not build up
      // along the path.
      long difLatitude = Math.round(point.latitude * 100000.0D) - previousLatitude;
      long difLongitude = Math.round(point.longitude * 100000.0D) - previousLongitude;
      encode(difLatitude, result);
      encode(difLongitude, result);
      
      previousLatitude += difLatitude;
      previousLongitude += difLongitude;
    }
    return result.toString();
  }
  
  public static List<LatLng> decode(String encodedPoints)
  {
    List<LatLng> path = new ArrayList<LatLng>();
    int index = 0, lat = 0, lng = 0, length = encodedPoints.length();
    while (index < length)
    {
      int shift = 0, result = 0;
      char item;
      do
      {
        // A string that ends inside a value makes charAt throw StringIndexOutOfBoundsException.
        item = encodedPoints.charAt(index++);
        result |= (item - '?' & 0x1F) << shift;
        shift += 5;
      } while (item - '?' >= 0x20);
      lat += ((result & 0x1) != 0 ? (result >> 1 ^ 0xFFFFFFFF) : result >> 1);
      
      shift = 0;
      result = 0;
      do
      {
        item = encodedPoints.charAt(index++);
        result |= (item - '?' & 0x1F) << shift;
        shift += 5;
      } while (item - '?' >= 0x20);
      lng += ((result & 0x1) != 0 ? (result >> 1 ^ 0xFFFFFFFF) : result >> 1);
      
      path.add(new LatLng(lat / 100000.0D, lng / 100000.0D));
    }
    return path;
  }
}
