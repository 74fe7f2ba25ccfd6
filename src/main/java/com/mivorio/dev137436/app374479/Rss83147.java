/*
 * An RSS list screen that configures RSSActivityBase through overrides. These give the feed URL
 * and title from string resources, a FeedItemAdapter, grid layout numbers, the detail activity and
 * the up intent. onCreate wires the swipe_container layout's pull gesture to refresh(true), and
 * startRefreshing and stopRefreshing toggle its spinner. One RssItemBindingUtils is created lazily
 * and shared through a static field.
 */
package com.mivorio.dev137436.app374479;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss83147 extends RSSActivityBase {

    /**
     * Static, so all instances of this activity share one object, created on first use in
     * getItemBindingUtils.
     */
    private static RssItemBindingUtils bindingUtils;
    /**
     * Created once when the class loads and shared by all instances.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    private SwipeRefreshLayout swipeRefresh;
    private boolean pullEnabled = true;

    @Override
    protected final String getActivityType() {
        return activityType;
    }

    /**
     * Set by a field initializer, so it is in place before onCreate.
     */
    String activityType = RSSActivityBase.ActivityType.DEFAULT;

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss83147_rss_feed_url);
    }

    @Override
    protected final boolean isPullEnabled() {
        return pullEnabled;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The adapter takes pullEnabled as it is when the adapter is created.
        return new FeedItemAdapter(this, this, this, pullEnabled, "16:9");
    }

    @Override
    protected float getDecorationSize() {
        return 4f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }
    @Override
    protected final String getContentType() {
        return "RSS";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Rss83147_activity_title);
    }

    @Override
    protected final void stopRefreshing() {
        // swipeRefresh is null before onCreate or when the layout has no swipe_container; both
        // refresh methods then do nothing.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected final void startRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public RssItemBindingUtils getItemBindingUtils() {
        if (bindingUtils == null) {
            bindingUtils = new RssItemBindingUtils();
        }
        return bindingUtils;
    }
    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent getUpIntent() {

        // The up intent reopens this same activity. FLAG_ACTIVITY_CLEAR_TOP clears activities
        // above an existing instance, and the HomeAsUp extra marks the launch.
        Intent upIntent = new Intent(this, Rss83147.class);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        upIntent.putExtra("HomeAsUp", true);

        return upIntent;
    }

    @Override
    protected final int getLinkAction() {
        return LinkAction.OPEN_DETAIL;
    }

    @Override
    protected final boolean hasMediaSupport() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isParentReachable(this, "material");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss83147_activity_title);
        // Looked up after super.onCreate; when it is absent, no refresh listener is set.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // A pull gesture calls the base class refresh with true.
                    Rss83147.this.refresh(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
