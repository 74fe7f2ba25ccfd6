/*
 * Told, on the main thread, the tags a metadata task read; null when none could be read.
 */
package com.mivorio.dev137436.app374479;

public interface TrackInfoListener
{
    void onTrackInfoLoaded(TrackInfo info);
}
