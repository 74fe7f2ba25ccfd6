/*
 * What the device allows now: network, Wi-Fi, external storage. It keeps the application context
 * that init was given, since its callers have none at hand.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

final class ConnectivityChecker
{
    static Context appContext;

    static void init(Context context)
    {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork()
    {
        return ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    static boolean isOnline()
    {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    static boolean isWifi()
    {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    static boolean isExternalStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files can be played: the storage they are on is there. */
    static boolean canUseCache()
    {
        return isExternalStorageAvailable();
    }

    static boolean canDownload()
    {
        return isOnline() && isExternalStorageAvailable();
    }
}
