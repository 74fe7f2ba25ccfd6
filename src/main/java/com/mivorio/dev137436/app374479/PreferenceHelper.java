/*
 * Wires a settings screen's preferences to what they control: the enable_analytics switch, where
 * present, opts the app in or out of Analytics as it changes.
 */
package com.mivorio.dev137436.app374479;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

final class PreferenceHelper
{
    static void init(final PreferenceFragmentCompat fragment)
    {
        Preference analytics = fragment.findPreference("enable_analytics");
        if (analytics != null)
        {
            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    Analytics.handlePreferenceChange(fragment.getActivity(), !(Boolean) newValue);
                    return true;
                }
            });
        }
    }
}
