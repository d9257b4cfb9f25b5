/*
 * Drives the main screen under Robolectric against locally served feed files, checking the first
 * load, the offline card, category loads from the drawer, pull to refresh, the toolbar menu and
 * the data clearing on upgrade. Feed loads run on the AsyncTask pool, so tests reach a stable
 * state with Blog.finishTasks and move the main looper's clock past the five-second delay that
 * refresh and drawer loads wait. Its toolbar, cards and open helpers are shared with the article
 * screen's tests.
 */
package com.zaltalio.oneplusBlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import blogserver.BlogServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Blog blog;

    @Before
    public void serveFeed() throws Exception {
        // Clears the card state that outlives an activity, so no test sees cards left by the one
        // before.
        new CardsAdapter(RuntimeEnvironment.getApplication(), null).removeAll(); // as in a new process
        blog = new Blog();
        // Two items, Newest then Older, both linking to Blog.PAGE.
        blog.feed("feed/", "Newest", "Older");
    }

    static Toolbar toolbar(MainActivity activity) {
        return (Toolbar) ((LinearLayout) activity.findViewById(R.id.main_activity_ll)).getChildAt(1);
    }

    static RecyclerView cards(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.cardList);
    }

    /** Opens the main screen and lets its first load finish. */
    static MainActivity open() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup only starts the feed load; finishTasks waits for its thread and then runs its
        // result on the main looper.
        Blog.finishTasks();
        return activity;
    }

    static void assertNoDialogShows() {
        // Dialogs stay listed once shown, so each one is checked to be closed rather than counted.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void opensWithOneCardPerFeedItemAndSavesTheNewest() throws Exception {
        // Holding the server's answer for a second keeps the load running while the dialog and the
        // empty list are checked.
        BlogServer.delay(1000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the screen is up while the feed is still on its way
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertTrue(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertEquals(0, cards(activity).getAdapter().getItemCount());
        Blog.finishTasks();

        assertNoDialogShows();
        assertEquals(activity.getString(R.string.app_name), toolbar(activity).getTitle());
        assertEquals(2, cards(activity).getAdapter().getItemCount());
        View card = cards(activity).getChildAt(0);
        assertEquals("Newest", firstTitle(activity));
        // Meta joins pubDate and creator with " - ", and the description's HTML, <p>Body of
        // <b>Newest</b></p>, is reduced to its text.
        assertEquals("Sun, 14 Jun 2015 - Ann", ((TextView) card.findViewById(R.id.article_meta)).getText().toString());
        assertEquals("Body of Newest", ((TextView) card.findViewById(R.id.article_content)).getText().toString());

        SharedPreferences articles = activity.getSharedPreferences("articles", Context.MODE_PRIVATE);
        // The newest item's title and body are saved under latest and latestbody.
        assertEquals("Newest", articles.getString("latest", ""));
        assertEquals("Body of Newest", articles.getString("latestbody", ""));

        // a main feed that gives no posts leaves no cards and no dialog up
        new File(blog.root, "feed/index.xml").delete();
        // Deleting the file makes the download fail, which ArticleGet turns into an empty feed.
        assertEquals(0, cards(open()).getAdapter().getItemCount());
        assertNoDialogShows();
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ArticleGet.isNetworkAvailable false; a connected Wi-Fi
        // network makes it true.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** What the swipe-down gesture hands on, then the 5 s wait. */
    static void pullToRefresh(MainActivity activity) throws Exception {
        SwipeRefreshLayout contentView = (SwipeRefreshLayout) activity.findViewById(R.id.content_view);
        contentView.setRefreshing(true);
        // The gesture itself can't be made in a test, so the listener the layout holds is read by
        // reflection and called directly.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(contentView)).onRefresh();
        // Runs the looper five seconds ahead, past the delay before the reload, which must also
        // end the spinner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(contentView.isRefreshing());
    }

    static String firstTitle(MainActivity activity) {
        return ((TextView) cards(activity).getChildAt(0).findViewById(R.id.article_title)).getText().toString();
    }

    @Test
    public void offlineShowsOneNoInternetCardUntilARefreshOnline() throws Exception {
        setOnline(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] noInternet = activity.getResources().getStringArray(R.array.no_internet);

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_internet_statement)));
        // Offline, the list holds a single card whose title is the first no_internet string.
        assertEquals(1, cards(activity).getAdapter().getItemCount());
        assertEquals(noInternet[0], firstTitle(activity));
        cards(activity).getChildAt(0).performClick();
        // Tapping it shows its title as a toast instead of opening anything.
        assertEquals(noInternet[0], ShadowToast.getTextOfLatestToast());
        pullToRefresh(activity);
        // A refresh while still offline does not add a second card.
        assertEquals(1, cards(activity).getAdapter().getItemCount());

        setOnline(true);
        cards(activity).getChildAt(0).performClick();
        // Once online, the card still opens nothing until a refresh replaces it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        pullToRefresh(activity);
        Blog.finishTasks();
        assertEquals(2, cards(activity).getAdapter().getItemCount());
        assertEquals("Newest", firstTitle(activity));
    }

    @Test
    public void drawerEntryLoadsItsCategoryFiveSecondsLater() throws Exception {
        blog.feed("category/news/feed/", "News one");
        MainActivity activity = open();
        ListView navList = (ListView) activity.findViewById(R.id.navList);
        SwipeRefreshLayout contentView = (SwipeRefreshLayout) activity.findViewById(R.id.content_view);

        // Position 1 is the News entry: the title changes and the cards are cleared at once, with
        // the spinner on until the load five seconds later.
        navList.performItemClick(null, 1, 1);
        assertEquals("News", toolbar(activity).getTitle());
        assertEquals(0, cards(activity).getAdapter().getItemCount());
        assertTrue(contentView.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Blog.finishTasks();
        assertFalse(contentView.isRefreshing());
        assertEquals(1, cards(activity).getAdapter().getItemCount());
        assertEquals("News one", firstTitle(activity));
        // only the main feed records the newest post
        assertEquals("Newest", activity.getSharedPreferences("articles", Context.MODE_PRIVATE).getString("latest", ""));

        // a feed that can't be downloaded gives no cards
        navList.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Blog.finishTasks();
        // Position 2's feed was never written, so its download fails and no cards show.
        assertEquals(0, cards(activity).getAdapter().getItemCount());

        navList.performItemClick(null, 0, 0);
        // Position 0 is the main feed, titled with the app name.
        assertEquals(activity.getString(R.string.app_name), toolbar(activity).getTitle());
    }

    @Test
    public void pullToRefreshReloadsTheCurrentFeed() throws Exception {
        MainActivity activity = open();
        // The main feed gains a new first item after the screen has loaded.
        blog.feed("feed/", "Brand new", "Newest", "Older");

        pullToRefresh(activity);
        Blog.finishTasks();
        assertEquals(3, cards(activity).getAdapter().getItemCount());
        // The refresh fetches feed/ again, giving three cards with the new item on top.
        assertEquals("Brand new", firstTitle(activity));
    }

    @Test
    public void toolbarMenuOpensSettingsAndAboutAndTheMenuKeyOpensTheDrawer() throws Exception {
        MainActivity activity = open();

        toolbar(activity).getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        toolbar(activity).getMenu().performIdentifierAction(R.id.action_about, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The menu key's up event opens the drawer, which then slides in over several frames.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        // Sixty steps of 16 ms cover about a second, and computeScroll advances the slide on each
        // step.
        for (int frame = 0; frame < 60; frame++) { // the frames that draw the drawer's slide
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawerLayout.computeScroll();
        }
        assertTrue(drawerLayout.isDrawerOpen(activity.findViewById(R.id.drawerPane)));
    }

    @Test
    public void onlyAnUpgradeFromVersionEightClearsTheData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cached = new File(context.getFilesDir(), "2015.06.pic.png");
        // Stored version 7 keeps the cached file while 8 deletes it; both leave the stored Version
        // at 9.
        for (int stored : new int[]{7, 8}) {
            // The file is written again each round, so each round starts with it present.
            Files.write(cached.toPath(), new byte[]{1});
            context.getSharedPreferences("com.zaltalio.oneplusBlog", Context.MODE_PRIVATE).edit().putInt("Version", stored).commit();

            open();
            assertEquals(stored == 7, cached.exists());
            assertEquals(9, context.getSharedPreferences("com.zaltalio.oneplusBlog", Context.MODE_PRIVATE).getInt("Version", 0));
        }
    }
}
