/*
 * Checks PolyLineEncoder both ways against the encoded polyline format: a known three-point
 * string, and rounding of each coordinate to five decimals.
 */
package dorlaren.megabus.mobile.domain.remote;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class PolyLineEncoderTest {

	@Test
	public void encodesAndDecodesThePolylineFormat() {
		List<LatLng> points = Arrays.asList(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453));
		String encoded = PolyLineEncoder.encode(points);
		assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", encoded);
		List<LatLng> decoded = PolyLineEncoder.decode(encoded);
		assertEquals(3, decoded.size());
		assertEquals(43.252, decoded.get(2).latitude, 1e-9);
		assertEquals(-126.453, decoded.get(2).longitude, 1e-9);
	}

	@Test
	public void roundsToFiveDecimalsWithoutAddingUpTheErrors() {
		// Each absolute coordinate is rounded before the differences are taken: latitudes 0.000004
		// and 0.000008 give 0 and 0.00001. Rounding the deltas instead (0.000004 and 0.000004)
		// would give 0 and 0.
		List<LatLng> decoded = PolyLineEncoder.decode(PolyLineEncoder.encode(Arrays.asList(
				new LatLng(0.000004, -0.000006), new LatLng(0.000008, -0.000012), new LatLng(-0.000001, 0.0))));
		assertEquals(0.0, decoded.get(0).latitude, 1e-12);
		assertEquals(-0.00001, decoded.get(0).longitude, 1e-12);
		assertEquals(0.00001, decoded.get(1).latitude, 1e-12);
		assertEquals(-0.00001, decoded.get(1).longitude, 1e-12);
		assertEquals(0.0, decoded.get(2).latitude, 1e-12);
	}
}
