// Stand-in for the service class that python-for-android generates for the app's Python service
// "airpushnotifier". The Python service itself is not here: this keeps its start() entry point,
// runs in the foreground with the given title and text, and keeps the argument it is handed (the
// folder that holds settings.json), which the Python side would read.
package org.galdenix.airpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class ServiceAirpushnotifier extends Service {
    public static final String EXTRA_TITLE = "contentTitle";
    public static final String EXTRA_TEXT = "contentText";
    public static final String EXTRA_ARGUMENT = "pythonServiceArgument";
    private static final String CHANNEL = "airpush_service";

    /** Folder handed over by start(), where the Python service finds settings.json. */
    public String argument;

    public static void start(Context ctx, String smallIconName, String title, String text, String argument) {
        Intent i = new Intent(ctx, ServiceAirpushnotifier.class);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_TEXT, text);
        i.putExtra(EXTRA_ARGUMENT, argument);
        ctx.startForegroundService(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        argument = intent.getStringExtra(EXTRA_ARGUMENT);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "AirPush",
                NotificationManager.IMPORTANCE_LOW));
        // The app's own icon is always shown, and smallIconName from start() is never read, while
        // the generated service looks the icon up by that name.
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_TEXT))
                .setOngoing(true)
                .build();
        startForeground(1, n);
        return START_NOT_STICKY;
    }
}
