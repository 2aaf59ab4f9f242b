// Stand-in for Firebase Analytics' FirebaseAnalytics: there is no analytics backend, so events
// are written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Logs any name; Firebase rejects invalid event names.
        Log.i("FirebaseAnalytics", "event " + name + (params == null ? "" : " " + params));
    }
}
