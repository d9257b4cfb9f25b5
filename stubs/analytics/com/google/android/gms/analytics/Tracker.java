/*
 * Stand-in for Google Play services analytics' Tracker: it only knows its tracking id.
 */
package com.google.android.gms.analytics;

public class Tracker {
    public final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }
}
