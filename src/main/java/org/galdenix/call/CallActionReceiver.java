/*
 * Records the user's answer to an incoming call, dismisses the ringing and brings the app forward.
 * The call id and action arrive as extras whose key strings match CallNotifier's. They are saved
 * in private preferences, each answer replacing the last, for the app to read once it is open.
 */
package org.galdenix.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class CallActionReceiver extends BroadcastReceiver {
    public static final String EXTRA_CALL_ID = "call_id";
    public static final String EXTRA_ACTION = "call_action";
    private static final String PREFS = "airpush_call";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String callId = intent.getStringExtra(EXTRA_CALL_ID);
        String action = intent.getStringExtra(EXTRA_ACTION);
        // Both extras are required; if either is missing, nothing is stored or cancelled.
        if (callId == null || action == null) return;
        // Mémorise la réponse à l'appel, coupe la notification puis ouvre l'app.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(EXTRA_CALL_ID, callId)
                .putString("action", action)
                .apply();
        CallNotifier.cancelIncoming(ctx);
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch != null) {
            // NEW_TASK is required when starting an activity from a receiver's context.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(launch);
        }
    }
}
