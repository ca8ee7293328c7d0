// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: getToken() answers with this
// install's registration token, made once at random and kept in the app's preferences, in place
// of the token FCM's servers would register.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final String PREFS = "firebase_messaging_standin";
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** Throws IllegalStateException while no default FirebaseApp exists. */
    public static FirebaseMessaging getInstance() {
        // This makes a new object on each call, while Firebase returns one shared instance.
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /**
     * The returned task is already finished, while Firebase's completes later, once its servers
     * answer.
     */
    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                byte[] b = new byte[120];
                new SecureRandom().nextBytes(b);
                token = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                prefs.edit().putString("token", token).commit();
            }
            return new Task<>(token, null);
        }
    }
}
