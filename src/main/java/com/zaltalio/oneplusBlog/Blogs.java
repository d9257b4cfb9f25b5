package com.zaltalio.oneplusBlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Loads the feed off the UI thread. The result is null when there is no network.
 */
class Blogs extends AsyncTask<Void, Void, String[][]> {
	private final Context context;
	public String feedUrl;
	private final boolean refresh;

	public Blogs(Context context, boolean refresh, String feedUrl) {
		this.context = context;
		this.refresh = refresh;
		this.feedUrl = feedUrl;
	}

	public ArrayList<String[]> cards;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			// cards is null until doInBackground first assigns it. The catch covers that first
			// run.
			cards.clear();
		} catch (Exception ignored) {
		}

	}

	@Override
	protected String[][] doInBackground(Void... params) {

		String[][] latestArticles;

		if (ArticleGet.isNetworkAvailable(context)) {
			latestArticles = ArticleGet.getArticles(feedUrl);
			cards = ArticleGet.cards;
			ArticleGet.latestArticles = latestArticles;

		} else {
			latestArticles = null;

		}
		return latestArticles;
	}

	@Override
	protected void onPostExecute(String[][] result) {

		// Only a non-refresh load of the first category, with network available and at least one
		// article downloaded, records the newest article. Its fields 0 and 2 are stored when both
		// are non-empty and "latest" is empty or different.
		if (!refresh
				&& MyApplication.feedUrl.equals(context.getResources()
						.getStringArray(R.array.category_url)[0])
				&& ArticleGet.isNetworkAvailable(context)
				&& result != null && result.length > 0) {
			SharedPreferences shpr = context.getSharedPreferences("articles",
					Context.MODE_PRIVATE);
			String latest = shpr.getString("latest", "");

			if (latest != null
					&& (latest.equals("") || !latest.equals(result[0][0]))
					&& (!result[0][0].equals("") && !result[0][2].equals(""))) {
				shpr.edit().putString("latest", result[0][0])
						.putString("latestbody", result[0][2]).apply();
			}
		}
	}
}
