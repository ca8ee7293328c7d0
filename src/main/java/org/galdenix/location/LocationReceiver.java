/*
 * Handles location broadcasts by turning the attached Location into a JSON object with provider,
 * coordinates, optional accuracy, bearing and speed, and the fix time. The object is written to a
 * per-provider file in the app's internal files folder. The JSON goes first to a ".tmp" sibling
 * that is then renamed onto the target, so readers see the whole file replaced at once. Every
 * error is swallowed.
 */
package org.galdenix.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;

/**
 * Receiver de LocationManager. Recoit chaque position et l'ecrit
 * atomiquement (tmp + rename) dans files/gps_fix_<provider>.json.
 */
public class LocationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            Location loc = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
            // Intents without the location extra are ignored and leave the existing file as it is.
            if (loc == null) return;
            JSONObject j = new JSONObject();
            j.put("provider", loc.getProvider());
            j.put("lat", loc.getLatitude());
            j.put("lng", loc.getLongitude());
            // Missing optional values are written as JSON null rather than 0, so a reader can tell
            // "unknown" from zero.
            j.put("accuracy", loc.hasAccuracy() ? Float.valueOf(loc.getAccuracy()) : JSONObject.NULL);
            j.put("heading", loc.hasBearing() ? Float.valueOf(loc.getBearing()) : JSONObject.NULL);
            // Location.getSpeed() est en m/s
            j.put("speed", loc.hasSpeed() ? Float.valueOf(loc.getSpeed()) : JSONObject.NULL);
            // loc.getTime() est en millisecondes ; ecrit en secondes
            j.put("time", loc.getTime() / 1000.0);

            java.io.File dir = ctx.getFilesDir();
            // Each provider gets its own file, e.g. "gps" gives gps_fix_gps.json, so fixes from
            // different providers never overwrite each other.
            java.io.File target = new java.io.File(dir, "gps_fix_" + loc.getProvider() + ".json");
            java.io.File tmp = new java.io.File(dir, target.getName() + ".tmp");
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
                fos.write(j.toString().getBytes("UTF-8"));
            }
            // The rename comes after try-with-resources has closed the stream, so the temp file is
            // complete when it replaces the target.
            tmp.renameTo(target);
        } catch (Throwable e) {}
    }
}
