/*
 * Loads one blog article page in the background and fills the article screen with it. onPreExecute
 * shows a progress dialog. doInBackground fetches the page with Jsoup, takes the title, meta line
 * and body paragraphs, builds the Disqus comment embed, and places downloaded images into the body
 * as ImageSpans where markers stand. Results reach onPostExecute both through the returned array
 * and through the fields html, articleText, bit and hasImages, so they are read only after
 * doInBackground has set them. onPostExecute sets the header image, the three text views and
 * ArticleViewActivity's shared comment WebView, then closes the dialog.
 */
package com.zaltalio.oneplusBlog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.mentaregex.Regex;

class MainArticle extends AsyncTask<Void, Void, String[]> {
    private final Context context;
    private final TextView[] textViews;
    private final ImageView image;
    private final String url;
    private String html;
    private SpannableStringBuilder articleText;
    /**
     * Starts as the caller's array, but is replaced by a new one sized to the image count when
     * images load; slot 0 holds the header and later slots the inline images.
     */
    private Bitmap[] bit;
    /**
     * True only when images are enabled, the page has at least one image and no exception
     * occurred.
     */
    private boolean hasImages;

    public MainArticle(Context context, String url, TextView[] textViews, ImageView image, Bitmap[] bit) {
        this.context = context;
        this.url = url;
        this.textViews = textViews;
        this.image = image;
        this.bit = bit;
    }

    /**
     * Returns the position of the marker after skipping n earlier ones (n counts from 0), or -1
     * when there are fewer. Example: in "a§±i±§b§±i±§", n = 0 gives 1 and n = 1 gives 7.
     */
    private static int nthOccurrence(String str, int n) {
        int pos = str.indexOf("§±i±§", 0);
        while (n-- > 0 && pos != -1)
            pos = str.indexOf("§±i±§", pos + 1);
        return pos;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ArticleGet.showPD(context);
    }

    @Override
    protected String[] doInBackground(Void... voids) {
        // Slots: 0 title, 1 meta, 2 body text, 3 raw blog-detail HTML. Any exception leaves later
        // slots null; it is logged and the body tells of it.
        String[] articleArray = new String[4];

        articleText = new SpannableStringBuilder();

        try {
            hasImages = !SettingsActivity.getImageDisabled(context);

            // Times out after 5000 ms; any failure here falls through to the catch.
            Document doc = Jsoup.connect(url).timeout(5000).get();

            // The last script tag inside the first article-content block holds the Disqus
            // identifier and short name matched below.
            html = doc.select(".article-content").get(0).getElementsByTag("script").last().toString();

            // Taken before the removals below, so this HTML still has its scripts and asides.
            articleArray[3] = doc.select(".blog-detail").first().html();

            String[] idPost = Regex.match(html, "var disqus_identifier = '(.*?)';");
            String[] shortName = Regex.match(html, "var disqus_shortname = '(.*?)';");

            // From here, html holds the generated comment embed instead of the script text it was
            // matched from.
            html = getHtmlComment(idPost[0], shortName[0]);

            doc.select("script").remove();//Remove all scripts from the HTML
            doc.select("aside").remove();//Remove all asides from the HTML
            doc.getElementById("disqus_thread").remove();
            doc.select("div.article_control").remove();

            articleArray[0] = doc.select("title").get(0).toString();
            articleArray[1] = doc.getElementsByClass("time-wrap").get(0).toString();
            articleArray[2] = doc.select(".blog-detail > p").toString();//get all paragraphs of the article body
            // Drops paragraphs that hold only a non-breaking space.
            articleArray[2] = articleArray[2].replaceAll("(<p>(&nbsp;)</p>)", "");
            // Each paragraph with an img becomes the marker in its own paragraph between two empty
            // ones, so its position can be found in the text later.
            articleArray[2] = articleArray[2].replaceAll("(<p(.*?)<img(.*?)>(.*?)</p>)", "<p></p><p>§±i±§</p><p></p>");

            articleArray[0] = String.valueOf(Html.fromHtml(articleArray[0])); //title
            articleArray[1] = String.valueOf(Html.fromHtml(articleArray[1])); //meta
            // span keeps the formatting for display, while articleArray[2] holds the same
            // characters as plain text. nthOccurrence searches the plain string and its positions
            // cut span, which relies on both having identical text.
            Spanned span = Html.fromHtml(articleArray[2]); //article content
            articleArray[2] = String.valueOf(Html.fromHtml(articleArray[2]));

            if (hasImages) {
                Elements imgs = doc.select(".article-content").get(0).getElementsByTag("img");
                if (imgs.size() < 1) {
                    hasImages = false;
                    articleText.append(span).append(" ");
                    return articleArray;
                }

                String[] imageUrls = new String[imgs.size()];
                bit = new Bitmap[imgs.size()];
                Spanned[] content = new Spanned[imgs.size()];
                int[] index = new int[imgs.size()];
                for (int x = 0; x < imgs.size(); x++) {
                    imgs.get(x).removeAttr("width");
                    imgs.get(x).removeAttr("height");
                    imgs.get(x).attr("max-width", "100%");
                    imgs.get(x).attr("height", "auto");
                    imgs.get(x).attr("width", "auto");
                    imgs.get(x).attr("class", "");

                    imageUrls[x] = doc.select(".article-content").get(0).getElementsByTag("img")
                            .get(x).attr("src");
                }

                // Image 0 is fetched as the header for the ImageView; inline images start at index
                // 1.
                bit[0] = getBitmapFromURL(imageUrls[0]);

                // Example with two images and span "A§±i±§B": index[0] is 1 and content[0] is "A";
                // index[0] becomes 6 to skip the five marker characters, and content[1] is "B".
                // The result is "A", a space covered by image 1, then "B ".
                if (imgs.size() > 1) {
                    index[0] = (span.toString().indexOf("§±i±§"));
                    content[0] = (Spanned) span.subSequence(0, index[0]);
                    index[0] += 5; // the index[] is always the §±i±§ position set, content[] is always the start
                    content[1] = (Spanned) span.subSequence(index[0], span.length());

                    articleText.append(content[0]);

                    articleText.append(" ");

                    bit[1] = getBitmapFromURL(imageUrls[1]);

                    // The ImageSpan covers the single space just appended, so the image takes that
                    // character's place.
                    articleText.setSpan(new ImageSpan(context, bit[1]), articleText.length() - 1,
                            articleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if (imgs.size() > 2) {
                        // Each pass cuts the text between the previous marker's end and marker x,
                        // appends it and places image x + 1. With three images, x = 1 finds the
                        // second marker, appends the text between the two markers plus image 2,
                        // and content[2] holds the remaining tail.
                        for (int x = 1; x < imgs.size() - 1; x++) {
                            index[x] = nthOccurrence(articleArray[2], x);
                            content[x] = ((Spanned) span.subSequence(index[x - 1], index[x]));

                            index[x] += 5; // the index[] is always the §±i±§ position set, content[] is always the start

                            content[x + 1] = (Spanned) span.subSequence(index[x], span.length());

                            articleText.append(content[x]);
                            articleText.append(" ");

                            bit[x + 1] = getBitmapFromURL(imageUrls[x + 1]);

                            articleText.setSpan(new ImageSpan(context, bit[x + 1]), articleText.length() - 1,
                                    articleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        // The tail after the last handled marker ends the body.
                        articleText.append(content[imgs.size() - 1]).append(" ");
                    } else {
                        articleText.append(content[1]).append(" ");
                    }
                } else {
                    // With a single image only the header is shown, and the body goes in whole.
                    articleText.append(span).append(" ");
                }
            } else {
                articleText.append(span).append(" ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // No header from this or an earlier article is shown, and the body says it failed.
            hasImages = false;
            articleText.append(context.getString(R.string.article_failed));
        }
        return articleArray;
    }

    @SuppressLint({"SetTextI18n", "AddJavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onPostExecute(String[] articleArray) {
        if (hasImages) {
            image.setImageBitmap(bit[0]);
        }

        // The comment view is a static WebView owned by ArticleViewActivity; JavaScript must be on
        // for the embed script in html to load the comments.
        WebSettings webSettings = ArticleViewActivity.webDisqus.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        ArticleViewActivity.webDisqus.requestFocusFromTouch();
        ArticleViewActivity.webDisqus.setWebChromeClient(new WebChromeClient());
        ArticleViewActivity.webDisqus.setWebViewClient(new DisqusView(html, context));
        ArticleViewActivity.webDisqus.loadData(html, "text/html", null);
        // The comment HTML is also kept in MyApplication.commentHtml.
        MyApplication.commentHtml = html;
        // Text autosizing exists only from KitKat on; older versions keep the default layout.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            ArticleViewActivity.webDisqus.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        // textViews must hold at least three views: title, meta, then the spanned body with its
        // images.
        textViews[0].setText(articleArray[0]);
        textViews[0].setMovementMethod(LinkMovementMethod.getInstance());
        textViews[1].setText(articleArray[1]);
        textViews[1].setMovementMethod(LinkMovementMethod.getInstance());
        textViews[2].setText(articleText, TextView.BufferType.SPANNABLE);
        textViews[2].setMovementMethod(LinkMovementMethod.getInstance());
        // Hands the bitmaps, with the header at slot 0, to ArticleViewActivity.
        ArticleViewActivity.setBit(bit);

        ArticleGet.dismissPD();
    }

    // Loads an image from the local file cache, downloading, scaling and caching it when missing
    private Bitmap getBitmapFromURL(String src) {
        String filename = null;

        // The cache name is the last path segment plus the seven characters before its slash, with
        // slashes turned into dots; a URL ending in images/abc/photo.png gives ges.abc.photo.png.
        int index = src.lastIndexOf("/");
        if (index > 0) {
            filename = src.substring(index - 7);
            filename = filename.replaceAll("/", ".");
        }

        try {
            // When nothing is cached, openFileInput throws FileNotFoundException, an IOException,
            // which moves on to the download.
            InputStream inputStream = context.openFileInput(filename);

            if (inputStream != null) {
                Bitmap bm = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                // An empty or broken cache file is downloaded again below.
                if (bm != null)
                    return bm;
            }
        } catch (IOException e) {
            // not cached yet, download it below
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bm = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            // Data that is not an image is not cached.
            if (bm == null)
                return null;

            FileOutputStream fOut = context.openFileOutput(filename, Context.MODE_PRIVATE);

            // Images are capped at 90 percent of the screen width; on a 1080 px screen max is 972,
            // so a 1944 x 1000 image becomes 972 x 500.
            float max = context.getResources().getDisplayMetrics().widthPixels;
            max = (float) (max * .9);

            if (bm.getWidth() > max) {
                float finalHeight = bm.getHeight() * max / bm.getWidth();
                bm = Bitmap.createScaledBitmap(bm, (int) max, (int) finalHeight, true);
            }
            // Names without "mil" are scaled to exactly max width whatever their size, so narrower
            // images are enlarged and keep their aspect ratio.
            if (filename != null && !filename.contains("mil")) {
                float fin = bm.getHeight() * max / bm.getWidth();
                bm = Bitmap.createScaledBitmap(bm, (int) max, (int) fin, true);
            }

            // PNG is lossless, so the quality value of 100 has no effect; later calls read this
            // file back as the cache.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();

            return bm;
        } catch (Exception ignored) {
        }
        // Any download or write failure ends here.
        return null;
    }

    /**
     * Builds the page for the comment WebView: an empty disqus_thread div and a script that sets
     * the identifier and short name, then appends embed.js from the short name's disqus.com
     * subdomain.
     */
    private String getHtmlComment(String identifier, String shortName) {
        return "<div id=\'disqus_thread\'></div>" +
                "<script type=\'text/javascript\'>" +
                "var disqus_identifier = \'" +
                escapeJsString(identifier) +
                "\';" +
                "var disqus_shortname = \'" +
                escapeJsString(shortName) +
                "\';" +
                "(function() {" +
                "var dsq = document.createElement(\'script\');" +
                "dsq.type = 'text/javascript'; dsq.async = true;" +
                "dsq.src = \'https://\' + disqus_shortname + \'.disqus.com/embed.js\';" +
                "(document.getElementsByTagName(\'head\')[0] || document.getElementsByTagName(\'body\')[0]).appendChild(dsq);" +
                "})();" +
                "</script>";
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
