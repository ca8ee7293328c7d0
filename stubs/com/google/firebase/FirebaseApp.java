// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common): the default app of
// the running application, made once by initializeApp. It talks to no Firebase server.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** The default app, when it was made for this application (one application a process). */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        // This gives only the default app, and only for the same application, while Firebase's
        // getApps lists every app in the process.
        return defaultApp != null && defaultApp.context == context.getApplicationContext()
                ? Collections.singletonList(defaultApp) : Collections.<FirebaseApp>emptyList();
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (!getApps(context).isEmpty()) {
            throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
        }
        defaultApp = new FirebaseApp(context.getApplicationContext());
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }
}
