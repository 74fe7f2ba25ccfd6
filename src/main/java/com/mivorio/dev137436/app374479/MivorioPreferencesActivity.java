/*
 * The app's settings screen: the preferences of R.xml.preferences under a toolbar with Up.
 */
package com.mivorio.dev137436.app374479;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * A plain AppCompatActivity rather than a MivorioActivity, so this screen gets no drawer, no
 * Analytics start and stop tracking and no delayed ad load.
 */
public class MivorioPreferencesActivity extends AppCompatActivity
{
    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            // The preferences are added from XML before PreferenceHelper.init receives the
            // fragment.
            addPreferencesFromResource(R.xml.preferences);
            PreferenceHelper.init(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.options_menu_preferences);
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // SettingsFragment, and replacing it again would discard that restored instance.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Menu items, Up included, go to AppUtils first; anything it does not handle falls to the
        // framework.
        return AppUtils.onMenuItemSelected(this, item) || super.onOptionsItemSelected(item);
    }
}
