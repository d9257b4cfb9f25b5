/*
 * Shows the blog feed as a list of cards, with a category drawer, a toolbar menu and
 * pull-to-refresh. onCreate runs first: once after an upgrade from stored version 8 it clears app
 * data, then it opens a random loading dialog and picks the feed URL and toolbar title from an
 * optional category extra. onPostCreate then builds the toolbar, the drawer and the card list, and
 * starts the first load through refresh. refresh runs createList on a background thread and hands
 * its cards to CardsAdapter on the main thread. The feed URL lives in MyApplication.feedUrl and
 * the offline state in ArticleGet.noInternetCard, and both are shared with other classes.
 */
package com.zaltalio.oneplusBlog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutionException;

public class MainActivity extends Activity {
    private Toolbar bar;
    private CardsAdapter ca;
    /**
     * Static and reassigned by every onCreate, so it points at the newest instance; the layout
     * manager and CardsAdapter are built with it.
     */
    private static Context context;
    /**
     * Static so the static dismissPD can close it; each tempDialog call replaces the reference
     * with a new dialog.
     */
    private static ProgressDialog pd; // progress dialog
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private RelativeLayout mDrawerPane;
    /**
     * Public and static, so the player can be reached from other classes; each onCreate replaces
     * it.
     */
    static public MediaPlayer mp;
    /**
     * Null means the toolbar shows the app name. It is set in onCreate and read in onPostCreate,
     * so onCreate must run first.
     */
    private String barTitle = null;
    /**
     * Private preferences under the package name, holding the last seen version code and an open
     * counter.
     */
    private static SharedPreferences pref;
    private LinearLayout root;
    /**
     * Assigned only near the end of onPostCreate, so a refresh call that runs before then reaches
     * the catch at its end.
     */
    private android.support.v4.widget.SwipeRefreshLayout contentView;

    /**
     * Any Throwable is swallowed, so a null pd (NullPointerException) or a dialog whose window is
     * gone leaves this call doing nothing.
     */
    public static void dismissPD() {
        try {
            pd.dismiss();
        }
        catch (Throwable e) {

        }
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pref = this.getSharedPreferences("com.zaltalio.oneplusBlog", Context.MODE_PRIVATE);
        // 0 on a first install, so the first launch differs from any positive version code and
        // counts as a change.
        int prevVersion = pref.getInt("Version", 0);

        // Stays -1 if the package lookup fails, and that value is then stored as the version.
        int currentVersion = -1;
        try {
            currentVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Storing the new code at the end makes this block run once per upgrade. For example,
        // stored 8 and current 9 clears data once, 9 is stored, and later launches skip the block.
        if (prevVersion != currentVersion) {
            if (prevVersion == 8) {
                MyApplication.getInstance().clearApplicationData(false);
            }
            try {
                currentVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            pref.edit().putInt("Version", currentVersion).apply();
        }

        setContentView(R.layout.activity_main);
        // The dialog stays up until dismissPD runs in onPostExecute of the first feed load.
        tempDialog();

        showpDialog();

        context = this;
        ArticleGet.showPD(context);
        // The player of an earlier instance is released before it is replaced.
        if (mp != null)
            mp.release();
        mp = MediaPlayer.create(this, R.raw.potatonoise);

        // Reset so a new screen starts without an offline card counted; refresh adds the card when
        // offline.
        ArticleGet.noInternetCard = false;

        // The opt-out follows the user's setting. It is read back into
        // MyApplication.analIsOptedOut, which onStart and onStop check before reporting.
        GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(SettingsActivity.getAnalytics(this));
        MyApplication.analIsOptedOut = GoogleAnalytics.getInstance(getApplicationContext()).getAppOptOut();

        if (!MyApplication.analIsOptedOut) {
            ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
        }

        // A category screen is started with the category's feed URL in this extra; without it the
        // main feed is used.
        if (getIntent().getStringExtra("com.zaltalio.oneplusBlog.CATEGORY_URL") != null) {
            MyApplication.feedUrl = getIntent().getStringExtra("com.zaltalio.oneplusBlog.CATEGORY_URL");
            String[] categories = getResources().getStringArray(R.array.blog_categories);
            String[] categoryUrls = getResources().getStringArray(R.array.category_url);
            String catName = null;
            int index = -1;
            // Finds the URL's position in category_url, whose entries line up with blog_categories
            // by index; the first match wins.
            for (int i = 0; i < categoryUrls.length; i++) {
                if (categoryUrls[i].equals(MyApplication.feedUrl)) {
                    index = i;
                    break;
                }
            }
            // If the URL is not listed, index stays -1 and the array access throws; the catch then
            // shows a toast and restarts the app.
            try {
                catName = categories[index];
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.bwoken), Toast.LENGTH_LONG).show();
                MyApplication.restartApp(this);
            }
            // Position 0 is the main feed, which keeps barTitle null so the toolbar shows the app
            // name.
            if (index != 0) {
                barTitle = catName;
            }
        } else {
            MyApplication.feedUrl = "https://blog.oneplus.net/feed/";
            barTitle = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Everything here needs the views that setContentView in onCreate inflated.
        root = (LinearLayout) findViewById(R.id.main_activity_ll);
        bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar,
                root, false);
        bar.inflateMenu(R.menu.menu_main);
        if (barTitle != null)
            bar.setTitle(barTitle);
        else
            bar.setTitle(R.string.app_name);
        // The toolbar goes in as the second child of the root layout.
        root.addView(bar, 1);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returns true when the drawer toggle, settings or about consumed the item, and
                // false for any other item.
                boolean p = true;
                int id = item.getItemId();
                if (mDrawerToggle.onOptionsItemSelected(item)) {
                    // handled by the drawer toggle
                } else if (id == R.id.action_settings) {
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    MainActivity.this.startActivity(intent);
                } else if (id == R.id.action_about) {
                    Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                    MainActivity.this.startActivity(intent);
                } else {
                    p = false;
                }
                return p;
            }
        });

        // One entry per category, with the title from blog_categories and the detail from
        // blog_categories_detail at the same index; the detail array must be at least as long as
        // the titles.
        final ArrayList<NavItem> mDrawerItems = new ArrayList<>();
        String[] categories = getResources().getStringArray(R.array.blog_categories);
        String[] categoryDetail = getResources().getStringArray(R.array.blog_categories_detail);

        for (int i = 0; i < categories.length; i++) {
            mDrawerItems.add(new NavItem(categories[i], categoryDetail[i]));
        }

        final ListView mDrawerList;
        mDrawerList = (ListView) findViewById(R.id.navList);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        // widen the edge area from which the drawer can be swiped open
        try {
            Field mDragger = mDrawerLayout.getClass().getDeclaredField("mLeftDragger");
            mDragger.setAccessible(true);
            ViewDragHelper draggerObj = (ViewDragHelper) mDragger.get(mDrawerLayout);

            Field mEdgeSize = draggerObj.getClass().getDeclaredField("mEdgeSize");
            mEdgeSize.setAccessible(true);
            int edge = mEdgeSize.getInt(draggerObj);

            // Example: an edge of 20 px becomes 80 px. If either private field is missing, the
            // exception is logged and the default edge stays.
            mEdgeSize.setInt(draggerObj, edge * 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDrawerPane = (RelativeLayout) findViewById(R.id.drawerPane);
        final DrawerListAdapter adapter = new DrawerListAdapter(this, mDrawerItems);
        mDrawerList.setAdapter(adapter);

        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The click position indexes mDrawerItems, category_url and blog_categories alike,
                // so the three arrays must share their order.
                String catTitle = mDrawerItems.get(position).mTitle;
                MyApplication.feedUrl = getResources().getStringArray(R.array.category_url)[position];
                mDrawerList.setItemChecked(position, true);
                // The old cards vanish at once and the spinner shows, but the new feed loads only
                // after the 5000 ms delay.
                ca.removeAll();
                if (!catTitle.equals(getResources().getStringArray(R.array.blog_categories)[0]))
                    bar.setTitle(catTitle);
                else
                    bar.setTitle(getString(R.string.app_name));
                mDrawerLayout.closeDrawer(mDrawerPane);
                contentView.setRefreshing(true);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh();

                    }
                }, 5000);

            }
        });

        // Redraws the options menu whenever the drawer opens or closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                bar, R.string.drawer_open, R.string.drawer_close) {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Matches the toggle icon to the drawer's current open or closed state.
        mDrawerToggle.syncState();

        // ca is null on a new instance, so the list, its layout and the first load are set up once
        // per instance.
        if (ca == null) {
            RecyclerView recList = (RecyclerView) findViewById(R.id.cardList);
            recList.setHasFixedSize(true);
            recList.setItemAnimator(new DefaultItemAnimator());

            int width = getResources().getDisplayMetrics().widthPixels;
            RecyclerView.LayoutManager lm;
            // Screens wider than 1300 px get a two-column grid; for example, 1440 px uses two
            // columns and 1080 px a single list.
            if (width > 1300) {
                lm = new GridLayoutManager(context, 2);
            } else {
                lm = new LinearLayoutManager(context);
            }
            recList.setLayoutManager(lm);

            ca = new CardsAdapter(context, recList);
            recList.setAdapter(ca);

            // The first load starts here and finishes in the background. contentView is not
            // assigned yet, so the spinner reset in refresh falls into its catch.
            refresh();
        }

        // The notification alarm is set or cancelled on every launch, to match the current
        // setting.
        if (SettingsActivity.getNotify(this)) {
            AlarmReceiver.setAlarm(context);
        } else {
            AlarmReceiver.cancelAlarm(context);
        }

        contentView = (android.support.v4.widget.SwipeRefreshLayout) findViewById(R.id.content_view);
        contentView.setColorSchemeResources(R.color.primary, R.color.primary_dark, R.color.text_color);
        // A pull waits 5000 ms with the spinner showing before refresh runs.
        contentView.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh();

                    }
                }, 5000);
            }
        });
        // Closes the ArticleGet dialog opened in onCreate once the first load has started.
        ArticleGet.dismissPD();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the drawer and is consumed; other keys get the default
        // handling.
        boolean p = false;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            mDrawerLayout.openDrawer(mDrawerPane);
            p = true;
        } else {
            p = super.onKeyUp(keyCode, event);
        }
        return p;
    }

    /**
     * Online, it drops the no-internet card and reloads everything. Offline, it tells the user and
     * adds that card only once, tracked by ArticleGet.noInternetCard.
     */
    private void refresh(){
        if (ArticleGet.isNetworkAvailable(this)) {
            if (ArticleGet.noInternetCard) {
                ca.removeCard(0);
                ArticleGet.noInternetCard = false;
            }
            // Cards are cleared before the download starts, so the list stays empty until
            // onPostExecute adds the new ones.
            ca.removeAll();
            // The feed downloads off the main thread; its cards are added back on it, and the
            // progress dialog closes even when there are none.
            new AsyncTask<Void, Void, CardContents[]>() {
                @Override
                protected CardContents[] doInBackground(Void... voids) {
                    return createList();
                }

                @Override
                protected void onPostExecute(CardContents[] list) {
                    ca.addEverything(list);
                    dismissPD();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (!ArticleGet.noInternetCard) {
                Toast.makeText(this, getString(R.string.no_internet_statement), Toast.LENGTH_LONG).show();
                CardContents cc = new CardContents();
                String[] noInternet = getResources().getStringArray(R.array.no_internet);
                cc.title = noInternet[0];
                cc.meta = noInternet[1];
                cc.content = noInternet[2];
                cc.link = noInternet[3];
                ca.addCard(cc);
                ArticleGet.noInternetCard = true;
            }
        }
        // Runs right after the task starts, so the spinner stops before the download finishes.
        try {
            if (contentView.isRefreshing())
                contentView.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Report the activity start to analytics unless opted out
        if(!MyApplication.analIsOptedOut)
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(!MyApplication.analIsOptedOut) // Stop the analytics tracking
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the AsyncTask's background thread and blocks on the Blogs task through get(). When
     * offline, it returns the single no-internet card and sets the shared flag.
     */
    private CardContents[] createList() {
        CardContents[] cardList;
        if (ArticleGet.isNetworkAvailable(this)) {
            Blogs blo = null;
            try {
                blo = new Blogs(this, false, MyApplication.feedUrl); // to switch between blog urls

                blo.execute().get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
            // One card per parsed entry, so an empty feed gives an empty array and the adapter
            // receives no cards.
            cardList = new CardContents[blo.cards.size()];
            for (int i = 0; i < cardList.length; i++) {
                CardContents cc = new CardContents();
                // Each entry is read as title, meta, content, link. A shorter entry throws
                // partway, which keeps the fields set so far, leaves the rest null and logs the
                // error.
                try {
                    cc.title = blo.cards.get(i)[0];
                    cc.meta = blo.cards.get(i)[1];
                    cc.content = blo.cards.get(i)[2];
                    cc.link = blo.cards.get(i)[3];
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cardList[i] = cc;
            }
        } else {
            Toast.makeText(this, getString(R.string.no_internet_statement), Toast.LENGTH_LONG).show();
            cardList = new CardContents[1];
            CardContents cc = new CardContents();
            String[] noInternet = getResources().getStringArray(R.array.no_internet);
            cc.title = noInternet[0];
            cc.meta = noInternet[1];
            cc.content = noInternet[2];
            cc.link = noInternet[3];
            cardList[0] = cc;
            ArticleGet.noInternetCard = true;
        }
        return cardList;
    }

    private void showpDialog() {
        int i = pref.getInt("opened", 0);
        if (i < 5) {

            Random r = new Random();

            if (r.nextInt(5) == 2) {
            }

        } else {
            SharedPreferences.Editor insertOpened = pref.edit();
            insertOpened.putInt("opened", i + 1).apply();
        }
    }

    /**
     * Picks a random message from loading_array. The dialog is not cancelable, so only dismissPD
     * closes it.
     */
    private void tempDialog() {
        pd = new ProgressDialog(this);
        String[] messages = getResources().getStringArray(R.array.loading_array);
        Random rn = new Random();
        pd.setMessage(messages[rn.nextInt(messages.length)]);
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.show();
    }
}
