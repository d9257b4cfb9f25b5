/*
 * Tests that values set through SettingsActivity's preferences come back from its static getters
 * and change the next MainActivity: alarm scheduling, card text size and the potato sound on tap.
 * It also checks that AboutActivity shows its text and that activities report starts and stops to
 * GoogleAnalytics only while the opt-out preference is off. MainActivityTest.open and cards open
 * the main screen and reach its card list, and Blog.finishTasks lets background feed work complete
 * before a screen is inspected or stopped.
 */
package com.zaltalio.oneplusBlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serveFeed() throws Exception {
        // Every test starts with a feed holding the one title "Newest".
        new Blog().feed("feed/", "Newest");
    }

    /**
     * Counts alarms currently scheduled: 1 while notifications are on, 0 once turned off.
     */
    private int scheduledAlarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void settingsAreReadBackAndChangeTheNextMainScreen() throws Exception {
        MainActivityTest.open();
        // Notifications are on by default, so opening the main screen schedules one alarm.
        assertEquals(1, scheduledAlarms());

        // setup creates, starts and resumes the activity so its preferences can be found; each
        // setValue or setChecked is written where the getters read it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) settings.findPreference("text_size")).setValue("1.2");
        ((CheckBoxPreference) settings.findPreference("images_disabled")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("notify")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("vibrate")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("analytics_opt_out")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("potato_button")).setChecked(true);
        assertEquals(1.2f, SettingsActivity.getTextScaling(app), 0);
        assertTrue(SettingsActivity.getImageDisabled(app));
        assertFalse(SettingsActivity.getNotify(app));
        assertFalse(SettingsActivity.getVibrate(app));
        // No ringtone was ever chosen, so the getter falls back to the system default notification
        // URI.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), SettingsActivity.getRingtone(app));
        assertTrue(SettingsActivity.getAnalytics(app));
        assertTrue(SettingsActivity.getPotatoButton(app));

        // Registers the raw potatonoise resource with the shadow media player (100 ms long, no
        // preparation delay) so tapping a card has a known source to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.potatonoise), new ShadowMediaPlayer.MediaInfo(100, 0));
        MainActivity main = MainActivityTest.open();
        // With notify unchecked, reopening the main screen leaves no alarm, so the one counted
        // earlier is gone.
        assertEquals(0, scheduledAlarms());
        TextView title = (TextView) MainActivityTest.cards(main).getChildAt(0).findViewById(R.id.article_title);
        // A 22 px title scaled by 1.2 gives 26.4 px, checked to within 0.01.
        assertEquals(22 * 1.2f, title.getTextSize(), 0.01);
        MainActivityTest.cards(main).getChildAt(0).performClick();
        assertTrue(MainActivity.mp.isPlaying());
    }

    @Test
    public void aboutScreenShows() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The about text is the first child of the content view.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(about.getString(R.string.about_text), text.getText().toString());
    }

    @Test
    public void analyticsGetsTheTrackerAndStartsAndStopsOnlyWhileNotOptedOut() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the main screen's feed work complete before it is paused and stopped.
        Blog.finishTasks();
        main.pause().stop();
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        about.pause().stop();
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
        // Two activities share the single tracker made through the per-application instance.
        assertEquals(1, analytics.trackers.size());
        // Starts and stops are recorded in order, main first then about.
        assertEquals(Arrays.asList(main.get(), about.get()), analytics.reportedStarts);
        assertEquals(Arrays.asList(main.get(), about.get()), analytics.reportedStops);

        // From here on, new screens must report nothing, so both counts stay at 2 and the
        // instance's opt-out flag is set.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("analytics_opt_out", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        Blog.finishTasks();
        Robolectric.buildActivity(AboutActivity.class).setup().pause().stop();
        assertTrue(analytics.getAppOptOut());
        assertEquals(2, analytics.reportedStarts.size());
        assertEquals(2, analytics.reportedStops.size());
    }
}
