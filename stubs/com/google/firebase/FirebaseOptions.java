// Stand-in for Firebase's FirebaseOptions: only passed through to FirebaseApp.initializeApp,
// which reaches no server, so the values are not kept.
package com.google.firebase;

public final class FirebaseOptions {
    public static final class Builder {
        /**
         * The values are dropped here, while Firebase's builder keeps them in the options.
         */
        public Builder setApplicationId(String v) { return this; }
        public Builder setApiKey(String v) { return this; }
        public Builder setProjectId(String v) { return this; }
        public Builder setGcmSenderId(String v) { return this; }
        public Builder setStorageBucket(String v) { return this; }
        public FirebaseOptions build() { return new FirebaseOptions(); }
    }
}
