/*
 * Interstitial helper with no ad behind it: it reports AdSettings.NONE, says ads are disabled, never
 * loaded and never showable, clear does nothing, and show returns false.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;

public final class NoopInterstitialHelper extends InterstitialHelperBase 
{
	@Override
	protected final int getAdType()
	{
		return AdSettings.NONE;
	}
	
	@Override
	protected final boolean isSupported()
	{
		return false;
	}
	
	@Override
	protected final boolean isLoaded()
	{
		return false;
	}
	
	@Override
	protected final void clear()
	{
		
	}
	
	@Override
	protected final boolean initialize(Activity act)
	{
		return false;
	}
	
	@Override
	protected final boolean show(Activity act)
	{
		return false;
	}
}
