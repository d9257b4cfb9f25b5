package com.zaltalio.oneplusBlog;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.util.ArrayList;
import java.util.Random;

/**
 * Downloads a blog feed and holds what the screens share about it: the rows of the last download,
 * whether the no-internet card is shown, and the progress dialog.
 */
class ArticleGet {
    /**
     * Rows of the last download, each {title, meta, content, link}.
     */
    public static ArrayList<String[]> cards = new ArrayList<>();
    public static String[][] latestArticles;
    public static boolean noInternetCard = false;
    private static ProgressDialog pd;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mgr.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * One row per feed item; meta is the date and the author. A failed download gives no rows.
     */
    public static String[][] getArticles(String feedUrl) {
        ArrayList<String[]> rows = new ArrayList<>();
        try {
            Document feed = Jsoup.connect(feedUrl).timeout(5000).parser(Parser.xmlParser()).get();
            for (Element item : feed.select("item")) {
                String[] row = new String[4];
                row[0] = item.select("title").text();
                row[1] = item.select("pubDate").text() + " - " + item.select("dc|creator").text();
                row[2] = Jsoup.parse(item.select("description").text()).text();
                row[3] = item.select("link").text();
                rows.add(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cards = rows;
        return rows.toArray(new String[rows.size()][]);
    }

    /**
     * Non-cancelable dialog with a random message from loading_array, closed by dismissPD.
     */
    public static void showPD(Context context) {
        String[] messages = context.getResources().getStringArray(R.array.loading_array);
        pd = new ProgressDialog(context);
        pd.setMessage(messages[new Random().nextInt(messages.length)]);
        pd.setCancelable(false);
        pd.show();
    }

    public static void dismissPD() {
        try {
            pd.dismiss();
        } catch (Throwable e) {
            // no dialog yet, or its window is gone
        }
    }
}
