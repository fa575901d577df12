/*
 * Plain stand-in for Google Analytics: analytics services are not rebuilt; nothing is sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Ignores the tracking id here; the library ties the tracker to it.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
