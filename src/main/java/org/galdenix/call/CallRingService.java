/*
 * Shows the incoming-call notification from a foreground service for a limited time. start packs
 * the title, text and call id into extras. onStartCommand rebuilds the notification with
 * CallNotifier.buildIncoming and promotes the service under ID_INCOMING, the id that
 * CallNotifier.cancelIncoming also cancels. A main-looper Handler runs the timed stop, and
 * onDestroy drops it.
 */
package org.galdenix.call;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Service de premier plan qui affiche la notification d'appel entrant.
 *
 * <p>La notification construite par {@link CallNotifier#buildIncoming} sert de notification
 * de premier plan ; le service s'arrête de lui-même après {@link #TIMEOUT_MS}.</p>
 */
public class CallRingService extends Service {
    private static final String TAG = "CallRingService";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_CALL_ID = "call_id";

    /**
     * 50 000 ms is 50 s, the same value the notification gets through setTimeoutAfter.
     */
    static final long TIMEOUT_MS = 50_000L;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static void start(Context ctx, String title, String text, String callId) {
        Intent i = new Intent(ctx, CallRingService.class);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_TEXT, text);
        // A null id becomes an empty string, so the extra is always present.
        i.putExtra(EXTRA_CALL_ID, callId == null ? "" : callId);
        ctx.startForegroundService(i);
    }

    /**
     * Any failure is swallowed, so callers such as cancelIncoming still go on to cancel the
     * notification.
     */
    public static void stop(Context ctx) {
        try {
            ctx.stopService(new Intent(ctx, CallRingService.class));
        } catch (Throwable ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no call to show, so the service ends at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        String text = intent.getStringExtra(EXTRA_TEXT);
        String callId = intent.getStringExtra(EXTRA_CALL_ID);
        if (title == null) title = "AirPush";
        if (text == null) text = "";

        Notification n = CallNotifier.buildIncoming(this, title, text, callId);
        // This must follow startForegroundService promptly, or the system raises an error against
        // the app.
        startForeground(CallNotifier.ID_INCOMING, n);
        Log.i(TAG, "Sonne : notification d'appel entrant affichée en FGS (call_id=" + callId + ")");

        handler.postDelayed(this::stopSelf, TIMEOUT_MS);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops the pending timed stop so that it does not run after the service is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
