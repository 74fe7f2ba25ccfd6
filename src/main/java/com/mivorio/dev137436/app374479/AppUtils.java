/*
 * Static helpers that find the current activity's position in a class-name array resource, read
 * its title from a matching array, and handle shared options-menu items.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

final class AppUtils
{
    /**
     * Compares the context's runtime class name with the package name plus a dot plus each entry
     * of activity_000_classes; for package a.b, entry Main matches a.b.Main. Returns -1 if none
     * match.
     */
    static int indexOfActivity( Context c )
    {

        String[] classes = c.getResources().getStringArray( R.array.activity_000_classes );

        final String className = c.getClass ().getName();

        final String packagePrefix = c.getPackageName() + ".";

        for ( int i = 0, s = classes.length; i < s; i++ )
        {
            if ( className.equals( packagePrefix + classes[ i ] ) )
            {
                return i;
            }
        }

        return -1;
    }

    static String getActivityTitle(Context c, int index )
    {
        String[] titles = c.getResources().getStringArray( R.array.activity_000_titles );
        // Out-of-range indexes, including -1, give an empty title instead of throwing.
        return titles != null && index >= 0 && index < titles.length ? titles[ index ] : "";
    }

    static int getAppNameId( Context c )
    {
        return c.getApplicationInfo().labelRes;
    }

    static String getAppName( Context c, int appNameId )
    {
        return appNameId != 0 ? c.getString( appNameId ) : c.getPackageManager().getApplicationLabel( c.getApplicationInfo() ).toString();
    }

    /** Handles a selected options menu item.
     *
     * @return true if the item was handled
     * */
    static boolean onMenuItemSelected( AppCompatActivity activity , MenuItem selectedItem)
    {
        final int itemId    = selectedItem.getItemId ();

        switch( itemId )
        {
            case android.R.id.home:
                return IntentLauncher.navigateUp ( activity );
            case R.id.about:
                return IntentLauncher.showAbout ( activity );
            case R.id.preferences:
                Intent intent = new Intent( activity, MivorioPreferencesActivity.class );
                // CLEAR_TOP finishes the activities above an existing preferences instance instead
                // of stacking another copy.
                intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                activity.startActivity( intent );
                return true;
            case R.id.intercom:
            default:
                return false;
        }
    }

}
