/*
 * Hosts the podcast settings screen: puts PodcastPreferencesFragment into the layout container,
 * installs the toolbar as action bar with an up button that closes the activity, and reports start
 * and stop to Analytics. The static getDefaultPlayMode reads the play mode stored under the
 * DEFAULT_PLAY_MODE key that the fragment's list preference edits in the default
 * SharedPreferences.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Returns STREAM when nothing is stored; the stored value must be a PlayerType constant name,
     * since valueOf throws IllegalArgumentException on anything else.
     */
    public static PlayerType getDefaultPlayMode( Context context )
    {
        PlayerType playerType = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );

        if( prefs != null ) {

            String modeString = prefs.getString( "DEFAULT_PLAY_MODE", PlayerType.STREAM.name() );
            playerType = PlayerType.valueOf( modeString );
        }

        return playerType;
    }

    @Override
    public void onCreate( Bundle bundle ) {
        super.onCreate( bundle );

        Analytics.initialize( getApplicationContext() );

        setContentView( R.layout.podcast_preferences_layout );

        getSupportFragmentManager().beginTransaction().replace( R.id.podcast_pref_content, new PodcastPreferencesFragment() ).commit();

        // The toolbar may be absent from the layout; the null check on the action bar below covers
        // that case.
        toolbar = (Toolbar) findViewById( R.id.toolbar );

        if( toolbar != null ) {

            setSupportActionBar( toolbar );
        }

        ActionBar actionBar = getSupportActionBar();

        if( actionBar != null ) {

            actionBar.show();
            actionBar.setDisplayShowHomeEnabled( false );

            actionBar.setDisplayShowTitleEnabled( true );
            actionBar.setDisplayHomeAsUpEnabled( true );

            actionBar.setHomeButtonEnabled( true );

            actionBar.setTitle( R.string.options_menu_preferences );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        // The up arrow closes this screen rather than navigating to a parent activity.
        if( item.getItemId() == android.R.id.home ) {

            finish();
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onStart() {

        super.onStart();

        Analytics.trackActivityStart( this, "Podcast Settings" );
    }

    @Override
    public void onStop() {

        super.onStop();

        // Pairs with trackActivityStart in onStart, so tracking covers exactly the visible period.
        AdManager.pause( this );
        Analytics.trackActivityStop( this );
    }
}
