/*
 * Reads the tags of an asset file.
 */
package com.mivorio.dev137436.app374479;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

public class AssetMetadataTask extends MetadataTask.TagReader<AssetFileDescriptor>
{
    public AssetMetadataTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset)
    {
        // The offset and length are passed because an asset's descriptor can point into the packed
        // APK, so the retriever reads only this asset's bytes and not the whole file.
        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }
}
