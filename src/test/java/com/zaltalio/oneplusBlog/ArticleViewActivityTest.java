/*
 * Drives the article screen under Robolectric against a blog served from local files, where a card
 * tap on the main screen, a browser link or a prepared intent leads to the day's page being
 * downloaded and shown. The tests check how the body is cut around inline images, how the image
 * setting stops downloads, which link paths open an article, a category or the main screen, and
 * what the toolbar items start. Each test waits for the page title to appear before looking
 * further.
 */
package com.zaltalio.oneplusBlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ArticleViewActivityTest {
    private Blog blog;

    /**
     * Each test gets a fresh blog: a main feed holding one item, Newest, and the day's page at
     * Blog.PAGE titled Day title with three paragraphs, so two inline images sit between them.
     */
    @Before
    public void serveBlog() throws Exception {
        blog = new Blog();
        blog.feed("feed/", "Newest");
        blog.page("Day title", "First words", "Middle words", "Last words");
    }

    private static ArticleViewActivity open(Intent intent) {
        // setup() runs create, start and resume, so the page load has begun when this returns but
        // has not necessarily ended.
        return Robolectric.buildActivity(ArticleViewActivity.class, intent).setup().get();
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static TextView text(ArticleViewActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    private static void waitForArticle(ArticleViewActivity activity) throws Exception {
        // The title turns to Day title only once the page has been fetched and parsed, so it marks
        // the end of the load; waitUntil fails the test after about 200 rounds of 50 ms.
        Blog.waitUntil(() -> text(activity, R.id.title).getText().toString().equals("Day title"));
    }

    @Test
    public void cardTapOpensTheArticleWithImagesAndComments() throws Exception {
        MainActivity main = MainActivityTest.open();
        MainActivityTest.cards(main).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleViewActivity.class.getName(), intent.getComponent().getClassName());
        // The card's row travels as the ARTICLE extra in the feed's order: title, date and author,
        // plain-text body, link.
        assertArrayEquals(new String[]{"Newest", "Sun, 14 Jun 2015 - Ann", "Body of Newest", Blog.PAGE},
                intent.getStringArrayExtra("com.zaltalio.oneplusBlog.ARTICLE"));

        // an empty file that an earlier failed download left in the cache is downloaded again
        ShadowBitmapFactory.setAllowInvalidImageData(false); // it decodes to null, as on a device
        // Named after the header's upload folder 2015/06 and its file name, this zero-byte file
        // sits where the cached header is looked for.
        Files.write(new File(main.getFilesDir(), "2015.06.header.png").toPath(), new byte[0]);
        ArticleViewActivity activity = open(intent);
        waitForArticle(activity);
        // The meta line comes from the page's time-wrap text, not from the intent's "Sun, 14 Jun
        // 2015 - Ann"; trim drops any whitespace around it.
        assertEquals("June 14, 2015", text(activity, R.id.meta).getText().toString().trim());
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap());
        // the body is cut where the inline images were, each image drawn in its place
        Spanned body = (Spanned) text(activity, R.id.content).getText();
        assertFalse(body.toString().contains("§±i±§"));
        ImageSpan[] images = body.getSpans(0, body.length(), ImageSpan.class);
        // The header is shown above the body, so only the two inline images become spans.
        assertEquals(2, images.length);
        // Each paragraph must fall in its own gap, in order: before the first image, between the
        // two, after the second.
        assertTrue(body.subSequence(0, body.getSpanStart(images[0])).toString().contains("First words"));
        assertTrue(body.subSequence(body.getSpanEnd(images[0]), body.getSpanStart(images[1])).toString().contains("Middle words"));
        assertTrue(body.subSequence(body.getSpanEnd(images[1]), body.length()).toString().contains("Last words"));
        String comments = shadowOf((WebView) activity.findViewById(R.id.disqus)).getLastLoadData().data;
        // The comment page carries the identifier and shortname from the article page's own
        // script.
        assertTrue(comments.contains("var disqus_identifier = '42 " + Blog.PAGE + "';"));
        assertTrue(comments.contains("var disqus_shortname = 'blogreader';"));
    }

    @Test
    public void withImagesOffNothingIsDownloadedAndTheBodyStaysWhole() throws Exception {
        // commit writes at once, so the activity sees the setting as soon as it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("images_disabled", true).commit();
        ArticleViewActivity activity = open(link("https://blog.oneplus.net/2015/06/14/slug/"));
        waitForArticle(activity);

        assertNull(((ImageView) activity.findViewById(R.id.image)).getDrawable());
        Spanned body = (Spanned) text(activity, R.id.content).getText();
        // No spans and the last paragraph present means the body was not cut at the image places.
        assertEquals(0, body.getSpans(0, body.length(), ImageSpan.class).length);
        assertTrue(body.toString().contains("Last words"));
    }

    @Test
    public void linksAreReadByTheirPath() throws Exception {
        // a dated post opens the day's page
        ArticleViewActivity activity = open(link("https://blog.oneplus.net/2015/06/14/slug/"));
        waitForArticle(activity);
        // A dated path is taken as an article, so the screen stays open.
        assertFalse(activity.isFinishing());
        // another host's path is shifted by one segment
        waitForArticle(open(link("https://example.com/x/2015/06/14/")));
        // a dated post whose page can't be had says so, with no header
        ArticleViewActivity gone = open(link("https://blog.oneplus.net/2015/07/01/gone/"));
        // The page under 2015/07/01 was never written, so its download fails and the body shows
        // article_failed instead.
        Blog.waitUntil(() -> text(gone, R.id.content).getText().toString().equals(gone.getString(R.string.article_failed)));
        assertNull(((ImageView) gone.findViewById(R.id.image)).getDrawable());

        // any other path goes to the main screen
        activity = open(link("https://blog.oneplus.net/about/"));
        // An unrecognised path finishes the screen at once, with no wait for a load.
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // No category URL means the main screen opens on the main feed.
        assertNull(main.getStringExtra("com.zaltalio.oneplusBlog.CATEGORY_URL"));
    }

    @Test
    public void categoryLinkOpensThatCategoryAndAnUnknownOneRestarts() throws Exception {
        // An empty channel is enough here: the category screen needs a feed to fetch, not items in
        // it.
        blog.write("category/news/feed/index.xml", "<rss><channel></channel></rss>");
        ArticleViewActivity activity = open(link("https://blog.oneplus.net/category/news/"));
        Intent main = shadowOf(activity).getNextStartedActivity();
        // The category link is mapped to that category's feed by adding feed/ to its path.
        assertEquals("https://blog.oneplus.net/category/news/feed/", main.getStringExtra("com.zaltalio.oneplusBlog.CATEGORY_URL"));
        MainActivity news = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Blog.finishTasks();
        assertEquals("News", MainActivityTest.toolbar(news).getTitle());

        main = shadowOf(open(link("https://blog.oneplus.net/category/bogus/"))).getNextStartedActivity();
        // Only create runs, which is where the unknown category is rejected: a bwoken toast, the
        // screen finishing and a restart on the main feed.
        MainActivity bogus = Robolectric.buildActivity(MainActivity.class, main).create().get();
        assertEquals(bogus.getString(R.string.bwoken), ShadowToast.getTextOfLatestToast());
        assertTrue(bogus.isFinishing());
        Intent restart = shadowOf(bogus).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertNull(restart.getStringExtra("com.zaltalio.oneplusBlog.CATEGORY_URL"));
    }

    @Test
    public void toolbarGoesBackOpensInBrowserSharesAndOpensSettings() throws Exception {
        Intent intent = new Intent().putExtra("com.zaltalio.oneplusBlog.ARTICLE",
                new String[]{"Newest", "meta", "body", Blog.PAGE});
        ArticleViewActivity activity = open(intent);
        waitForArticle(activity);
        Toolbar toolbar = (Toolbar) ((LinearLayout) activity.findViewById(R.id.article_view_ll)).getChildAt(1);
        assertEquals(activity.getString(R.string.view_article), toolbar.getTitle());

        toolbar.getMenu().performIdentifierAction(R.id.menu_item_browser, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Blog.PAGE, started.getDataString());
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_share, 0);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("text/plain", started.getType());
        assertEquals(Blog.PAGE, started.getStringExtra(Intent.EXTRA_TEXT));
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The navigation arrow is an ImageButton among the toolbar's children, so clicking each
        // such child presses it; going back finishes the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof android.widget.ImageButton) {
                child.performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
