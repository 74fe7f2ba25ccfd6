/*
 * Turns the current row of the feed provider's entries into the view model of its card: the
 * entry's title, and its publication date relative to now as the subtitle.
 */
package com.mivorio.dev137436.app374479;

import android.database.Cursor;

import java.util.Date;

public class RssItemBindingUtils
{
    public ItemViewModel createItem(Cursor cursor, ItemClickListener clickListener, ItemClickListener longClickListener)
    {
        Date date = FeedDateUtils.parseDate(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        String subtitle = date == null ? "" : FeedDateUtils.formatRelative(date, new Date());
        return new ItemViewModel(cursor.getString(cursor.getColumnIndexOrThrow("title")), subtitle,
                R.drawable.ic_rss_feed, clickListener, longClickListener);
    }
}
