/*
 * Checks that LocationReceiver writes each location fix from a broadcast to a JSON file named
 * after its provider in the files folder. deliver sends the Location under KEY_LOCATION_CHANGED,
 * drains the looper and reads the file back. The tests check the values, the millisecond-to-second
 * time conversion, and nulls for missing fields.
 */
package org.galdenix.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private JSONObject deliver(Location loc) throws Exception {
        app.sendBroadcast(new Intent(app, LocationReceiver.class)
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, loc));
        shadowOf(Looper.getMainLooper()).idle();
        // The provider name goes into the file name, so gps and network fixes land in separate
        // files.
        File f = new File(app.getFilesDir(), "gps_fix_" + loc.getProvider() + ".json");
        // No .tmp file may be left next to the result, so any write through a temporary file has
        // finished.
        assertFalse(new File(app.getFilesDir(), f.getName() + ".tmp").exists());
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
    }

    @Test
    public void fixIsWrittenToItsProviderFile() throws Exception {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(48.85);
        loc.setLongitude(2.35);
        loc.setAccuracy(5f);
        loc.setBearing(90f);
        loc.setSpeed(1.5f);
        // 1700000000500 ms becomes 1700000000.5 s in the time field.
        loc.setTime(1700000000500L);
        JSONObject j = deliver(loc);
        assertEquals("gps", j.getString("provider"));
        assertEquals(48.85, j.getDouble("lat"), 1e-9);
        assertEquals(2.35, j.getDouble("lng"), 1e-9);
        assertEquals(5.0, j.getDouble("accuracy"), 1e-6);
        // The bearing is stored under the key heading.
        assertEquals(90.0, j.getDouble("heading"), 1e-6);
        assertEquals(1.5, j.getDouble("speed"), 1e-6);
        assertEquals(1700000000.5, j.getDouble("time"), 1e-6);
    }

    @Test
    public void missingAccuracyBearingAndSpeedAreNull() throws Exception {
        // A new Location has no accuracy, bearing or speed, so those keys hold JSON null rather
        // than 0.
        JSONObject j = deliver(new Location(LocationManager.NETWORK_PROVIDER));
        assertTrue(j.isNull("accuracy"));
        assertTrue(j.isNull("heading"));
        assertTrue(j.isNull("speed"));
        assertTrue(new File(app.getFilesDir(), "gps_fix_network.json").isFile());
    }
}
