/*
 * Reads an audio cache map from its app-private file, registers it with AudioCacheService under
 * the file's name and answers with LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
package com.mivorio.dev137436.app374479;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The name is both the app-private file to read and the key the map is registered under,
        // so the saver and updater given the same name find the same map.
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FILENAME");
        String result = "LOADED";
        // getFileStreamPath resolves the name in the app's private files folder, where
        // AudioCacheSaver's openFileOutput writes it.
        File file = getFileStreamPath(fileName);
        if (!file.isFile())
            result = "FILE_NOT_FOUND";
        else
        {
            // try-with-resources closes the stream whether the read succeeds or throws.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
            {
                AudioCacheService.registerCache(fileName, (AudioCacheMap) in.readObject());
            }
            catch (IOException | ClassNotFoundException | ClassCastException e)
            {
                // A damaged file or one holding another class ends here; nothing is registered and
                // the receiver gets ERROR instead of the service failing.
                result = "ERROR";
            }
        }
        // The outcome is the action's suffix, so receivers register for each result apart;
        // MERGE_AND_DELETE is only echoed, false when absent, for the receiver to act on.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev137436.app374479.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev137436.app374479.extra.FILENAME", fileName)
                .putExtra("com.mivorio.dev137436.app374479.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.mivorio.dev137436.app374479.extra.MERGE_AND_DELETE", false)));
    }
}
