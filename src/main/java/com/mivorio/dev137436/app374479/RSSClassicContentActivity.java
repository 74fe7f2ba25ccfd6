/*
 * Shows an RSS channel's items one per page in a swipeable detail view. Each page fragment is
 * built from the item's cursor row with a relative publication date, and the options menu is
 * chosen by whether the current item has a link to open in the app.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity
{

	@Override
	public String[] getParentClassNamesArray()
	{
		return new String[]{};
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "RSS Content";
	}

	@Override
	protected boolean isParentReachable()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.rss_details_main);
	}

	@Override
	protected final int getMenuResId()
	{
		String link = "";
		// Reads the link of the item on the pager's current page; if the cursor or pager is
		// missing, link stays empty.
		Cursor cursor = this.pagerAdapter.getCursor();

		if (cursor != null && this.pager != null && cursor.moveToPosition(pager.getCurrentItem())) {
			link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		}


		// When opening in the app is off or there is no link, the menu resource without refresh is
		// used.
		if (!this.openInApp || link == null || link.equals(""))
			return R.menu.rss_content_options_menu_no_refresh;
		else
			return R.menu.rss_content_options_menu;
	}

	public final class ContentPagerAdapter extends CursorFragmentPagerAdapter
	{

		public ContentPagerAdapter(Context context, FragmentManager manager)
		{
			super(context, manager);
		}

		@Override
		public final Fragment createFragment(Cursor cursor)
		{
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			String content = RSSClassicContentActivity.getBody(cursor);
			String dateString = "";

			// An empty or unparsable pubdate leaves the date text empty; otherwise the date is
			// formatted relative to the moment the page is built.
			String dateSource = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
			Date dateToCheck = null;
			Date current = new Date();

			if (dateSource != null && !dateSource.equals(""))
			{
				dateToCheck = FeedDateUtils.parseDate(dateSource);

				if (dateToCheck != null)
					dateString = FeedDateUtils.formatRelative(dateToCheck, current);
			}

			return RSSContentFragment.newInstance(title, link, content, dateString, RSSClassicContentActivity.this.openInApp);
		}


	}


	@Override
    protected final CursorFragmentPagerAdapter createPagerAdapter()
    {
        return new ContentPagerAdapter(this, getSupportFragmentManager());
    }


    @Override
    protected final ViewPager createViewPager()
    {
        // The layout's pager view must be a WebViewPager, otherwise this cast throws.
        return (WebViewPager) findViewById(R.id.pager);
    }

}
