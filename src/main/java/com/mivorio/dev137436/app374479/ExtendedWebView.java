/*
 * WebView that tells WebViewPager whether it can scroll sideways itself before the pager swipes.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ExtendedWebView extends WebView
{
    public ExtendedWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** direction: negative to scroll left, positive to scroll right. */
    public boolean canScrollHorizontallyBy(int direction)
    {
        return canScrollHorizontally(direction);
    }
}
