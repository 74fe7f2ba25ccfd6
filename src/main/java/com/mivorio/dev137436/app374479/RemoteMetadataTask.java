/*
 * Reads the tags of a remote audio file.
 */
package com.mivorio.dev137436.app374479;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

public class RemoteMetadataTask extends MetadataTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    public RemoteMetadataTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        listener.onTrackInfoLoaded(info);
    }
}
