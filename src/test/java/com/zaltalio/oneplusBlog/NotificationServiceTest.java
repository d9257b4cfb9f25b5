/*
 * Tests that the alarm set by AlarmReceiver starts NotificationService, which posts a notification
 * for the feed's newest title only when it differs from the title stored under "latest" in the
 * "articles" preferences, and that the notification's sound and vibration follow the default
 * preferences. The fireAlarm helper drives the whole chain in order: schedule, fire, deliver the
 * broadcast, take the started service intent and run its work. Each test relies on state left by
 * its earlier fireAlarm calls, namely the stored title and the posted notification.
 */
package com.zaltalio.oneplusBlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Records what is posted through manager, so tests read notifications back by id.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private Blog blog;

    @Before
    public void serveFeed() throws Exception {
        blog = new Blog();
        // The first title is the one the tests expect to be notified as newest.
        blog.feed("feed/", "Newest", "Older");
    }

    /** What the alarm set by AlarmReceiver.setAlarm starts, handed to the service. */
    private Intent fireAlarm() {
        AlarmReceiver.setAlarm(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Delivers the broadcast from the fired alarm so the receiver can start the service;
        // without it getNextStartedService would find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
        // Calling onHandleIntent directly runs the service's work on the test thread, so the
        // notification exists when fireAlarm returns.
        Robolectric.buildService(NotificationService.class, service).create().get().onHandleIntent(service);
        return service;
    }

    @Test
    public void alarmNotifiesANewPostOnceAndItsTapOpensThePost() {
        fireAlarm();
        Notification notification = notifications.getNotification(-1);
        assertEquals(app.getString(R.string.new_blog_post), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Newest", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ArticleViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Newest", tap.getStringArrayExtra("com.zaltalio.oneplusBlog.ARTICLE")[0]);
        // This stored title is what keeps the second alarm below from posting again.
        assertEquals("Newest", app.getSharedPreferences("articles", 0).getString("latest", ""));

        // the same newest title again posts nothing
        manager.cancelAll();
        // cancelAll just before means a zero count reflects only this second alarm.
        fireAlarm();
        assertEquals(0, notifications.size());
    }

    @Test
    public void notificationFollowsTheVibrateAndSoundSettings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ringtone", "content://media/sound/7").commit();
        fireAlarm();
        assertEquals(Uri.parse("content://media/sound/7"), notifications.getNotification(-1).sound);
        // No vibrate preference has been set yet, so the default pattern of two entries is used.
        assertEquals(2, notifications.getNotification(-1).vibrate.length);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("vibrate", false).commit();
        // A new newest title is needed; with "Newest" already stored the next alarm would post
        // nothing to inspect.
        blog.feed("feed/", "Newer still");
        fireAlarm();
        // The same id -1 is reused, so this reads the replacing notification.
        assertNull(notifications.getNotification(-1).vibrate);
    }
}
