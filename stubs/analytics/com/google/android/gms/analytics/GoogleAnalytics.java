/*
 * Stand-in for Google Play services analytics, which no registry here serves. It keeps the
 * opt-out flag, the trackers it made and the activity starts and stops reported to it; it sends
 * nothing.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Context context;
    private boolean appOptOut;
    public final List<Tracker> trackers = new ArrayList<>();
    public final List<Activity> reportedStarts = new ArrayList<>();
    public final List<Activity> reportedStops = new ArrayList<>();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** One instance per application. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public void reportActivityStart(Activity activity) {
        reportedStarts.add(activity);
    }

    public void reportActivityStop(Activity activity) {
        reportedStops.add(activity);
    }
}
