/*
 * Shows the about layout and, unless the shared analytics opt-out flag is set, reports each start
 * and stop of the screen to Google Analytics so its visits are tracked.
 */
package com.zaltalio.oneplusBlog;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * The about screen.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is read again on every start and stop rather than kept here.
        if (!MyApplication.analIsOptedOut)
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!MyApplication.analIsOptedOut)
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
