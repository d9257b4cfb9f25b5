package com.zaltalio.oneplusBlog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.HashMap;

/**
 * Holds the state the screens share: the analytics opt-out, the feed being shown and the last
 * comment page.
 */
public class MyApplication extends Application {
    public static boolean analIsOptedOut = false;
    public static String feedUrl;
    public static String commentHtml;
    private static MyApplication instance;
    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    public enum TrackerName {
        APP_TRACKER
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Each tracker is made once and then reused.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId)));
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Deletes everything in the app's data folder but lib; the preferences too unless
     * keepPreferences.
     */
    public void clearApplicationData(boolean keepPreferences) {
        File appDir = new File(getApplicationInfo().dataDir);
        String[] children = appDir.list();
        if (children == null) {
            return;
        }
        for (String child : children) {
            if (!child.equals("lib") && !(keepPreferences && child.equals("shared_prefs"))) {
                deleteDir(new File(appDir, child));
            }
        }
    }

    private static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }

    /**
     * Starts the main screen on the main feed as a new task and finishes the calling activity.
     */
    public static void restartApp(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
