/*
 * Interstitial helper with no ad behind it: it reports AdKind.NONE, says ads are disabled, never
 * loaded and never showable, loadAd does nothing, and showAd returns false.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;

public final class NoopInterstitialHelper extends InterstitialHelperBase 
{
	@Override
	protected final int getAdType()
	{
		return AdKind.NONE;
	}
	
	@Override
	protected final boolean isAdEnabled()
	{
		return false;
	}
	
	@Override
	protected final boolean isAdLoaded()
	{
		return false;
	}
	
	@Override
	protected final void loadAd()
	{
		
	}
	
	@Override
	protected final boolean canShowAd(Activity act)
	{
		return false;
	}
	
	@Override
	protected final boolean showAd(Activity act)
	{
		return false;
	}
}
