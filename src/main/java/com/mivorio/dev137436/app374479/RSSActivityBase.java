/*
 * Lists the items of one RSS channel and keeps them fresh. On create and resume, refresh ensures a
 * channel row exists for the subclass's feed URL and records its id. Unless the channel was
 * updated within the last five minutes, it then clears last_update, registers a response receiver
 * and starts RssService. Broadcasts from the service drive the refresh indicator through
 * showRefreshing and hideRefreshing, and the completion broadcast stamps last_update. A cursor
 * loader filtered on channelId feeds the list; a tap opens a detail activity or the browser
 * according to getLinkAction, and a share sends the title and link as text.
 */
package com.mivorio.dev137436.app374479;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase
		extends MivorioRecyclerActivity
		implements LoaderManager.LoaderCallbacks,
	FeedItemAdapter.OnItemClickListener, FeedItemAdapter.OnItemShareListener {

	/**
	 * Registered in onCreate and onResume and dropped in onPause; null means it is not registered.
	 */
	private RSSStartReceiver startReceiver;
	private String feedUrl;

	/**
	 * Non-null only while a refresh started by refresh() is waiting for the service's result;
	 * refresh returns early while it is set, so no second service start is issued for the same
	 * run.
	 */
	private RSSResponseReceiver responseReceiver;

	/**
	 * Position reported by AppUtils.indexOfActivity; it is passed back to
	 * AppUtils.getActivityTitle to title the detail screen.
	 */
	int channelIndex = -1;
	/**
	 * Row id of this feed's channel, set by refresh from the URI returned by the insert; -1 until
	 * then. Both the item loader and the detail intent use it.
	 */
	private long channelId = -1;

	private MenuItem refreshItem;
	/**
	 * Set when showRefreshing runs before the menu exists, so onCreateOptionsMenu can show the
	 * indicator later.
	 */
	private boolean refreshPending;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getActivityTitle();
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return getActivityType();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The null check keeps onCreate followed by onResume from registering the receiver twice.
	 */
	private void registerStartReceiver() {
		if (startReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app374479.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	protected final void unregisterResponseReceiver()
	{
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		feedUrl = getFeedUrl();
		channelIndex = AppUtils.indexOfActivity(this);

		registerStartReceiver();
		// refresh runs before initLoader so that channelId is already set when onCreateLoader
		// builds its channel_id selection.
		refresh(false);

		// With no feed URL, refresh does nothing and no item loader is started, so the list stays
		// empty.
		if (feedUrl != null && !feedUrl.equals("")) {

			getSupportLoaderManager().initLoader(1, null, this);
		}

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Both receivers are unregistered and the service is stopped here. A refresh cut short
		// this way leaves last_update empty, so the next refresh(false) is not throttled.
		if (startReceiver != null)
		{
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		unregisterResponseReceiver();
		hideRefreshing();
		this.stopService(new Intent(this, RssService.class));
	}

	@Override
	public void onResume() {
		super.onResume();

		registerStartReceiver();
		refresh(false);
	}


	protected abstract int getLinkAction();

	protected abstract String getActivityTitle();
	protected abstract String getActivityType();

	protected abstract String getFeedUrl();

	public static final class ActivityType {
		public static final String DEFAULT = "RSS Feed";
	}

	public static final class LinkAction {
		protected LinkAction() {
		}

		public static final int OPEN_DETAIL = 1;
		public static final int OPEN_DETAIL_IN_APP = 2;
		public static final int OPEN_BROWSER = 3;

		/**
		 * values() hands out a copy so callers cannot change this array.
		 */
		private static final int[] VALUES = {OPEN_DETAIL, OPEN_DETAIL_IN_APP, OPEN_BROWSER};

		public static int[] values() {
			return VALUES.clone();
		}
	}

	@Override
	public final void onItemClick(Cursor cursor, int position)
	{
		if (position >= 0) {

				String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

				Intent intent = null;

				// OPEN_BROWSER leaves intent null, so the extras and launch below run only for the
				// two detail actions; an action outside the three constants does nothing.
				switch (getLinkAction()) {
					case LinkAction.OPEN_DETAIL: {
						intent = new Intent(RSSActivityBase.this,
								getDetailActivityClass());
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("OPEN_LINK_IN_APP", false);
						break;
					}
					case LinkAction.OPEN_DETAIL_IN_APP: {
						intent = new Intent(RSSActivityBase.this,
								getDetailActivityClass());
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("OPEN_LINK_IN_APP", true);
						break;
					}
					case LinkAction.OPEN_BROWSER: {
						try {
							BrowserUtils.openInBrowser(RSSActivityBase.this, link);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(RSSActivityBase.this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
						}
					}
				}

				if (intent != null) {

					// RSSContentActivity.onCreate reads these extras back to load the same
					// channel's items and move its pager to the tapped item.
					intent.putExtra("POSITION", position);
					intent.putExtra("CHANNELID", channelId);
					intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppUtils.getActivityTitle(RSSActivityBase.this, channelIndex));
					intent.putExtra("SUPPRESS_ADMOB", false);
					intent.putExtra("SUPPRESS_ADS", false);
					intent.putExtra("UP_INTENT", getUpIntent());
					intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
					intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83147);

					try {
						IntentLauncher.launch(RSSActivityBase.this, intent);

					} catch (ActivityNotFoundException e) {
						// Nothing to open the item with
					}
				}
			}
		}


	public final void refresh(boolean force)
	{
		// Returns early while an earlier refresh is still waiting for its result, or when there is
		// no feed URL.
		if (responseReceiver != null || feedUrl == null || feedUrl.equals("") )
			return;

		ContentResolver content = getContentResolver();

		ContentValues values = new ContentValues();
		values.put("title", feedUrl);
		values.put("link", feedUrl);

		// The insert runs on every call with the feed URL as both title and link. The returned
		// URI's id becomes channelId, and querying that URI reads the row's last_update.
		Uri uri = content.insert(FeedContract.ChannelsTable.CONTENT_URI, values);
		boolean startFeed = true;
		String curTime = FeedDateUtils.now();

		Cursor cursor = content.query(uri, null, null, null, null);

		// If the row cannot be read, nothing is started.
		if (cursor != null && cursor.moveToFirst())
		{
			channelId = ContentUris.parseId(uri);

			if (!force) {
				String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));

				if (lastUpdate != null && !lastUpdate.equals("")) {
					Date last = FeedDateUtils.parseDate(lastUpdate);

					if (last != null) {
						// Skip the refresh if the last update is less than 5 minutes old
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(last);
						calendar.add(Calendar.MINUTE, 5);
						Date checkDate = calendar.getTime();
						Date now = FeedDateUtils.parseDate(curTime);

						// Example: last_update 10:00 gives checkDate 10:05. At 10:03 the
						// comparison is positive and the refresh is skipped; at 10:06 it is
						// negative and the feed is fetched. If now cannot be parsed, the value is
						// -1 and the refresh goes ahead.
						if ((checkDate != null && now != null ? checkDate.compareTo(now) : -1) >= 0)
							startFeed = false;
					}
				}
			}
			cursor.close();
		}
		else
			startFeed = false;

		if (startFeed) {
			// A forced refresh from the menu does not call startRefreshing here; its indicator
			// appears only when a FEED_STARTING broadcast for this URL reaches RSSStartReceiver.
			if (!force)
				startRefreshing();

			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app374479.intent.action.FEED_PROCESSED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			responseReceiver = new RSSResponseReceiver();
			registerReceiver(responseReceiver, filter);

			// Clear the last update time
			values = new ContentValues();
			values.put("last_update", "");
			// Until RSSResponseReceiver writes the new time, the empty last_update means the
			// five-minute check cannot skip the next refresh.
			content.update(FeedContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});

			// Start the feed service
			Intent rssIntent = new Intent(this, RssService.class);
			rssIntent.putExtra("URL", feedUrl);
			rssIntent.putExtra("CHANNEL_ID", channelId);
			rssIntent.putExtra("MEDIA_SUPPORT", hasMediaSupport());
			rssIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

			this.startService(rssIntent);
		}
		else
			unregisterResponseReceiver();
	}

	protected abstract boolean hasMediaSupport();

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// This is called when a new Loader needs to be created.

		String[] projection = {"_id", "title",
				"summary", "description",
				"content", "link",
				"media_link", "pubdate",
				"_data", "thumb"};
		// channelId is read once, when the loader is created; a later change of channelId does not
		// alter this query.
		String selection = "channel_id = ?";
		String[] selectionArgs = {Long.toString(channelId)};

		Loader<Cursor> loader = new CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI,
				projection, selection, selectionArgs, null);

		return loader;
	}

	protected abstract Class<?> getDetailActivityClass();

	protected abstract Intent getUpIntent();

	protected abstract void stopRefreshing();

	protected abstract void startRefreshing();

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        // refreshItem stays null when the menu has no refresh item; showRefreshing then only sets
        // refreshPending.
        refreshItem = menu.findItem(R.id.refresh);

        if (refreshPending)
            showRefreshing();

        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader loader, Object obj)
	{
		Cursor cursor = (Cursor) obj;

		// Only loader id 1, started in onCreate, feeds the list.
		if (loader.getId() == 1)
			this.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader)
	{
		// Drops the list's cursor so the loader can close it.
		swapCursor(null);
	}

	@Override
	public final void onItemShare(Cursor cursor, int position) {
        if (position >= 0) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

					// Example: title T and link L give "T: L"; with no title the text is just L.
					String extraText = title != null ? title : "";
					if (!extraText.equals(""))
						extraText += ": ";
					if (link != null)
						extraText += link;
					intent.putExtra(Intent.EXTRA_TEXT, extraText);
					startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
			}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case R.id.refresh:
				// The menu's refresh ignores the five-minute window, but it is still ignored while
				// an earlier refresh is pending.
				refresh(true);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}



    /**
     * Expands the refresh item's action view as the busy indicator. If the menu is not built yet,
     * the request is kept in refreshPending.
     */
    protected final void showRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    /**
     * Collapses the indicator, lets the subclass stop its own indicator, and cancels any pending
     * show.
     */
    protected final void hideRefreshing() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        stopRefreshing();
        refreshPending = false;
    }

    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");

            // Broadcasts for other feeds are ignored.
            if (url != null && url.equals(feedUrl))
                showRefreshing();
        }
    }

    public class RSSResponseReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String startUrl = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);

			// For a broadcast about this feed, a starting notice only shows the indicator;
			// anything else is treated as completion.
			if (intent.getAction().equals("com.mivorio.dev137436.app374479.intent.action.FEED_STARTING") || (startUrl != null && startUrl.equals(RSSActivityBase.this.feedUrl)))
            {
                // Ensure refreshing indicator is showing
                if (starting || intent.getAction().equals("com.mivorio.dev137436.app374479.intent.action.FEED_STARTING")) {
                    RSSActivityBase.this.showRefreshing();
                    return;
                }

				// On completion the indicator is hidden and this receiver is unregistered so
				// refresh may run again. last_update is stamped with the current time, which
				// starts the next five-minute window.
				hideRefreshing();
				unregisterResponseReceiver();

				String nowString = FeedDateUtils.now();
				ContentResolver content = getContentResolver();
				ContentValues values = new ContentValues();
				values.put("last_update", nowString);
				content.update(FeedContract.ChannelsTable.CONTENT_URI, values, "_id"
						+ "=?", new String[] { "" + channelId });
			}
		}
	}
}
