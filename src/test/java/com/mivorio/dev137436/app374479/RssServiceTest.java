/*
 * Checks feed parsing and stored date text: RssService.parse turns an Atom stream into one
 * ContentValues per entry, and FeedDateUtils writes dates as text whose order is time order.
 */
package com.mivorio.dev137436.app374479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssServiceTest {

    @Test
    public void atomEntriesAndUndatedItemsAreRead() throws Exception {
        String atom = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>t</title>"
                + "<entry><title>A</title><link rel=\"alternate\" href=\"http://x/a\"/><link rel=\"replies\" href=\"http://x/a/comments\"/><id>urn:a</id>"
                + "<updated>2026-12-01T10:00:00+01:00</updated><author><name>Ann</name></author><summary>s</summary></entry>"
                + "<entry><title>B</title><link href=\"http://x/b\"/></entry></feed>";
        // 7L becomes each row's channel_id, and the last string becomes its last_update unchanged.
        List<ContentValues> items = RssService.parse(new ByteArrayInputStream(atom.getBytes("UTF-8")), 7L, false, "2026-12-02 00:00:00");
        assertEquals(2, items.size());
        ContentValues a = items.get(0);
        // Of the two links, the alternate one is taken as the item link, not the replies link.
        assertEquals("http://x/a", a.getAsString("link"));
        assertEquals("urn:a", a.getAsString("guid"));
        assertEquals("Ann", a.getAsString("author"));
        // The +01:00 timestamp is stored one hour earlier, so stored times are in UTC.
        assertEquals("2026-12-01 09:00:00", a.getAsString("pubdate"));
        assertEquals(Long.valueOf(7L), a.getAsLong("channel_id"));
        assertEquals("2026-12-02 00:00:00", a.getAsString("last_update"));
        ContentValues b = items.get(1);
        assertNull(b.getAsString("pubdate"));
        // An entry without a date keeps a null pubdate and has_date false instead of failing.
        assertFalse(b.getAsBoolean("has_date"));
    }

    @Test
    public void storedDatesSortAsTextInTimeOrder() {
        String earlier = FeedDateUtils.format(new java.util.Date(1000000000000L));
        String later = FeedDateUtils.format(new java.util.Date(1700000000000L));
        assertTrue(earlier.compareTo(later) < 0);
        // A whole-second instant parses back to the same milliseconds, while text with no time of
        // day parses to null.
        assertEquals(1700000000000L, FeedDateUtils.parseDate(later).getTime());
        assertNull(FeedDateUtils.parseDate("Tue, 15 Dec 2026"));
    }
}
