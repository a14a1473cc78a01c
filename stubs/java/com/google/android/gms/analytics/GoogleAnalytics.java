// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics: nothing is dispatched.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }
}
