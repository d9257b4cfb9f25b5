package com.zaltalio.oneplusBlog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import blogserver.BlogServer;

/**
 * The blog's files for the stand-in server, written into a fresh folder per test.
 */
class Blog {
    static final String PAGE = "https://blog.oneplus.net/2015/06/14/";
    final File root;

    Blog() throws Exception {
        root = Files.createTempDirectory("blog").toFile();
        BlogServer.serve(root);
    }

    void write(String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A feed at path whose items are titled as given, newest first. */
    void feed(String path, String... titles) throws Exception {
        StringBuilder items = new StringBuilder();
        for (String title : titles) {
            items.append("<item><title>").append(title).append("</title><link>").append(PAGE)
                    .append("</link><pubDate>Sun, 14 Jun 2015</pubDate><dc:creator>Ann</dc:creator>")
                    .append("<description><![CDATA[<p>Body of <b>").append(title)
                    .append("</b></p>]]></description></item>");
        }
        write(path + "index.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>" + items + "</channel></rss>");
    }

    /** The day's page: a header image, then paragraphs with one inline image between each. */
    void page(String title, String... paragraphs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < paragraphs.length; i++) {
            if (i > 0) {
                body.append("<p><img src=\"").append(image("inline" + i)).append("\" width=\"9\"></p>");
            }
            body.append("<p>").append(paragraphs[i]).append("</p>");
        }
        write("2015/06/14/index.html", "<html><head><title>" + title + "</title></head><body>"
                + "<div class=\"article-content\"><img src=\"" + image("header") + "\">"
                + "<div class=\"time-wrap\">June 14, 2015</div><div class=\"blog-detail\">" + body + "</div>"
                + "<div id=\"disqus_thread\"></div><script>var disqus_identifier = '42 " + PAGE
                + "'; var disqus_shortname = 'blogreader';</script></div></body></html>");
    }

    private String image(String name) throws Exception {
        File file = new File(root, "wp-content/uploads/2015/06/" + name + ".png");
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", file);
        return "https://blog.oneplus.net/wp-content/uploads/2015/06/" + name + ".png";
    }

    /** Runs the main looper until done holds, while background tasks finish. */
    static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** Waits for the app's background tasks, then runs what they hand back to the main thread. */
    static void finishTasks() throws Exception {
        Thread.sleep(50); // lets a task that was just handed on begin
        waitUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
