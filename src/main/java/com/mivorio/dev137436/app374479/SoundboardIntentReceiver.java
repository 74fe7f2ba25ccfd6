/*
 * A broadcast receiver whose onReceive ignores every intent, so delivering a broadcast to it has
 * no effect.
 */
package com.mivorio.dev137436.app374479;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// does nothing
	}
}
