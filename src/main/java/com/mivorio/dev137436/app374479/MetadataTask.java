/*
 * A background read of a track's metadata, whose listener hears of it on the main thread.
 */
package com.mivorio.dev137436.app374479;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /** The tags that the retriever, already given its source, finds; null when it finds none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            // the tags are read already
        }
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
