/*
 * Runs a tick every half second on the main thread between start and stop; the screens use it to
 * blink their time label.
 */
package com.mivorio.dev137436.app374479;

import android.os.Handler;
import android.os.Looper;

public class BlinkController
{
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkController(final Runnable tick)
    {
        loop = new Runnable()
        {
            @Override
            public void run()
            {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void startBlinking()
    {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stopBlinking()
    {
        handler.removeCallbacks(loop);
    }
}
