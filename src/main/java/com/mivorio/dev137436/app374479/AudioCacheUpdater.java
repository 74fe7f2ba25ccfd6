/*
 * Marks a finished download in an audio cache file other than the current one: loads the map
 * registered or stored under AUDIO_CACHE_FILENAME, marks KEY downloaded at PATH, saves it, and
 * answers SAVED (with KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR.
 */
package com.mivorio.dev137436.app374479;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class AudioCacheUpdater extends IntentService
{
    /**
     * Every extra key shares this prefix, the same one AudioService builds its extras from.
     */
    private static final String EXTRA = "com.mivorio.dev137436.app374479.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    static Notification savingNotification(Context context)
    {
        // On Android O and later a notification needs an existing channel; creating one with the
        // same id again does not add a second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_cache", context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel)).build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Foreground for the whole load and save, as AudioCacheSaver does.
        startForeground(R.id.audio_download_notification, savingNotification(this));
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // Starts as the ERROR answer and is replaced only after the save succeeds, so any failure
        // below answers ERROR carrying just KEY.
        Intent result = new Intent("com.mivorio.dev137436.app374479.AudioCacheUpdater.broadcast.ERROR");
        try
        {
            // A registered map wins over the file, so changes held in memory under that name are
            // kept and written back.
            AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
            File file = getFileStreamPath(fileName);
            // The stored file is read only when nothing is registered; with neither, an empty map
            // bounded by the service's maximum is made.
            if (map == null && file.isFile())
            {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
                {
                    map = (AudioCacheMap) in.readObject();
                }
            }
            if (map == null)
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            // Only the file's name is kept; getFilePath later joins it to the cache folder, so the
            // download is found again only if PATH lies in that folder.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // setStatus also calls the map's listener, which a map read from the file never has,
            // since listener is transient.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Written straight back under the same name; the map is not registered here.
            AudioCacheSaver.write(this, fileName, map);
            // AUTOPLAY and AUTOPLAY_INTENT are only passed through for the receiver; the cast
            // selects the Parcelable overload of putExtra.
            result = new Intent("com.mivorio.dev137436.app374479.AudioCacheUpdater.broadcast.SAVED")
                    .putExtra(EXTRA + "PATH", path)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        catch (IOException | ClassNotFoundException | ClassCastException e)
        {
            // answered with ERROR
        }
        // Leaves the foreground and drops the notification in both outcomes before answering.
        stopForeground(true);
        // KEY is added here so the SAVED and the ERROR answer both carry it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "KEY", key));
    }
}
