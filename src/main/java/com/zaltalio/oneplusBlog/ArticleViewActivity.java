/*
 * Shows one blog article, opened either from a card tap or from a web link. A card tap passes a
 * four-string extra (title, meta, content, link). A link is instead parsed from its path segments
 * into a year/month/day article URL, with random loading strings shown until content arrives.
 * Links that cannot be parsed, or that point at a category, send the user to MainActivity. The
 * link in slot 3 drives MainArticle, which fills the views, and also drives the browser and share
 * menu items.
 */
package com.zaltalio.oneplusBlog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ArticleViewActivity extends Activity {
	private String[] articleArray;
	/**
	 * Static, so setBit must be called before onCreate for MainArticle to receive the bitmaps.
	 */
	private static Bitmap[] bit;
	public static WebView webDisqus;
	public static void setBit(Bitmap[] bitmaps){
		bit = bitmaps;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (!MyApplication.analIsOptedOut) {
			// Obtain the shared Tracker instance.
			MyApplication application = (MyApplication) getApplication();
			application.getTracker(MyApplication.TrackerName.APP_TRACKER);
		}

		setContentView(R.layout.activity_article_view_layout);
		// Slots are title, meta, content and link, in that order; slot 3 is read again by the
		// toolbar menu.
		articleArray = new String[4];

		webDisqus = (WebView) findViewById(R.id.disqus);

		Intent intent = getIntent();
		Intent toMain = new Intent(this, MainActivity.class); // In case of
																// current
																// category
																// clicked,
																// return
																// right back
																// with
																// specific intent
		boolean isMain = false;

		// CardsAdapter puts this extra on card clicks; its array order matches the slots above.
		if (intent.getStringArrayExtra("com.zaltalio.oneplusBlog.ARTICLE") != null) {
			articleArray = intent
					.getStringArrayExtra("com.zaltalio.oneplusBlog.ARTICLE");
		} else {	//要将短链接跳转到指定网页界面
			// Without the extra, the article is rebuilt from the intent's data URI.
			Uri data = intent.getData();
			List<String> params = data.getPathSegments();
			ArrayList<String> paramset = new ArrayList<String>();
			for (int i = 0; i < params.size(); i++) {
				paramset.add(params.get(i));
			}
			String type = data.getHost();
			try {
				// When the host differs, segments are shifted left by one and the last one stays
				// duplicated, so the size is unchanged. For example, [x, 2015, 06, 14] becomes
				// [2015, 06, 14, 14]. A null host throws here, which sends the user to main.
				if(!type.equals("blog.oneplus.net")){
					for (int i = 0; i < (paramset.size() - 1); i++) {
						
						paramset.set(i, paramset.get(i + 1));
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				isMain = true;
			}
			String year = "";
			String month = "";
			String day = "";
			if (paramset.size() > 0) {
				if (!paramset.get(0).equals("category")) {
					year = paramset.get(0);
					try {
						// The parse only checks that the year is numeric; the result is dropped.
						Integer.parseInt(year);
					} catch (NumberFormatException e) {
						isMain = true;
					}
				} else {
					String category = paramset.get(1);
					String categoryUrl = "https://blog.oneplus.net/category/"
							+ category + "/feed/";
					MyApplication.feedUrl = categoryUrl;
					toMain.putExtra(
							"com.zaltalio.oneplusBlog.CATEGORY_URL",
							categoryUrl);
					isMain = true;
				}
			} else {
				isMain = true;
			}

			// Every failed or category case ends here; finish() removes this activity so Back does
			// not return to an empty screen.
			if (isMain) {
				startActivity(toMain);
				finish();

			} else {

				month = paramset.get(1);
				day = paramset.get(2);
				Random rn = new Random();
				String[] loadingStringArray = getResources().getStringArray(
						R.array.loading_array);
				// Title, meta and content get random loading messages as placeholders until
				// MainArticle loads the real text.
				articleArray[0] = loadingStringArray[rn
						.nextInt(loadingStringArray.length)];
				articleArray[1] = loadingStringArray[rn
						.nextInt(loadingStringArray.length)];
				articleArray[2] = loadingStringArray[rn
						.nextInt(loadingStringArray.length)];
				articleArray[3] = "https://blog.oneplus.net/" + year + "/" + month + "/" + day + "/";
			}
		}

		if (!isMain) {
			ImageView image = (ImageView) findViewById(R.id.image);
			TextView[] tvs = new TextView[5];
			tvs[0] = (TextView) findViewById(R.id.title);
			tvs[1] = (TextView) findViewById(R.id.meta);
			tvs[2] = (TextView) findViewById(R.id.content);

			tvs[0].setText(articleArray[0]);
			tvs[1].setText(articleArray[1]);
			tvs[2].setText(articleArray[2]);

			// Base sizes are multiplied by the user's scaling, for example 1.5 makes the title 33.
			float scaleValue = SettingsActivity.getTextScaling(this);
			tvs[0].setTextSize(22 * scaleValue);
			tvs[1].setTextSize(14 * scaleValue);
			tvs[2].setTextSize(15 * scaleValue);

			// MainArticle receives the link, the three text views, the image view and the bitmaps,
			// and is started at once.
			MainArticle article = new MainArticle(this, articleArray[3], tvs,
					image, bit);
			article.execute();
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The toolbar is added here rather than in the layout, at index 1 of the root linear
		// layout.
		LinearLayout rl = (LinearLayout) findViewById(R.id.article_view_ll);
		Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(
				R.layout.toolbar, rl, false);
		toolbar.inflateMenu(R.menu.article_menu);
		toolbar.setTitle(R.string.view_article);
		rl.addView(toolbar, 1);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArticleViewActivity.this.finish();
			}
		});

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				String thisUrl;

				// Every item returns true, including ids not matched below.
				switch (menuItem.getItemId()) {
				case R.id.action_settings:

					Intent intent = new Intent(ArticleViewActivity.this,
							SettingsActivity.class);
					startActivity(intent);

					break;
				case R.id.menu_item_browser:

					thisUrl = articleArray[3];

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(thisUrl));
					startActivity(i);

					break;
				case R.id.menu_item_share:

					Toast.makeText(ArticleViewActivity.this,
							"Opening share menu...", Toast.LENGTH_SHORT).show();
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					// Sharing sends only the article link, as plain text.
					sendIntent.putExtra(Intent.EXTRA_TEXT, articleArray[3]);
					sendIntent.setType("text/plain");

					startActivity(sendIntent);

					break;
				}
				return true;
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		// Uses the same opt-out flag as onCreate, so start and stop reports stay paired.
		if (!MyApplication.analIsOptedOut) {
			// Get an Analytics tracker to report app starts & uncaught
			// exceptions etc.
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!MyApplication.analIsOptedOut) {
			// Stop the analytics tracking
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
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
		// Only suggests a collection to the runtime after the activity's views are released.
		System.gc();
	}
}
