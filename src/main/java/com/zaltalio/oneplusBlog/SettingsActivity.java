/*
 * Shows the preference screen built from xml/preferences and gives static getters that other
 * screens call to read those same default shared preferences, each falling back to the value
 * written in the getter until the user changes it. Like the about screen, it reports its start and
 * stop to Google Analytics unless the opt-out flag is set.
 */
package com.zaltalio.oneplusBlog;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * The settings screen. Its getters read what it stores, with the defaults of xml/preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the shared flag in MyApplication rather than calling getAnalytics.
        if (!MyApplication.analIsOptedOut)
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!MyApplication.analIsOptedOut)
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Factor for every text size, e.g. 1.2 for large.
     */
    public static float getTextScaling(Context context) {
        // The size is stored as text and parsed, so "1.2" gives 1.2f; a stored value that is not a
        // number makes parseFloat throw NumberFormatException.
        return Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(context).getString("text_size", "1.0"));
    }

    public static boolean getImageDisabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("images_disabled", false);
    }

    public static boolean getNotify(Context context) {
        // Notifications and vibration default to on, while images_disabled and potato_button
        // default to off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notify", true);
    }

    public static boolean getVibrate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("vibrate", true);
    }

    /**
     * The notification sound's URI.
     */
    public static String getRingtone(Context context) {
        // Until a sound is chosen, the system's default notification sound is used.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ringtone",
                Settings.System.DEFAULT_NOTIFICATION_URI.toString());
    }

    /**
     * True when the user opted out of analytics.
     */
    public static boolean getAnalytics(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("analytics_opt_out", false);
    }

    public static boolean getPotatoButton(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("potato_button", false);
    }
}
