/*
 * The audio cache's entries keyed by url, kept in use order and bounded: past maxEntries the least
 * recently used entry goes, its file is deleted and deleteCallback is told. Status changes go to
 * listener. The map is serialised by AudioCacheSaver and read back by AudioCacheLoader.
 */
package com.mivorio.dev137436.app374479;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioCacheMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    public interface DeleteCallback
    {
        void onDeleted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public transient CacheSource.Listener listener;
    public transient DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= maxEntries)
                    return false;
                if (eldest.getValue().downloaded)
                {
                    String path = getDirectory() + "/" + eldest.getValue().fileName;
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteCallback != null)
                        AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    private synchronized CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Takes in the other map's entries that this one does not have. */
    public synchronized void merge(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            if (!items.containsKey(entry.getKey()))
                items.put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public int getProgress(String key)
    {
        return getItem(key).progress;
    }

    public void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        item(key).status = status;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status)
    {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public boolean isDownloaded(String key)
    {
        return getItem(key).downloaded;
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        item(key).downloaded = downloaded;
    }

    public String getFileName(String key)
    {
        return getItem(key).fileName;
    }

    public void setFileName(String key, String fileName)
    {
        item(key).fileName = fileName;
    }

    public String getFilePath(String key)
    {
        String fileName = getFileName(key);
        return fileName.isEmpty() ? "" : getDirectory() + "/" + fileName;
    }

    /** A file name for the url: its last path segment after a hash of the whole url. */
    public String createFileName(String key)
    {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /** The cache folder: audio_cache in the app's external files, else in its private files. */
    public String getDirectory()
    {
        File base = ConnectivityChecker.appContext.getExternalFilesDir(null);
        if (base == null)
            base = ConnectivityChecker.appContext.getFilesDir();
        return new File(base, "audio_cache").getAbsolutePath();
    }
}
