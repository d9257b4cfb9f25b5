package com.zaltalio.oneplusBlog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the comment view on its thread: Disqus pages such as sign-in load in the view, the way
 * back to the blog after them shows the comment page again, and other links open in the browser.
 */
class DisqusView extends WebViewClient {
    private final String html;
    private final Context context;

    public DisqusView(String html, Context context) {
        this.html = html;
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String host = Uri.parse(url).getHost();
        if (host != null && host.endsWith("disqus.com")) {
            return false;
        }
        if ("blog.oneplus.net".equals(host)) {
            view.loadData(html, "text/html", null);
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        return true;
    }
}
