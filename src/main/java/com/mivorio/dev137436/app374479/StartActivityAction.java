/*
 * Starts an activity once an interstitial is over.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;
import android.content.Intent;

/**
 * Runnable that calls startActivity on the given activity with the given intent when it runs. Both
 * are fixed at construction and used unchanged.
 */
final class StartActivityAction implements Runnable
{
    private final Activity activity;
    private final Intent intent;

    StartActivityAction(Activity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        activity.startActivity(intent);
    }
}
