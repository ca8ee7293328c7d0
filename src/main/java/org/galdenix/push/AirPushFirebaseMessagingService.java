/*
 * FCM service that starts Firebase from options built in code, stores the registration token, and
 * turns data messages into notifications. Both onNewToken and the explicit fetch write the token
 * and a pending_sync flag into the same preferences file. Incoming data is routed by its "type"
 * key to CallNotifier. A "call" also stores its SDP offer, and its incoming-call notification is
 * skipped while app_state.json reports the app as active. Each step goes to logcat and to a
 * rotating log file kept in both the external and the internal files folders.
 */
package org.galdenix.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.galdenix.call.CallNotifier;

public class AirPushFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "AirPushFCM";
    /**
     * Preferences file that holds fcm_token and pending_sync, written by both token paths.
     */
    private static final String PREFS = "airpush_fcm";
    private static final String LOG_FILE = "fcm_log.txt";

    /**
     * Trace de diagnostic ecrite dans logcat ainsi que dans
     * getExternalFilesDir et getFilesDir (rotation au-dela de 1 Mo).
     * Protege entierement : ne doit jamais faire planter le service FCM.
     */
    public static void trace(Context context, String message) {
        // Logcat gets the message even when context is null, which skips only the file copies.
        Log.i(TAG, message);
        if (context == null) return;
        try {
            // Locale.US keeps the timestamp digits ASCII whatever the device locale.
            String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            String line = ts + " [" + TAG + "] " + message + "\n";
            File[] dirs = {
                    context.getExternalFilesDir(null),
                    context.getFilesDir()
            };
            for (File dir : dirs) {
                // getExternalFilesDir can return null when storage is unavailable, and that folder
                // is then skipped. Each folder has its own catch, so a failure in one does not
                // stop the other.
                if (dir == null) continue;
                try {
                    File f = new File(dir, LOG_FILE);
                    // Past 1,000,000 bytes the log becomes fcm_log.txt.1, replacing the previous
                    // backup, which caps each folder at about two files of roughly 1 MB.
                    if (f.isFile() && f.length() > 1000000) {
                        File old = new File(dir, LOG_FILE + ".1");
                        //noinspection ResultOfMethodCallIgnored
                        old.delete();
                        //noinspection ResultOfMethodCallIgnored
                        f.renameTo(old);
                    }
                    // Append mode; after a rotation this creates a fresh file.
                    try (FileWriter w = new FileWriter(f, true)) {
                        w.write(line);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureFirebaseInitialized(this);
        trace(this, "onCreate : process FCM lancé, FirebaseApp=" + FirebaseApp.getApps(this).size());
    }

    /**
     * Initialise Firebase manuellement (sans plugin google-services au build), une seule
     * fois par processus.
     */
    public static void ensureFirebaseInitialized(Context context) {
        // A non-empty app list means the default app already exists; calling initializeApp again
        // for the default name would throw.
        if (!FirebaseApp.getApps(context).isEmpty()) {
            return;
        }
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId("YOUR_APPLICATION_ID")
                .setApiKey("YOUR_API_KEY")
                .setProjectId("YOUR_PROJECT_ID")
                .setGcmSenderId("YOUR_GCM_SENDER_ID")
                .setStorageBucket("YOUR_STORAGE_BUCKET")
                .build();
        FirebaseApp.initializeApp(context, options);
        Log.i(TAG, "Firebase initialise manuellement (sans google-services plugin).");
    }

    /**
     * Demande a Firebase le jeton courant et le stocke, marque en attente
     * d'envoi au serveur.
     */
    public static void fetchAndStoreToken(final Context context) {
        // FirebaseMessaging.getInstance() needs the default FirebaseApp, so initialization has to
        // come first.
        ensureFirebaseInitialized(context);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On failure the previously stored token and flag stay untouched.
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Recuperation du jeton FCM echouee", task.getException());
                    trace(context, "fetchAndStoreToken : ÉCHEC (" + task.getException() + ")");
                    return;
                }
                String token = task.getResult();
                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // Same keys as onNewToken, so whichever path runs last sets the stored token;
                // apply() writes asynchronously.
                prefs.edit()
                        .putString("fcm_token", token)
                        .putBoolean("pending_sync", true)
                        .apply();
                Log.i(TAG, "Jeton FCM recupere explicitement au demarrage.");
                trace(context, "fetchAndStoreToken : jeton récupéré " + tokenPrefix(token)
                        + ", en attente d'envoi au serveur");
            }
        });
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i(TAG, "Nouveau jeton FCM recu.");
        trace(this, "onNewToken : nouveau jeton " + tokenPrefix(token)
                + ", en attente d'envoi au serveur");
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putString("fcm_token", token)
                .putBoolean("pending_sync", true)
                .apply();
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        trace(this, "onDeletedMessages : des messages n'ont jamais été livrés "
                + "(appareil resté injoignable trop longtemps)");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        // Notification-only FCM messages arrive with an empty data map and end here without any
        // notification from this code.
        if (data == null || data.isEmpty()) {
            Log.w(TAG, "Message FCM recu sans donnees exploitables.");
            trace(this, "onMessageReceived : message SANS données exploitables "
                    + "(notification FCM classique ?)");
            return;
        }
        // Trace de l'arrivee avec les clefs des donnees et la longueur de chaque valeur.
        StringBuilder sb = new StringBuilder();
        // Only keys and value lengths are logged, e.g. "type=(4 car.)", never the values
        // themselves.
        for (Map.Entry<String, String> e : data.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            String v = e.getValue();
            sb.append(e.getKey()).append("=(").append(v != null ? v.length() : 0).append(" car.)");
        }
        trace(this, "onMessageReceived : reçu, clef de succès="
                + remoteMessage.getMessageId() + ", priorité="
                + remoteMessage.getPriority()
                + ", data={" + sb + "}");

        String type = data.get("type");
        String title = data.get("title");
        String body = data.get("body");
        String callId = data.get("call_id");
        if (title == null) title = "AirPush";
        if (body == null) body = "";

        // The string literal is on the left, so a missing type is null-safe and falls through to
        // the message branch.
        if ("call".equals(type)) {
            // Offre SDP stockee pour un demarrage direct, independamment des notifications.
            String sdp = data.get("sdp");
            // There is a single stored offer, replaced by each call that carries both a call_id
            // and a non-empty sdp. It is stored whether or not a notification follows.
            if (callId != null && sdp != null && !sdp.isEmpty()) {
                getSharedPreferences("airpush_call_sdp", MODE_PRIVATE).edit()
                        .putString("call_id", callId)
                        .putString("sdp", sdp)
                        .apply();
                trace(this, "offre SDP stockée pour le démarrage direct "
                        + "(call_id=" + callId + ", " + sdp.length() + " caractères)");
            }
            if (appForeground()) {
                // Application au premier plan : pas de notification d'appel.
                trace(this, "appel non notifié : application au premier plan "
                        + "(call_id=" + callId + ")");
            } else {
                CallNotifier.showIncoming(this, title, body, callId);
                trace(this, "notification APPEL entrant publiée (call_id=" + callId + ")" + notifState());
            }
        } else if ("missed_call".equals(type)) {
            CallNotifier.showMissed(this, title, body);
            trace(this, "notification APPEL MANQUÉ publiée" + notifState());
        } else {
            // Any other type, including none at all, becomes an ordinary message notification.
            CallNotifier.showMessage(this, title, body);
            trace(this, "notification MESSAGE publiée (" + title + ")" + notifState());
        }
    }

    /**
     * A 163-character token yields "(16 premiers car. <first 16>, 163 car.)"; a null or shorter
     * token shows "?".
     */
    private static String tokenPrefix(String token) {
        return "(16 premiers car. "
                + (token != null && token.length() >= 16 ? token.substring(0, 16) : "?")
                + ", " + (token != null ? token.length() : 0) + " car.)";
    }

    /** Etat des notifications a cet instant, pour diagnostiquer "notification non affichee". */
    private String notifState() {
        // Any failure gives an empty suffix, so the calling trace still goes out.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // When notifications are disabled app-wide this returns at once, without checking any
            // channel.
            if (!nm.areNotificationsEnabled()) return " ⚠ notifications REFUSÉES au niveau de l'app";
            // Only the messages channel is checked, even after a call notification, and its raw
            // importance number is printed.
            NotificationChannel c = nm.getNotificationChannel(CallNotifier.CHANNEL_MESSAGES);
            return " (notifications activées, canal messages="
                    + (c == null ? "absent" : String.valueOf(c.getImportance())) + ")";
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * L'application tient-elle le premier plan ? (app_state.json modifie il y a
     * moins de 15 s et contenant "active": true).
     */
    private boolean appForeground() {
        try {
            File f = new File(getFilesDir(), "app_state.json");
            if (!f.exists()) return false;
            // A file last modified more than 15,000 ms ago counts as background even if it says
            // active; e.g. one written 20 s ago returns false.
            if (System.currentTimeMillis() - f.lastModified() > 15000) return false;
            StringBuilder sb = new StringBuilder();
            try (FileInputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[512]; int n;
                while ((n = in.read(buf)) > 0) sb.append(new String(buf, 0, n));
            }
            // This is a plain text match rather than JSON parsing, so only these two spacings of
            // "active" set to true are recognized.
            return sb.toString().contains("\"active\": true") || sb.toString().contains("\"active\":true");
        } catch (Throwable e) {
            return false;
        }
    }
}
