/*
 * Round-trips play-services values through one Parcel using the app's creator classes. Each test
 * writes with a static writer method, rewinds the parcel and reads it back with a new creator
 * instance. A test therefore fails whenever the writer and the reader disagree on the order or the
 * number of fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.android.gms.internal.eb;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ParcelCreatorsTest {

    @Test
    public void locationRequestAndMapOptionsReadBackAsWritten() {
        // Every field gets a value other than its default, so a field the creator skips or swaps
        // shows up in the equals comparison below.
        LocationRequest request = new LocationRequest();
        request.version = 1;
        request.priority = 100;
        request.interval = 60000L;
        request.fastestInterval = 5000L;
        request.explicitFastestInterval = true;
        request.expirationTime = Long.MAX_VALUE;
        request.numUpdates = 3;
        request.smallestDisplacement = 12.5f;
        CameraPosition camera = new CameraPosition(new LatLng(35.68, 139.76), 12f, 30f, 90f);
        GoogleMapOptions options = new GoogleMapOptions(1, (byte) 2, (byte) 3, 4, camera, (byte) 6, (byte) 7, (byte) 8, (byte) 9, (byte) 10, (byte) 11);

        Parcel parcel = Parcel.obtain();
        // Both objects share one parcel, so the map-options reader must start exactly where the
        // location-request reader stops; reading in the same order as writing is required.
        LocationRequestCreator.writeToParcel(request, parcel, 0);
        GoogleMapOptionsCreator.writeToParcel(options, parcel, 0);
        // Without rewinding to 0, the reads would begin after the written data.
        parcel.setDataPosition(0);
        LocationRequest readRequest = new LocationRequestCreator().readFromParcel(parcel);
        GoogleMapOptions read = new GoogleMapOptionsCreator().readFromParcel(parcel);
        parcel.recycle();

        assertEquals(request, readRequest);
        assertEquals(camera, read.getCamera());
        // The bytes are cast to int because a boxed Byte never equals a boxed Integer; 5 is absent
        // because the fifth constructor argument is the camera, which is checked above.
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 7, 8, 9, 10, 11), Arrays.asList(read.getVersion(), (int) read.getZOrderOnTop(), (int) read.getUseViewLifecycle(), read.getMapType(),
                (int) read.getZoomControls(), (int) read.getCompass(), (int) read.getScrollGestures(), (int) read.getZoomGestures(), (int) read.getTiltGestures(), (int) read.getRotateGestures()));
    }

    @Test
    public void valueCreatorReadsBackItsStringLists() {
        eb value = new eb(2, "name", Arrays.asList("a", "b"), Arrays.asList("c"), true);
        Parcel parcel = Parcel.obtain();
        ParcelableValueCreator.writeValue(value, parcel, 0);
        parcel.setDataPosition(0);
        eb read = new ParcelableValueCreator().readValue(parcel);
        parcel.recycle();

        // getResult's true boxes to Boolean and matches the expected true; the two string lists
        // compare element by element.
        assertEquals(Arrays.asList(2, "name", Arrays.asList("a", "b"), Arrays.asList("c"), true), Arrays.asList(read.getVersion(), read.getName(), read.getDataParts(), read.getMatchServices(), read.getResult()));
    }
}
