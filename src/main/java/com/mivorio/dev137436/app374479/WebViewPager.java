/*
 * Before ViewPager scrolls between pages, it asks each child whether the child can scroll
 * horizontally by the drag. An ExtendedWebView answers for itself, and every other view gets the
 * standard check.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager that lets an ExtendedWebView decide whether it can scroll horizontally
 * 
 */
public class WebViewPager extends ViewPager
{
	public WebViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public final boolean canScroll(View v, boolean checkV, int dx, int x, int y)
	{
		if (v instanceof ExtendedWebView)
		{
			// dx is a drag delta, so it is negated into a scroll direction, the same convention
			// ViewPager's own check uses.
			return ((ExtendedWebView)v).canScrollHorizontallyBy(-dx);
		}
		else
		{
			return super.canScroll(v, checkV, dx, x, y);
		}
	}
}
