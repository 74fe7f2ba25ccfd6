/*
 * Checks TimeFormatter's text for byte sizes, which needs the app context, and for durations given
 * in seconds or milliseconds.
 */
package com.mivorio.dev137436.app374479;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

    @Test
    public void bytesTakeTheLargestUnitFromTheBytesizesResource() {
        Context context = RuntimeEnvironment.getApplication();
        // 5 × 1024 × 1024 bytes is divided by 1024 twice, giving 5.0 in MB; zero bytes yields the
        // <unknown> text instead.
        assertEquals("5.0 MB", TimeFormatter.formatBytes(context, 5L * 1024 * 1024, "%.1f %s"));
        assertEquals("1.5 of 3.0 KB", TimeFormatter.formatBytesProgress(context, 1536, 3072, "%.1f of %.1f %s"));
        assertEquals("<unknown> bytes", TimeFormatter.formatBytes(context, 0, "%.1f %s"));
    }

    @Test
    public void durationsSwitchToHoursAtOneHour() {
        assertEquals("0:00", TimeFormatter.formatDuration(0));
        assertEquals("2:05", TimeFormatter.formatDuration(125));
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds, so the hours field appears; 1999 ms
        // drops its fraction to 0:01.
        assertEquals("1:02:05", TimeFormatter.formatDuration(3725));
        assertEquals("0:01", TimeFormatter.formatMillis(1999));
    }
}
