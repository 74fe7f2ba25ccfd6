/*
 * Always reports itself as focused and ignores focus-loss and window-focus-loss callbacks, so
 * TextView behaviour that needs focus, such as a marquee, keeps running without real focus.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context)
	{
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() 
	{
		return true;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) 
	{
		// Only gaining events reach TextView, so it never sees focus leave.
		if (gainFocus) 
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) 
	{
		if (hasWindowFocus) 
			super.onWindowFocusChanged(hasWindowFocus);
	}
}
