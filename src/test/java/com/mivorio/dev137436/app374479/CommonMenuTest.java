/*
 * Two Robolectric tests of the start screen's options menu. The About item opens a dialog with the
 * version text, and the Preferences item opens the preferences screen, whose analytics switch
 * stops Google Analytics hits once it is turned off.
 */
package com.mivorio.dev137436.app374479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.TextView;

import com.google.analytics.tracking.android.GAServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonMenuTest {

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        Rss83147 activity = Robolectric.buildActivity(Rss83147.class).setup().get();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.about)));
        // Runs pending main-looper work before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Version 1.0", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void switchingAnalyticsOffInPreferencesStopsTheHits() {
        Rss83147 activity = Robolectric.buildActivity(Rss83147.class).setup().get();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.preferences)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MivorioPreferencesActivity.class.getName(), intent.getComponent().getClassName());

        // Emptied so the next check sees only the hits the new screen queues.
        GAServiceManager.getInstance().pending.clear();
        ActivityController<Rss83147> screen = Robolectric.buildActivity(Rss83147.class).setup();
        // A screen set up while analytics are on queues at least one hit.
        assertFalse(GAServiceManager.getInstance().pending.isEmpty());

        MivorioPreferencesActivity preferences = Robolectric.buildActivity(MivorioPreferencesActivity.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) fragment.findPreference("enable_analytics");
        // Analytics start switched on, so the click below turns them off.
        assertTrue(analytics.isChecked());
        analytics.performClick();
        assertFalse(analytics.isChecked());

        screen.pause().stop();
        // The first screen goes through stop and restart, and a further screen is set up next, so
        // both an existing screen and a new one run with analytics off.
        screen.start().resume();
        Robolectric.buildActivity(Rss83147.class).setup();
        // The hits queued before the switch count too, so this passes only if none of them is left
        // pending either.
        assertTrue(GAServiceManager.getInstance().pending.isEmpty());
    }
}
