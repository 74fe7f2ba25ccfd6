/*
 * The audio cache's entry for one url: its status, download progress, whether its file is
 * downloaded, and the file's name in the cache folder.
 */
package com.mivorio.dev137436.app374479;

import java.io.Serializable;

public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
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
