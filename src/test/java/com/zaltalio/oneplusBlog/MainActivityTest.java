package com.zaltalio.oneplusBlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Blog blog;

    @Before
    public void serveFeed() throws Exception {
        blog = new Blog();
        blog.feed("feed/", "Newest", "Older");
    }

    static Toolbar toolbar(MainActivity activity) {
        return (Toolbar) ((LinearLayout) activity.findViewById(R.id.main_activity_ll)).getChildAt(1);
    }

    static RecyclerView cards(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.cardList);
    }

    @Test
    public void opensWithOneCardPerFeedItemAndSavesTheNewest() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        assertEquals(activity.getString(R.string.app_name), toolbar(activity).getTitle());
        assertEquals(2, cards(activity).getAdapter().getItemCount());
        android.view.View card = cards(activity).getChildAt(0);
        assertEquals("Newest", ((TextView) card.findViewById(R.id.article_title)).getText().toString());
        assertEquals("Sun, 14 Jun 2015 - Ann", ((TextView) card.findViewById(R.id.article_meta)).getText().toString());
        assertEquals("Body of Newest", ((TextView) card.findViewById(R.id.article_content)).getText().toString());

        SharedPreferences articles = activity.getSharedPreferences("articles", Context.MODE_PRIVATE);
        assertEquals("Newest", articles.getString("latest", ""));
        assertEquals("Body of Newest", articles.getString("latestbody", ""));
    }
}
