/*
 * Reads the tags of an asset file.
 */
package com.mivorio.dev137436.app374479;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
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
