/*
 * Base detail screen that pages through the items of one channel. onCreate reads the channel,
 * start position, title and ad flags from the launching intent and builds the pager and adapter
 * through the subclass hooks. It then starts loader 1 over that channel's items. When the cursor
 * arrives, the adapter swaps it in and, on the first load only, the pager jumps to the tapped
 * item. The menu combines the subclass's getMenuResId with a share item for the current item, and
 * Up launches the intent passed in by the list screen when one was given.
 */
package com.mivorio.dev137436.app374479;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity
    extends MivorioActivity
    implements LoaderManager.LoaderCallbacks,
    						ViewPager.OnPageChangeListener
{
    String feedTitle = "";
    boolean openInApp = false;
    protected CursorFragmentPagerAdapter pagerAdapter;
    private Intent upIntent;

    int currentPage = -1;

    /**
     * Channel whose items are loaded. It becomes the CHANNELID extra (-1 if absent) and stays 0
     * when the activity starts without extras.
     */
    private long channelId = 0;

    protected ViewPager pager;

    /**
     * -1 means no pending jump. It takes the POSITION extra (0 when missing) and is reset after
     * the first load.
     */
    private int startPosition = -1;

    private boolean suppressAdMob;
    private boolean suppressAds;

	private boolean onlyFeedItems = false;

	/**
	 * Picks the first non-empty of content, description and summary. Example: empty content and a
	 * null description fall back to summary, and a null summary yields "".
	 */
	protected static String getBody(Cursor cursor)
	{
		String retval = cursor.getString(cursor.getColumnIndexOrThrow("content"));

		if (retval == null || retval.equals(""))
			retval = cursor.getString(cursor.getColumnIndexOrThrow("description"));

		if (retval == null || retval.equals(""))
		{
			retval = cursor.getString(cursor.getColumnIndexOrThrow("summary"));

			if (retval == null)
				retval = "";
		}

		return retval;
	}

	protected abstract ViewPager createViewPager();

	protected abstract CursorFragmentPagerAdapter createPagerAdapter();

	@Override
	protected String getActivityTitleForAnalytics() {
		return feedTitle;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            startPosition = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
	        suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
	        upIntent = extras.getParcelable("UP_INTENT");
	        onlyFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // The title extra may be missing even when other extras exist, so it falls back to empty.
        if (feedTitle == null)
            feedTitle = "";

        setToolbarTitle(feedTitle);
        pager = createViewPager();
        // Keeps two pages on each side of the current one alive.
        pager.setOffscreenPageLimit(2);
        pagerAdapter = createPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // Loader 1 reads channelId and onlyFeedItems, so it starts only after the extras are read.
        getSupportLoaderManager().initLoader(1, null, this);

        if (!suppressAds)
            AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdManager.AdPlacement.CONTENT_DETAIL, suppressAdMob);
    }

	protected abstract int getMenuResId();

	@Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"_id", "title", "summary",
                "description", "content", "link",
                "media_link", "pubdate",
                "_data", "thumb"};
	    String channelIdStr = Long.toString(channelId);

        String selection = "channel_id = ?";
        String[] selectionArgs = {channelIdStr};

	    // With onlyFeedItems, items are limited to those whose last_update is at or after the
	    // refresh time stored under the channel id in private preferences. With no stored time,
	    // all items of the channel are shown.
	    if (onlyFeedItems) {
		    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app374479.RssRefreshDates", MODE_PRIVATE);
		    String lastRefresh = null;
		    if (prefs != null)
		        lastRefresh = prefs.getString(channelIdStr, null);

		    if (lastRefresh != null)
		    {
			    selection += " AND last_update >= ?";
			    selectionArgs = new String[] {channelIdStr, lastRefresh};
		    }
	    }
        Loader<Cursor> loader = new CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI, projection, selection, selectionArgs, null);
        return loader;
    }

	@Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data)
    {
		Cursor cursor = (Cursor) data;

        if (loader.getId() == 1) {
            if (pagerAdapter != null)
                pagerAdapter.swapCursor(cursor);
            // Only the first load moves to the item that was opened; later ones keep the page.
            if (pager != null && startPosition >= 0) {
                pager.setCurrentItem(startPosition, false);
                startPosition = -1;
            }
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader)
    {
        // Releases the adapter's cursor before the loader closes it.
        pagerAdapter.swapCursor(null);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The subclass's menu resource is inflated first, and the share item is added after it.
		this.getMenuInflater().inflate(getMenuResId(), menu);

	    MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);

	    if (item != null) {
		    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		    if (item != null) {
			    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			    item.setIcon(R.drawable.ic_share_black_24dp);
		    }
	    }


		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		if (!suppressAds)
			AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdManager.AdPlacement.CONTENT_DETAIL, suppressAdMob);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Without an up intent, the default Up handling applies.
				if (upIntent != null) {
					IntentLauncher.launch(RSSContentActivity.this, upIntent);
					return true;
				}
				else
					return super.onOptionsItemSelected(item);
			case R.id.share:
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		// Share builds "title: link" from the cursor row under the current page. With an empty
		// cursor nothing is sent, but the item still counts as handled.
		int position = this.pager.getCurrentItem();

		Intent intent = null;

		Cursor cursor = pagerAdapter.getCursor();

		if (position >= 0 && cursor != null && cursor.getCount() > 0) {

			cursor.moveToPosition(position);

			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			String extraText = title != null ? title : "";
			if (!extraText.equals(""))
				extraText += ": ";

			if (link != null)
				extraText += link;

			intent.putExtra(Intent.EXTRA_TEXT, extraText);
		}

		if (intent != null)
			startActivity(intent);

		return true;
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    public void onClick(View v) {
    }

    @Override
    public final void onPageScrolled(int oldPage, float offset, int offsetPixels)
    {

    }

	@Override
    public final void onPageSelected(int position)
    {
    }

	@Override
    public final void onPageScrollStateChanged(int state)
    {
    }
}
