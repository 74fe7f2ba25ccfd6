/*
 * Stand-in for Google Analytics v3's EasyTracker with the public fields that
 * Analytics' activity start and stop read and write.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EasyTracker extends Tracker {
    public interface ScreenNames {
        String getScreenName(String className);
    }

    public interface Clock {
        long currentTimeMillis();
    }

    private static EasyTracker instance;

    public boolean isAutoActivityTracking = true;
    public int activitiesActive;
    public long sessionTimeout = 30000L;
    public long lastOnStopTime;
    /** screen name per activity class */
    public Map<String, String> activityNameMap = new HashMap<>();
    public ScreenNames screenNames = new ScreenNames() {
        @Override
        public String getScreenName(String className) {
            return null;
        }
    };
    public Clock clock = new Clock() {
        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }
    };
    public Timer timer;
    public TimerTask timerTask;
    public boolean isInForeground;
    public boolean startSessionOnNextSend;

    /**
     * Ignores the context, which the library's EasyTracker uses to read its settings from the
     * app's resources.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public synchronized void clearExistingTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** No activity started within the wait. */
    public class NotInForegroundTimerTask extends TimerTask {
        @Override
        public void run() {
            isInForeground = false;
        }
    }
}
