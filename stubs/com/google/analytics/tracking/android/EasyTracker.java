/*
 * Stand-in for Google Analytics v3's EasyTracker (shrunk name l) with the public fields that
 * Analytics' activity start and stop read and write.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class l extends ak {
    public interface ScreenNames {
        String a(String className);
    }

    public interface Clock {
        long a();
    }

    private static l instance;

    /** auto activity tracking */
    public boolean a = true;
    /** activities active */
    public int b;
    /** session timeout */
    public long c = 30000L;
    /** last stop time */
    public long d;
    /** screen name per activity class */
    public Map<String, String> e = new HashMap<>();
    public ScreenNames f = new ScreenNames() {
        @Override
        public String a(String className) {
            return null;
        }
    };
    public Clock g = new Clock() {
        @Override
        public long a() {
            return System.currentTimeMillis();
        }
    };
    public Timer h;
    public TimerTask i;
    /** in foreground */
    public boolean j;
    /** start session on next send */
    public boolean k;

    /** getInstance */
    public static synchronized l a(Context context) {
        if (instance == null) {
            instance = new l();
        }
        return instance;
    }

    /** clearExistingTimer */
    public synchronized void a() {
        if (h != null) {
            h.cancel();
            h = null;
        }
    }

    /** NotInForegroundTimerTask: no activity started within the wait. */
    public class a extends TimerTask {
        public a(byte unused) {
        }

        @Override
        public void run() {
            j = false;
        }
    }
}
