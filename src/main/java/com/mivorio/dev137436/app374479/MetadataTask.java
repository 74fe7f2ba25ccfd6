/*
 * A background read of a track's metadata, whose listener hears of it on the main thread.
 */
package com.mivorio.dev137436.app374479;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /** Reads the tags of the file its subclass hands the retriever; the listener gets null when it finds none. */
    abstract static class TagReader<Source> extends MetadataTask<Source, TrackInfo>
    {
        private final TrackInfoListener listener;

        TagReader(TrackInfoListener listener)
        {
            this.listener = listener;
        }

        abstract void setSource(MediaMetadataRetriever retriever, Source source);

        @Override
        @SafeVarargs
        protected final TrackInfo doInBackground(Source... sources)
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                setSource(retriever, sources[0]);
                TrackInfo info = new TrackInfo();
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                return info.artist == null && info.album == null && info.year == null ? null : info;
            }
            catch (RuntimeException e)
            {
                return null;
            }
            finally
            {
                try
                {
                    retriever.release();
                }
                catch (IOException e)
                {
                    // the tags are read already
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info)
        {
            listener.onTrackInfoLoaded(info);
        }
    }
}
