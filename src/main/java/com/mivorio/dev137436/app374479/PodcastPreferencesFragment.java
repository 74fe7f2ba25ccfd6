/*
 * Shows the preferences defined in the podcast_prefs XML and keeps each list preference's summary
 * equal to its selected entry. The play mode summary is set when the fragment resumes, and later
 * changes reach onSharedPreferenceChanged because the fragment listens to the default
 * SharedPreferences only between onResume and onPause.
 */
package com.mivorio.dev137436.app374479;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Kept so onResume can refresh its summary; the cast requires the DEFAULT_PLAY_MODE key to be
     * declared as a list preference in the XML.
     */
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences( Bundle savedInstanceState, String rootKey ) {

        addPreferencesFromResource( R.xml.podcast_prefs );

        PreferenceHelper.init( this );

        // Get the play mode list preference
        playModePreference = (ListPreference) findPreference( "DEFAULT_PLAY_MODE" );
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );

        if( prefs != null ) {

            // Unregistering on pause stops summary updates while the screen is hidden and pairs
            // with the registration in onResume.
            prefs.unregisterOnSharedPreferenceChangeListener( this );
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Show the summary for the play mode preference
        playModePreference.setSummary( (CharSequence) playModePreference.getEntry().toString() );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );

        if( prefs != null ) {

            prefs.registerOnSharedPreferenceChangeListener( this );
        }
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {

        // Keys with no preference on this screen give null and, like non-list preferences, are
        // ignored by the instanceof check.
        Preference preference = findPreference(key);

        if( preference instanceof ListPreference ) {

            ListPreference listPreference = (ListPreference) preference;

            preference.setSummary(listPreference.getEntry());
        }
    }
}
