/*
 * Fetches the feed at URL and reads its RSS 2.0 or Atom items into RSSFeedProvider's entries for
 * CHANNEL_ID, then notes the fetch time under the channel in the RssRefreshDates preferences. The
 * list screens hear of it through the global FEED_STARTING and FEED_PROCESSED broadcasts; the
 * latter is sent whether the fetch worked or not.
 */
package com.mivorio.dev137436.app374479;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs on IntentService's worker thread, one intent at a time, so the fetch and parse stay off the
 * main thread.
 */
public class RssService extends IntentService
{
    static final String FEED_STARTING = "com.mivorio.dev137436.app374479.intent.action.FEED_STARTING";
    static final String FEED_PROCESSED = "com.mivorio.dev137436.app374479.intent.action.FEED_PROCESSED";
    /**
     * Preferences file keyed by channel id as a string; each value is the time of that channel's
     * last fully stored fetch.
     */
    static final String REFRESH_DATES = "com.mivorio.dev137436.app374479.RssRefreshDates";

    /** Element name to entry column, for RSS 2.0 and Atom alike. */
    private static final Map<String, String> COLUMNS = new HashMap<>();
    /**
     * Tried in order: the RFC 822 style of RSS 2.0 with and without weekday, then ISO 8601 as Atom
     * uses it, without and with milliseconds; the first format that parses wins.
     */
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"};

    static
    {
        COLUMNS.put("title", "title");
        COLUMNS.put("link", "link");
        COLUMNS.put("description", "description");
        COLUMNS.put("summary", "summary");
        COLUMNS.put("content", "content");
        COLUMNS.put("content:encoded", "content");
        COLUMNS.put("guid", "guid");
        // Atom's id fills the same guid column as RSS guid.
        COLUMNS.put("id", "guid");
        COLUMNS.put("pubDate", "pubdate");
        COLUMNS.put("published", "pubdate");
        COLUMNS.put("updated", "updated");
        COLUMNS.put("author", "author");
        COLUMNS.put("dc:creator", "author");
        // name is the child of Atom's author element, so its text lands in author; the author
        // element's own end tag then finds the column already filled.
        COLUMNS.put("name", "author");
    }

    public RssService()
    {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String url = intent.getStringExtra("URL");
        // -1 when the caller gives no channel id; entries and the refresh date are then stored
        // under -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        sendBroadcast(new Intent(FEED_STARTING).addCategory(Intent.CATEGORY_DEFAULT).putExtra("URL", url));

        // Taken once before the fetch, so every entry's last_update and the channel's refresh date
        // carry the same time.
        String fetchTime = FeedDateUtils.now();
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream())
            {
                // Each entry is inserted on its own; an exception partway leaves the earlier
                // entries stored and skips the refresh date below.
                for (ContentValues item : parse(in, channelId, intent.getBooleanExtra("MEDIA_SUPPORT", false), fetchTime))
                    getContentResolver().insert(FeedContract.ItemsTable.CONTENT_URI, item);
            }
            finally
            {
                connection.disconnect();
            }
            // Reached only when the whole feed was read and every entry inserted.
            getSharedPreferences(REFRESH_DATES, MODE_PRIVATE).edit().putString(String.valueOf(channelId), fetchTime).apply();
        }
        catch (IOException | XmlPullParserException e)
        {
            Log.w("RssService", "Unable to read the feed " + url, e);
        }

        sendBroadcast(new Intent(FEED_PROCESSED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("URL", url).putExtra("STARTING", false));
    }

    static List<ContentValues> parse(InputStream in, long channelId, boolean mediaSupport, String fetchTime)
            throws XmlPullParserException, IOException
    {
        XmlPullParser parser = Xml.newPullParser();
        // Off, so getName returns prefixed names as written, such as dc:creator and
        // content:encoded, which are COLUMNS keys.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        StringBuilder text = new StringBuilder();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            // null for TEXT events; only the tag branches below use it.
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG)
            {
                // Text is reset at each start tag, so at an end tag it holds the text since the
                // last start tag: an element's own text, or the trailing text after its last
                // child.
                text.setLength(0);
                // item (RSS) and entry (Atom) open a new entry; elements outside any entry, such
                // as the channel's own title, are skipped because item is null.
                if (name.equals("item") || name.equals("entry"))
                {
                    item = new ContentValues();
                    item.put("channel_id", channelId);
                    item.put("last_update", fetchTime);
                }
                else if (item != null && name.equals("link") && parser.getAttributeValue(null, "href") != null
                        && (parser.getAttributeValue(null, "rel") == null || "alternate".equals(parser.getAttributeValue(null, "rel"))))
                    item.put("link", parser.getAttributeValue(null, "href"));
                else if (item != null && mediaSupport && name.equals("enclosure"))
                    item.put("media_link", parser.getAttributeValue(null, "url"));
            }
            else if (event == XmlPullParser.TEXT)
                text.append(parser.getText());
            else if (event == XmlPullParser.END_TAG && item != null)
            {
                if (name.equals("item") || name.equals("entry"))
                {
                    // pubDate or published is preferred; an entry with neither falls back to
                    // updated.
                    String date = item.containsKey("pubdate") ? item.getAsString("pubdate") : item.getAsString("updated");
                    Date published = parseFeedDate(date);
                    // Stored in FeedDateUtils' format; a date no format reads, or a missing one,
                    // is dropped rather than kept as raw text.
                    if (published != null)
                        item.put("pubdate", FeedDateUtils.format(published));
                    else
                    {
                        item.remove("pubdate");
                        item.put("has_date", false);
                    }
                    items.add(item);
                    item = null;
                }
                else if (COLUMNS.containsKey(name) && !item.containsKey(COLUMNS.get(name)))
                    item.put(COLUMNS.get(name), text.toString().trim());
            }
        }
        return items;
    }

    static Date parseFeedDate(String text)
    {
        // null when the entry had neither date element.
        if (text != null)
        {
            for (String format : DATE_FORMATS)
            {
                try
                {
                    // A new SimpleDateFormat per attempt, since instances are not thread-safe;
                    // parse may stop before the end, so trailing text after a valid date is
                    // ignored.
                    return new SimpleDateFormat(format, Locale.US).parse(text.trim());
                }
                catch (ParseException e)
                {
                    // try the next format
                }
            }
        }
        // Reached when text is null or no format matched.
        return null;
    }
}
