/*
 * Where the rows read an item's download status, progress and downloaded flag, keyed by the item's url.
 */
package com.mivorio.dev137436.app374479;

public interface CacheSource
{
    interface Listener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    int getProgress(String key);

    CacheItem.Status getStatus(String key);

    boolean isDownloaded(String key);
}
