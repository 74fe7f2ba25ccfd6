/*
 * Starts the app's screens and the common menu's targets: another activity, Up, and the About
 * dialog with the app's name and version.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

final class IntentLauncher
{
    /** Throws ActivityNotFoundException when nothing can handle the intent. */
    static void launch(Activity activity, Intent intent)
    {
        activity.startActivity(intent);
    }

    static boolean navigateUp(AppCompatActivity activity)
    {
        activity.finish();
        return true;
    }

    static boolean showAbout(AppCompatActivity activity)
    {
        String version;
        try
        {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            version = "";
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
