/*
 * Writes the audio cache map registered under FILENAME to that app-private file and answers with
 * SAVED or ERROR. It is started as a foreground service and shows a notification while it writes.
 */
package com.mivorio.dev137436.app374479;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Going foreground first keeps the process alive while the map is written; the
        // notification id and builder are the ones AudioCacheUpdater uses.
        startForeground(R.id.audio_download_notification, AudioCacheUpdater.savingNotification(this));
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FILENAME");
        // ERROR stays the answer both when no map is registered under the name and when writing
        // fails.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
        if (map != null)
        {
            try
            {
                write(this, fileName, map);
                result = "SAVED";
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }
        // true also removes the saving notification before the answer is sent.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev137436.app374479.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev137436.app374479.extra.FILENAME", fileName));
    }

    /**
     * Shared with AudioCacheUpdater, so both write the same object stream that AudioCacheLoader
     * reads; an IOException is left to the caller.
     */
    static void write(android.content.Context context, String fileName, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces any earlier file of that name, so the file holds only this map.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, MODE_PRIVATE)))
        {
            synchronized (map)
            {
                // Holding the map's monitor keeps its synchronized methods from changing the
                // entries while they are serialised; the transient listener and callback are not
                // written.
                out.writeObject(map);
            }
        }
    }
}
