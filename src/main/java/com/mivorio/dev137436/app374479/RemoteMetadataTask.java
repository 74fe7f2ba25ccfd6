/*
 * Reads the tags of a remote audio file.
 */
package com.mivorio.dev137436.app374479;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Here the tag reader's source is a URL string, which the retriever reads over the network.
 */
public class RemoteMetadataTask extends MetadataTask.TagReader<String>
{
    public RemoteMetadataTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url)
    {
        // The empty header map adds no request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
