/*
 * The audio cache's entry for one url: its status, download progress, whether its file is
 * downloaded, and the file's name in the cache folder.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;

import java.io.Serializable;

public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum Status
    {
        NONE(R.string.status_none), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded), READY(R.string.status_ready), CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error), PLAYING(R.string.status_playing), STREAMING(R.string.status_streaming),
        STOPPED(R.string.status_stopped), PAUSED(R.string.status_paused);

        private final int textId;

        Status(int textId)
        {
            this.textId = textId;
        }

        public CharSequence getDisplayText(Context context)
        {
            return context.getText(textId);
        }
    }

    public Status status = Status.NONE;
    public int progress = -1;
    public boolean downloaded;
    public String fileName = "";

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
