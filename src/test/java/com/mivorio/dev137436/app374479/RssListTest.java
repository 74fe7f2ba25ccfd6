/*
 * Robolectric tests of the feed list activity against the local test server. They cover rows built
 * from the served feed, refresh by menu and by pull-down, row tap and long press, the drawer,
 * full-width rows in both orientations, and a fetch that cannot reach the server. startList runs
 * the RssService the launch started and waits until the three served items are both counted and
 * laid out.
 */
package com.mivorio.dev137436.app374479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class RssListTest {
    @Rule
    public TestServer server = new TestServer();

    private Rss83147 startList() throws Exception {
        Rss83147 activity = server.launch(Rss83147.class, null).get();
        TestServer.runRssService();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Counting three items is not enough on its own: row views must exist before tests read or
        // click children 0 and 1.
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() > 1);
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsServedItemsAndRefreshFetchesAgain() throws Exception {
        Rss83147 activity = startList();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Idling once more lets work posted to the main looper, such as data-binding rebinds,
        // reach the row views before their text is read.
        shadowOf(Looper.getMainLooper()).idle();
        View first = list.getChildAt(0);
        assertEquals("Harbour festival opens on Friday", text(first, R.id.card_title));
        assertFalse(text(first, R.id.card_subtitle).isEmpty());

        // String.replace inserts the same new item before every existing <item> in the served copy
        // of news.xml. Even so, the test then waits for exactly one more row, going from three to
        // four.
        server.serve("news.xml", new String(java.nio.file.Files.readAllBytes(new java.io.File(server.root, "news.xml").toPath()), "UTF-8")
                .replace("<item>", "<item><title>Market moves indoors</title><link>http://127.0.0.1:8137/m.html</link>"
                        + "<pubDate>Thu, 17 Dec 2026 10:00:00 +0000</pubDate></item>\n    <item>"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        TestServer.runRssService();
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 4);
    }

    /** Every laid-out row spans the list's whole inner width. */
    private static void assertRowsFillTheWidth(RecyclerView list) {
        assertTrue(list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row's decorated span must equal the width inside the padding; for a 1080-wide list
            // with 16 padding on each side, that is 1048.
            assertEquals(list.getWidth() - list.getPaddingLeft() - list.getPaddingRight(),
                    list.getLayoutManager().getDecoratedRight(row) - list.getLayoutManager().getDecoratedLeft(row));
        }
    }

    @Test
    public void newsRowsFillTheListsWidthInPortraitAndLandscape() throws Exception {
        assertRowsFillTheWidth((RecyclerView) startList().findViewById(R.id.recycler));
        // The qualifier affects the next launched screen, so a second list is started to get
        // landscape rows.
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        final RecyclerView landscape = (RecyclerView) server.launch(Rss83147.class, null).get().findViewById(R.id.recycler);
        TestServer.waitFor(() -> landscape.getChildCount() > 0);
        assertRowsFillTheWidth(landscape);
    }

    @Test
    public void pullDownFetchesTheFeedAgain() throws Exception {
        Rss83147 activity = startList();
        android.support.v4.widget.SwipeRefreshLayout swipe = (android.support.v4.widget.SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // The listener that SwipeRefreshLayout keeps in its private mListener field is fetched by
        // reflection and called as a finished pull would call it.
        java.lang.reflect.Field listener = swipe.getClass().getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RssService.class.getName(), started.getComponent().getClassName());
        // The service learns which feed to fetch through the URL extra, which must match the feed
        // URL string resource.
        assertEquals(activity.getString(R.string.Rss83147_rss_feed_url), started.getStringExtra("URL"));
    }

    @Test
    public void tapOpensTheDetailAndLongPressSharesTheLink() throws Exception {
        Rss83147 activity = startList();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), detail.getComponent().getClassName());
        // POSITION is the tapped row index, and CHANNELID must be a positive id.
        assertEquals(1, detail.getIntExtra("POSITION", -1));
        assertEquals("News", detail.getStringExtra("FEED_LIST_ACTIVITY_TITLE"));
        assertTrue(detail.getLongExtra("CHANNELID", -1) > 0);

        list.getChildAt(1).performLongClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // A long press starts a chooser whose EXTRA_INTENT carries the actual share intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("New cycle path links the two bridges: http://127.0.0.1:8137/news/cycle-path.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void drawerListsTheSectionsAndOpensOne() throws Exception {
        Rss83147 activity = server.launch(Rss83147.class, null).get();
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        assertEquals(3, drawer.getAdapter().getCount());
        assertEquals("Radio", drawer.getAdapter().getItem(2));
        // Drawer entry 1 opens Podcast8790 in the app's package; the drawer needs no feed fetch.
        shadowOf(drawer).performItemClick(1);
        assertEquals(activity.getPackageName() + ".Podcast8790", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableFeedStillStopsTheSpinner() throws Exception {
        // The rule's own teardown stops the server before the launch, so the fetch fails.
        server.after();
        Rss83147 activity = server.launch(Rss83147.class, null).get();
        TestServer.runRssService();
        android.support.v4.widget.SwipeRefreshLayout swipe = (android.support.v4.widget.SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        assertFalse(swipe.isRefreshing());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Restarting the server gives the rule's teardown at the end a running server to stop
        // again.
        server.before();
    }
}
