// Stand-in for Firebase Cloud Messaging's RemoteMessage: the data and header fields of a message
// as FCM delivers them in the intent's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The string extras less FCM's own keys. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object v = bundle.get(key);
            if (!(v instanceof String) || key.startsWith("google.") || key.startsWith("gcm.")
                    || key.equals("from") || key.equals("message_type") || key.equals("collapse_key")) {
                continue;
            }
            data.put(key, (String) v);
        }
        return data;
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    /** 1 for high priority, 2 for normal, 0 when unknown. */
    public int getPriority() {
        String p = bundle.getString("google.priority");
        return "high".equals(p) ? 1 : "normal".equals(p) ? 2 : 0;
    }
}
