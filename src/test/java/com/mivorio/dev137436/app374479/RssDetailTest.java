/*
 * Robolectric tests of the item detail screen, reached as a user reaches it: the list launches,
 * its started RssService runs against the local test server, the second row is tapped, and the
 * intent from that tap launches RSSClassicContentActivity. The checks cover the shown page and its
 * neighbour, the reload after an items change, sharing, and Up with and without the UP_INTENT
 * extra.
 */
package com.mivorio.dev137436.app374479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class RssDetailTest {
    @Rule
    public TestServer server = new TestServer();

    /** Opens the detail as the list's tap on its second item does. */
    private RSSClassicContentActivity openSecondItem(boolean withUpIntent) throws Exception {
        Rss83147 list = server.launch(Rss83147.class, null).get();
        TestServer.runRssService();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        TestServer.waitFor(() -> recycler.getChildCount() > 1);
        recycler.getChildAt(1).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Dropping UP_INTENT leads the detail to its other Up path, where it finishes instead of
        // starting an activity.
        if (!withUpIntent) {
            intent.removeExtra("UP_INTENT");
        }
        final RSSClassicContentActivity detail = server.launch(RSSClassicContentActivity.class, intent).get();
        // Both checks are needed: three pages means the three served items are loaded, and a
        // non-null title means the current page's fragment has built its view.
        TestServer.waitFor(() -> detail.pagerAdapter.getCount() == 3 && shownTitle(detail) != null);
        return detail;
    }

    private static String shownTitle(RSSClassicContentActivity detail) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // instantiateItem gives back the adapter's fragment for that position, whose view may not
        // exist yet; the null result then makes waitFor keep polling.
        Fragment page = (Fragment) detail.pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
        return page.getView() == null ? null : ((TextView) page.getView().findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void detailOpensOnTheTappedItemAndSwipesToItsNeighbour() throws Exception {
        RSSClassicContentActivity detail = openSecondItem(true);
        // The screen title is the list's title carried in the intent, and the shown page is
        // position 1, the tapped row.
        assertEquals("News", detail.getTitle().toString());
        assertEquals("New cycle path links the two bridges", shownTitle(detail));
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        Fragment page = (Fragment) detail.pagerAdapter.instantiateItem(pager, 1);
        assertFalse(((TextView) page.getView().findViewById(R.id.date_text)).getText().toString().isEmpty());
        assertTrue(shadowOf(((android.webkit.WebView) page.getView().findViewById(R.id.content_web))).getLastLoadDataWithBaseURL()
                .data.contains("opens to cyclists today"));

        pager.setCurrentItem(2);
        TestServer.waitFor(() -> "Library extends its opening hours".equals(shownTitle(detail)));

        // a change to the items, as a feed refresh makes, reloads the pager on the same page
        android.database.Cursor before = detail.pagerAdapter.getCursor();
        detail.getContentResolver().notifyChange(FeedContract.ItemsTable.CONTENT_URI, null);
        // A new cursor object shows the pager's data was reloaded, and the page index must survive
        // that swap.
        TestServer.waitFor(() -> detail.pagerAdapter.getCursor() != before);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void shareSendsTitleAndLinkAndUpReturnsToTheList() throws Exception {
        RSSClassicContentActivity detail = openSecondItem(true);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(detail).getNextStartedActivity();
        // The share text is the item's title, a colon and a space, then its link; here the intent
        // is started directly, not wrapped in a chooser as on the list.
        assertEquals("New cycle path links the two bridges: http://127.0.0.1:8137/news/cycle-path.html", share.getStringExtra(Intent.EXTRA_TEXT));

        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Rss83147.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upWithoutAnUpIntentGoesUpInsteadOfSharing() throws Exception {
        RSSClassicContentActivity detail = openSecondItem(false);
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertTrue(detail.isFinishing());
    }
}
