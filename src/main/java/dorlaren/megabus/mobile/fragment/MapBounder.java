package dorlaren.megabus.mobile.fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Collects the points drawn on the map so the camera can be fitted around all of them.
 */
public class MapBounder {

    private final LatLngBounds.Builder builder = new LatLngBounds.Builder();
    private boolean set = false;

    public void expandToInclude(LatLng latLng) {
        builder.include(latLng);
        set = true;
    }

    /**
     * @return true once a point has been included, so getBounds can be called
     */
    public boolean hasBeenSet() {
        return set;
    }

    public LatLngBounds getBounds() {
        return builder.build();
    }
}
