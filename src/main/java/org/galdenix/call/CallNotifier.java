/*
 * Builds and posts the app's call and message notifications on three channels. showIncoming hands
 * a call that has an id to CallRingService, which uses the notification from buildIncoming as its
 * foreground notification. Without an id, or if that start fails, showIncoming posts the same
 * notification itself under ID_INCOMING. cancelIncoming covers both routes by stopping the service
 * and cancelling that id. The show methods and buildIncoming call ensureChannels first, since a
 * notification posted on a channel that does not exist yet is not shown.
 */
package org.galdenix.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

public class CallNotifier {
    public static final String CHANNEL = "airpush_calls";
    public static final String CHANNEL_MISSED = "airpush_missed_calls";
    public static final String CHANNEL_MESSAGES = "airpush_messages";
    public static final String EXTRA_CALL_ID = "call_id";
    public static final String EXTRA_ACTION = "call_action";

    /**
     * Fixed ids: the direct post and the foreground service both use ID_INCOMING, so
     * cancelIncoming can remove either, and a new missed call replaces the previous one.
     */
    public static final int ID_INCOMING = 4101;
    private static final int ID_MISSED = 4102;

    /**
     * Called before each post; for a channel that already exists, the system keeps its first sound
     * and vibration settings, so edits below only reach new installs or new channel ids.
     */
    public static void ensureChannels(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // Canal principal des appels entrants : importance haute (heads-up), sonnerie du
        // téléphone, vibration longue personnalisée, visible sur l'écran de verrouillage.
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Appels entrants",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setSound(sound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ch.enableVibration(true);
        // Pattern in milliseconds: start at once, vibrate 800, pause 1000.
        ch.setVibrationPattern(new long[]{0, 800, 1000});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);

        // Appels manqués : importance par défaut.
        NotificationChannel m = new NotificationChannel(CHANNEL_MISSED, "Appels manqués",
                NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(m);

        NotificationChannel msg = new NotificationChannel(CHANNEL_MESSAGES, "Messages",
                NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(msg);
    }

    /**
     * A tap opens the app's launch activity, or an empty Intent when the package has none; request
     * code 0 keeps it apart from the answer (1) and decline (2) intents.
     */
    private static PendingIntent openApp(Context ctx) {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (i == null) i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(ctx, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Notification.Builder builder(Context ctx, String channel) {
        return new Notification.Builder(ctx, channel);
    }

    /**
     * Affiche l'appel entrant : via {@link CallRingService} quand un identifiant d'appel est
     * fourni, sinon (ou si le service ne démarre pas) par une notification directe construite
     * par {@link #buildIncoming}.
     */
    public static void showIncoming(Context ctx, String title, String text, String callId) {
        ensureChannels(ctx);
        // Avec un identifiant d'appel, délègue au service de premier plan.
        if (callId != null && !callId.isEmpty()) {
            try {
                // Starting a foreground service can be refused, for example from the background on
                // recent Android; the throw is caught and the code falls through to a direct post.
                CallRingService.start(ctx, title, text, callId);
                return;
            } catch (Throwable t) {
                Log.w("CallNotifier",
                        "CallRingService indisponible, notification directe", t);
            }
        }
        Notification n = buildIncoming(ctx, title, text, callId);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(ID_INCOMING, n);
    }

    /**
     * Builds without posting: showIncoming posts the result directly, while CallRingService passes
     * it to startForeground.
     */
    public static Notification buildIncoming(Context ctx, String title, String text, String callId) {
        ensureChannels(ctx);
        PendingIntent openPi = openApp(ctx);
        Notification.Builder b = builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                // Affichage plein écran comme un vrai appel.
                .setFullScreenIntent(openPi, true);
        if (callId != null && !callId.isEmpty()) {
            // Carte d'appel entrant (gabarit système des apps téléphone) : Refuser/Accepter
            // s'affichent en bas.
            Person appelant = new Person.Builder().setName(title).setImportant(true).build();
            // forIncomingCall takes the decline intent before the answer intent; swapping them
            // would swap what the two buttons do.
            b.setStyle(Notification.CallStyle.forIncomingCall(appelant,
                    actionIntent(ctx, callId, "decline", 2),
                    actionIntent(ctx, callId, "accept", 1)));
        } else {
            // Without a call id there is nothing to answer, so the notification only opens the app
            // when tapped.
            b.setContentIntent(openPi);
            if (callId != null && !callId.isEmpty()) {
                b.addAction(android.R.drawable.ic_menu_call, "Répondre",
                        actionIntent(ctx, callId, "accept", 1));
                b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Refuser",
                        actionIntent(ctx, callId, "decline", 2));
            }
        }
        // Uses the same 50 s as CallRingService's timed stop, so the notification and the service
        // end together.
        b.setTimeoutAfter(CallRingService.TIMEOUT_MS);
        Notification n = b.build();
        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the
        // notification shade is opened.
        n.flags |= Notification.FLAG_INSISTENT;
        return n;
    }

    /**
     * Each action needs its own request code because PendingIntent matching ignores extras: with a
     * shared code, FLAG_UPDATE_CURRENT would merge accept and decline into one intent carrying the
     * last action. The extras go to the app's launch activity.
     */
    private static PendingIntent actionIntent(Context ctx, String callId, String action, int reqCode) {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (i == null) i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(EXTRA_CALL_ID, callId);
        i.putExtra(EXTRA_ACTION, action);
        return PendingIntent.getActivity(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void cancelIncoming(Context ctx) {
        // Stops the service first, which removes its foreground notification, then cancels
        // ID_INCOMING for the direct-post route.
        CallRingService.stop(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(ID_INCOMING);
    }

    public static void showMissed(Context ctx, String title, String text) {
        ensureChannels(ctx);
        Notification n = builder(ctx, CHANNEL_MISSED)
                .setSmallIcon(android.R.drawable.sym_call_missed)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(openApp(ctx))
                .build();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(ID_MISSED, n);
    }

    public static void showMessage(Context ctx, String title, String text) {
        ensureChannels(ctx);
        Notification n = builder(ctx, CHANNEL_MESSAGES)
                .setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(openApp(ctx))
                .build();
        // Keeping the clock's low 31 bits gives a non-negative id that changes every millisecond,
        // so messages stack instead of replacing each other, unlike ID_MISSED.
        int id = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, n);
    }
}
