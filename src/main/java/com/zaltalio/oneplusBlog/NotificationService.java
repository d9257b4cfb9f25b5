/*
 * Checks the blog feed for a new post and posts a notification when it finds one. onHandleIntent
 * calls checkNew, which does nothing without a connected network. Otherwise it reads the last seen
 * title from the "articles" preferences, downloads the feed through ArticleGet and compares that
 * title with the first entry's title. When they differ it stores the new title and body, then
 * calls displayNotification. That method builds the notification from the articles field, so the
 * field must be filled before it runs. Its two branches differ only in the vibration pattern,
 * which a setting chooses.
 */
package com.zaltalio.oneplusBlog;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

public class NotificationService extends IntentService {
    /**
     * A fixed id means each new post replaces the previous notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = -1;
    /**
     * Index 0 holds the saved title and index 1 the saved body; both are read again from
     * preferences on each check.
     */
    private final String[] latest = new String[]{"", ""};
    /**
     * Entries from the latest download; displayNotification reads only entry 0, using its indices
     * 0, 1 and 2.
     */
    private String[][] articles;

    public NotificationService() {
        super("SchedulingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its worker thread, so the network download here does not
        // block the main thread.
        checkNew();
        // Reached even when the check fails, because checkNew catches its own exceptions.
        AlarmReceiver.completeWakefulIntent(intent);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and an active network may
        // still not be connected, so both tests are needed.
        return info != null && info.isConnected();
    }

    private void checkNew() {
        if (isNetworkAvailable()) //Do nothing unless internet access
        {
            try {
                //Get the latest article from sharedpreferences
                SharedPreferences shpr = getSharedPreferences("articles", Context.MODE_PRIVATE);
                // On the first run this returns "", so any downloaded title counts as new and
                // triggers a notification.
                latest[0] = shpr.getString("latest", "");
                latest[1] = shpr.getString("latestbody", "");
                //Download latest article list
                articles = ArticleGet.getArticles("https://blog.oneplus.net/feed/");
                //Check if latest article matches saved article
                if (!articles[0][0].equals(latest[0])) //If it does not match
                {
                    //Save the new latest article to sharedpreferences
                    shpr.edit().putString("latest", articles[0][0]).putString("latestbody", articles[0][2]).apply();
                    // The new title is stored before notifying, so a later check that finds the
                    // same first title stays silent.
                    displayNotification();

                }
            } catch (Exception e) {
                // Any failure, such as a failed download or an empty list making articles[0]
                // throw, is only printed. If it happens before the save, the stored title is
                // unchanged and the next run compares again.
                e.printStackTrace();
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void displayNotification() {
        //Open the newest article in the app
        Intent resultIntent = new Intent(this, ArticleViewActivity.class);
        // Passes the whole entry array so the viewer receives every field of the newest post.
        resultIntent.putExtra("com.zaltalio.oneplusBlog.ARTICLE", articles[0]);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the activity's declared parent stack, so pressing Back from the opened article
        // leads to its parent screen.
        stackBuilder.addParentStack(ArticleViewActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // With request code 0 and FLAG_UPDATE_CURRENT, the same pending intent is reused and its
        // extras are replaced, so a tap opens the newest entry.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // Only this branch sets a vibration pattern: wait 1000 ms, then vibrate for 1000 ms.
        if (SettingsActivity.getVibrate(this)) {
            Notification notification =

                    new Notification.Builder(this)
                            .setContentTitle(getString(R.string.new_blog_post))
                            .setContentText(articles[0][0])
                            .setTicker(getString(R.string.new_blog_post)) // ticker
                            .setSmallIcon(R.drawable.icon) // small icon
                            .setStyle(new Notification.BigTextStyle().
                                    bigText(articles[0][0] + "\n" + articles[0][1] + "\n" + articles[0][2]))
                                    // big style
                            .setLights(Color.GREEN, 300, 300)
                            .setPriority(Notification.PRIORITY_DEFAULT)
                            .setAutoCancel(true)
                            .setSound(Uri.parse(SettingsActivity.getRingtone(this)))
                            .setContentIntent(resultPendingIntent)
                            .setOngoing(false)
                            .setVibrate(new long[]{1000, 1000})
                            .build();

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // These flags are added after build; FLAG_SHOW_LIGHTS matches setLights with 300 ms on
            // and 300 ms off.
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // mId allows you to update the notification later on.
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            Notification notification =

                    new Notification.Builder(this)
                            .setContentTitle(getString(R.string.new_blog_post))
                            .setContentText(articles[0][0])
                            .setTicker(getString(R.string.new_blog_post)) // ticker
                            .setSmallIcon(R.drawable.icon) // small icon
                            .setStyle(new Notification.BigTextStyle().
                                    bigText(articles[0][0] + "\n" + articles[0][1] + "\n" + articles[0][2]))
                                    // big style
                            .setLights(Color.GREEN, 300, 300)
                            .setPriority(Notification.PRIORITY_DEFAULT)
                            .setAutoCancel(true)
                            .setSound(Uri.parse(SettingsActivity.getRingtone(this)))
                            .setContentIntent(resultPendingIntent)
                            .setOngoing(false)
                            .build();

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // mId allows you to update the notification later on.
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

}
