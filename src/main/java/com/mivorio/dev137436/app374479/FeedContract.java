/*
 * The content URIs of RSSFeedProvider's two tables.
 */
package com.mivorio.dev137436.app374479;

import android.net.Uri;

/**
 * Both URIs are built on AUTHORITY and differ only in the last path segment, "channels" or
 * "entries", so the provider must be registered under exactly that authority.
 */
public final class FeedContract
{
    public static final String AUTHORITY = "com.mivorio.dev137436.app374479.provider.RSSFeed";

    public static final class ChannelsTable
    {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class ItemsTable
    {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
    }
}
